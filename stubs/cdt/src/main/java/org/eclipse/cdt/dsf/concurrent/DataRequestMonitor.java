// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.DataRequestMonitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** A request monitor that carries the request's result. */
public class DataRequestMonitor<V> extends RequestMonitor {
	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}
}
