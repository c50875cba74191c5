/*
 * Helpers that wait on the SWT UI thread: waitFor polls a condition while dispatching events, so
 * timers and asyncExec work queued by the code under test still run, and spin waits a fixed time
 * the same way. LoggedErrors gathers ERROR statuses and uncaught exceptions from its construction
 * until close.
 */
package com.gs.live.tests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/** Waits on the UI thread while the event loop keeps running. */
public class UI {

	/**
	 * Must be called on the UI thread, as Display.getCurrent returns null elsewhere; the timeout
	 * is checked only between passes, and false means it ran out.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// With nothing to dispatch, a 10 ms no-op timer makes sure the sleep below wakes soon
			// to test the condition again.
			if (!display.readAndDispatch())
				display.timerExec(10, () -> { });
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	public static void spin(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The limit is one second past the wait, so the clock condition is met before waitFor
		// gives up.
		waitFor(() -> System.currentTimeMillis() > end, ms + 1000);
	}

	/** The errors that the platform log receives, and the exceptions that no thread catches, while it is open. */
	public static class LoggedErrors implements ILogListener, AutoCloseable {
		public final List<IStatus> seen = new CopyOnWriteArrayList<>();
		private final Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();

		public LoggedErrors() {
			Platform.addLogListener(this);
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(new Status(IStatus.ERROR, t.getName(), e.toString(), e)));
		}

		@Override
		public void logging(IStatus status, String plugin) {
			if (status.matches(IStatus.ERROR))
				seen.add(status);
		}

		@Override
		public void close() {
			Platform.removeLogListener(this);
			Thread.setDefaultUncaughtExceptionHandler(uncaught);
		}
	}
}
