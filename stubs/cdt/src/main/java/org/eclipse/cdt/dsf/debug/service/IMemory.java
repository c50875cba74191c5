// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.IMemory.
package org.eclipse.cdt.dsf.debug.service;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.MemoryByte;

/** The memory service of a DSF session. */
public interface IMemory {
	/** count bytes of the target's memory from address on; waits for them. */
	MemoryByte[] getMemory(IDMContext context, BigInteger address, int count) throws DebugException;
}
