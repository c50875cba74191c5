// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor.
package org.eclipse.cdt.dsf.concurrent;

/** A data request monitor whose completion runs on the thread that calls done(). */
public class ImmediateDataRequestMonitor<V> extends DataRequestMonitor<V> {
	public ImmediateDataRequestMonitor() {
		this(null);
	}

	public ImmediateDataRequestMonitor(RequestMonitor parent) {
		super(ImmediateExecutor.getInstance(), parent);
	}
}
