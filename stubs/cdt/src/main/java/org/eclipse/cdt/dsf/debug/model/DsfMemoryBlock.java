// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock: a DSF session's memory
// from an expression's address on, read through the session's IMemory service (and so its cache).
package org.eclipse.cdt.dsf.debug.model;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.MemoryByte;
import org.osgi.framework.FrameworkUtil;

import com.gs.live.stubs.gdb.GdbMemoryRetrieval;
import com.gs.live.stubs.gdb.SessionMemoryBlock;

/** A memory block of a DSF session shown in the Memory view. */
public class DsfMemoryBlock extends SessionMemoryBlock {
	public DsfMemoryBlock(GdbMemoryRetrieval retrieval, String expression, BigInteger address) {
		super(retrieval, expression, address, -1);
	}

	public IDMContext getContext() {
		return getMemoryBlockRetrieval().getControl().getContext();
	}

	@Override
	public MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		DsfServicesTracker tracker = new DsfServicesTracker(FrameworkUtil.getBundle(getClass()).getBundleContext(),
				getContext().getSessionId());
		IMemory memory = tracker.getService(IMemory.class);
		tracker.dispose();
		DsfSession session = DsfSession.getSession(getContext().getSessionId());
		if (memory == null || session == null)
			throw new DebugException(Status.error("The session has ended"));
		try {
			// as in DSF, the read comes after the work already posted to the session (a cache flush)
			session.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new DebugException(Status.error("The session does not answer", e));
		}
		return memory.getMemory(getContext(), address, (int) units);
	}
}
