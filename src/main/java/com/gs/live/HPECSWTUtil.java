package com.gs.live;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class HPECSWTUtil {

	/**
	 * Runs the runnable later on the UI thread.
	 */
	public static void asyncExec(Runnable runnable) {
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}
}
