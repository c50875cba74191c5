/*
 * Runs as a workbench startup extension that returns at once unless the com.gs.live.tests property
 * is set; otherwise it starts a watchdog thread, queues runAll on the UI thread, and halts the JVM
 * with its result code. runAll collects the matching test classes from the bundle, runs each with
 * JUnitCore, and prints a line per test, a line per class and a total.
 */
package com.gs.live.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.Description;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the JUnit 4 classes named *Test in this bundle on the UI thread of the running IDE
 * workbench, when the system property com.gs.live.tests is set (to "all" or a class name
 * filter), prints a Surefire-like summary and exits with 0 or 1.
 */
public class WorkbenchTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		String filter = System.getProperty("com.gs.live.tests");
		if (filter == null)
			return;
		// Halts with 1 if the run has not halted the JVM within 20 minutes; as a daemon thread it
		// never keeps the JVM alive by itself.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(20 * 60 * 1000);
			} catch (InterruptedException e) {
				return;
			}
			System.out.println("workbench tests: no end after 20 minutes");
			Runtime.getRuntime().halt(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Queued so the tests run from the display's event loop after earlyStartup returns, on the
		// UI thread that UI.waitFor needs.
		display.asyncExec(() -> {
			// Starts at 1 so that a Throwable thrown by runAll still ends the JVM as a failure.
			int code = 1;
			try {
				code = runAll(filter);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			System.out.flush();
			// halt skips shutdown hooks and the workbench's own shutdown, hence the explicit flush
			// just before it.
			Runtime.getRuntime().halt(code);
		});
	}

	private static int runAll(String filter) throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(WorkbenchTestRunner.class);
		List<String> names = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("com/gs/live/tests", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// The entry path "/com/gs/live/tests/StartupTest.class" becomes
			// "com.gs.live.tests.StartupTest"; the "$" check drops nested classes, and the filter
			// matches as a substring, so "Memory" selects MemoryRefreshTest.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			if (!name.contains("$") && ("all".equals(filter) || name.contains(filter)))
				names.add(name);
		}
		Collections.sort(names);
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testStarted(Description d) {
				System.out.println("[workbench test] " + d.getDisplayName());
			}

			@Override
			public void testFailure(Failure f) {
				System.out.println("[workbench test] FAILED " + f.getTestHeader() + ": " + f.getTrace());
			}
		});
		int run = 0, failed = 0, skipped = 0;
		for (String name : names) {
			Result r = core.run(Request.aClass(bundle.loadClass(name)));
			run += r.getRunCount();
			failed += r.getFailureCount();
			skipped += r.getIgnoreCount();
			// Errors is printed as 0 because a JUnit 4 Result counts errors among its failures.
			System.out.println("Tests run: " + r.getRunCount() + ", Failures: " + r.getFailureCount()
					+ ", Errors: 0, Skipped: " + r.getIgnoreCount() + ", Time elapsed: " + r.getRunTime() / 1000.0
					+ " s - in " + name);
		}
		System.out.println();
		System.out.println("Results:");
		System.out.println();
		System.out.println("Tests run: " + run + ", Failures: " + failed + ", Errors: 0, Skipped: " + skipped);
		System.out.println("workbench: " + (run - failed) + " passed, " + failed + " failed");
		// A run of zero tests, as with a filter that matches no class, also exits with 1.
		return failed == 0 && run > 0 ? 0 : 1;
	}
}
