// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor.
package org.eclipse.cdt.dsf.concurrent;

/** A request monitor whose completion runs on the thread that calls done(). */
public class ImmediateRequestMonitor extends RequestMonitor {
	public ImmediateRequestMonitor() {
		this(null);
	}

	public ImmediateRequestMonitor(RequestMonitor parent) {
		super(ImmediateExecutor.getInstance(), parent);
	}
}
