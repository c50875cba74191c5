// Stand-in for CDT DSF's org.eclipse.cdt.dsf.concurrent.RequestMonitor (written from its callers).
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion of an asynchronous request. done() completes it once (later calls do nothing) and
 * runs handleCompleted() through the executor; by default a success completes the parent and a
 * failure hands its status to the parent and completes it.
 */
public class RequestMonitor {
	private final Executor fExecutor;
	private final RequestMonitor fParent;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fDone;
	private volatile boolean fCanceled;

	public RequestMonitor(Executor executor, RequestMonitor parent) {
		fExecutor = executor == null ? ImmediateExecutor.getInstance() : executor;
		fParent = parent;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	public boolean isSuccess() {
		return getStatus().isOK() && !isCanceled();
	}

	public void cancel() {
		fCanceled = true;
	}

	public boolean isCanceled() {
		return fCanceled || (fParent != null && fParent.isCanceled());
	}

	public void done() {
		synchronized (this) {
			if (fDone)
				return;
			fDone = true;
		}
		fExecutor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (isSuccess())
			handleSuccess();
		else
			handleFailure();
	}

	protected void handleSuccess() {
		if (fParent != null)
			fParent.done();
	}

	protected void handleFailure() {
		if (fParent != null) {
			if (!getStatus().isOK())
				fParent.setStatus(getStatus());
			fParent.done();
		}
	}
}
