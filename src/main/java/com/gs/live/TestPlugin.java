package com.gs.live;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the com.gs.live bundle.
 */
public class TestPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.gs.live";

	private static TestPlugin plugin;

	private static final AtomicLong lastTime = new AtomicLong();

	public TestPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static TestPlugin getDefault() {
		return plugin;
	}

	/**
	 * A time stamp in milliseconds, different on each call; used as the secondary id of a new
	 * view, so it holds no ':'.
	 */
	public static String getDebugTime() {
		return Long.toString(lastTime.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now)));
	}
}
