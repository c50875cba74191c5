/*
 * Starts and stops debug launches of the "com.gs.live.stubs.launch" configuration type on the
 * program named by the live.target system property. The blocking launch and terminate calls run on
 * a common-pool thread, while UI.waitFor keeps the calling thread spinning so the UI stays
 * responsive.
 */
package com.gs.live.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

/** Live GDB (stand-in) launches on the target program, started and terminated off the UI thread. */
public class LiveLaunch {

	public static ILaunch start() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType("com.gs.live.stubs.launch")
				.newInstance(null, "live-test");
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, System.getProperty("live.target"));
		// DEBUG_MODE launch with no progress monitor; the launch is returned once wc.launch comes
		// back.
		return offUI(() -> wc.launch(ILaunchManager.DEBUG_MODE, null));
	}

	public static void terminate(ILaunch launch) throws Exception {
		offUI(() -> {
			launch.terminate();
			return null;
		});
		// terminate() may return before the launch reports itself terminated, so this waits up to
		// 10 seconds for that state.
		UI.waitFor(launch::isTerminated, 10000);
	}

	/**
	 * Checked exceptions from work are wrapped in CompletionException on the pool thread and
	 * unwrapped after join, so the caller sees the exception call() threw. If 30 seconds pass
	 * first, join still blocks until the work ends.
	 */
	private static <T> T offUI(Callable<T> work) throws Exception {
		CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
			try {
				return work.call();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		UI.waitFor(result::isDone, 30000);
		try {
			return result.join();
		} catch (CompletionException e) {
			throw (Exception) e.getCause();
		}
	}
}
