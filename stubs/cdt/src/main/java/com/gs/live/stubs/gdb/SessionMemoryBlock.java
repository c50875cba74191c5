// Stands in for what CDT DSF's DsfMemoryBlock and Embed CDT's PeripheralMemoryBlockExtension share:
// a block of a gdb session's memory from a base address on, as the Memory view shows it. Read only.
package com.gs.live.stubs.gdb;

import java.math.BigInteger;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Fixes the retrieval, expression, base address and length at construction. An offset read adds
 * the offset to the base address and goes through getBytesFromAddress, and the connected clients
 * are kept in a concurrent set.
 */
public abstract class SessionMemoryBlock extends PlatformObject implements IMemoryBlockExtension {
	private final GdbMemoryRetrieval fRetrieval;
	private final String fExpression;
	private final BigInteger fAddress;
	private final long fLength;
	private final Set<Object> fConnections = ConcurrentHashMap.newKeySet();

	/** length in bytes, -1 for no end. */
	protected SessionMemoryBlock(GdbMemoryRetrieval retrieval, String expression, BigInteger address, long length) {
		fRetrieval = retrieval;
		fExpression = expression;
		fAddress = address;
		fLength = length;
	}

	@Override
	public GdbMemoryRetrieval getMemoryBlockRetrieval() {
		return fRetrieval;
	}

	@Override
	public String getExpression() {
		return fExpression;
	}

	@Override
	public BigInteger getBigBaseAddress() {
		return fAddress;
	}

	@Override
	public long getStartAddress() {
		return fAddress.longValue();
	}

	@Override
	public BigInteger getMemoryBlockStartAddress() {
		return null;
	}

	@Override
	public BigInteger getMemoryBlockEndAddress() {
		return null;
	}

	@Override
	public long getLength() {
		return fLength;
	}

	@Override
	public BigInteger getBigLength() {
		return BigInteger.valueOf(fLength);
	}

	/** The target is a program of this 64-bit machine. */
	@Override
	public int getAddressSize() {
		// The address size is fixed at 8 here, where DsfMemoryBlock asks the session's memory
		// service for it.
		return 8;
	}

	@Override
	public int getAddressableSize() {
		return 1;
	}

	@Override
	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long addressableUnits) throws DebugException {
		return getBytesFromAddress(fAddress.add(unitOffset), addressableUnits);
	}

	@Override
	public byte[] getBytes() throws DebugException {
		throw readOnly();
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public void setValue(long offset, byte[] bytes) throws DebugException {
		// Writes throw here and supportsValueModification() is false, while DsfMemoryBlock writes
		// through the memory service.
		throw readOnly();
	}

	@Override
	public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
		throw readOnly();
	}

	@Override
	public boolean supportBaseAddressModification() {
		return false;
	}

	@Override
	public void setBaseAddress(BigInteger address) throws DebugException {
		throw readOnly();
	}

	private DebugException readOnly() {
		return new DebugException(Status.error("not supported by this memory block"));
	}

	@Override
	public boolean supportsChangeManagement() {
		return false;
	}

	@Override
	public void connect(Object client) {
		fConnections.add(client);
	}

	@Override
	public void disconnect(Object client) {
		fConnections.remove(client);
	}

	@Override
	public Object[] getConnections() {
		return fConnections.toArray();
	}

	@Override
	public void dispose() {
		fConnections.clear();
	}

	@Override
	public String getModelIdentifier() {
		return "com.gs.live.stubs.cdt";
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return null;
	}

	@Override
	public ILaunch getLaunch() {
		return fRetrieval.getLaunch();
	}
}
