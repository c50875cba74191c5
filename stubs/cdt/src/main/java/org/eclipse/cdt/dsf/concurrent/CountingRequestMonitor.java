// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/**
 * Completes once done() has been called as many times as setDoneCount() says; the calls may come
 * before or after setDoneCount().
 */
public class CountingRequestMonitor extends RequestMonitor {
	private int fDoneCount = -1;
	private int fCount;

	public CountingRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}

	public void setDoneCount(int count) {
		synchronized (this) {
			fDoneCount = count;
			if (fCount < count)
				return;
		}
		super.done();
	}

	@Override
	public void done() {
		synchronized (this) {
			fCount++;
			if (fDoneCount < 0 || fCount < fDoneCount)
				return;
		}
		super.done();
	}
}
