package com.gs.live.tests;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/** Waits on the UI thread while the event loop keeps running. */
public class UI {

	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch())
				display.timerExec(10, () -> { });
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	public static void spin(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end, ms + 1000);
	}
}
