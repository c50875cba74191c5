// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.ImmediateExecutor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** Runs each command at once on the calling thread. */
public class ImmediateExecutor implements Executor {
	private static final ImmediateExecutor INSTANCE = new ImmediateExecutor();

	public static ImmediateExecutor getInstance() {
		return INSTANCE;
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
