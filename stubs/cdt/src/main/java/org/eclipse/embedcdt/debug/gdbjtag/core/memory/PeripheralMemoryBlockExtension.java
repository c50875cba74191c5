// Stand-in for Embed CDT's org.eclipse.embedcdt.debug.gdbjtag.core.memory.PeripheralMemoryBlockExtension
// (and so for its peripherals view): a peripheral's registers, a fixed range of memory whose values
// are read as a whole and kept until they are updated.
package org.eclipse.embedcdt.debug.gdbjtag.core.memory;

import java.math.BigInteger;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.MemoryByte;

import com.gs.live.stubs.gdb.GdbMemory;
import com.gs.live.stubs.gdb.GdbMemoryRetrieval;
import com.gs.live.stubs.gdb.SessionMemoryBlock;

/** A peripheral's registers shown as a memory block. */
public class PeripheralMemoryBlockExtension extends SessionMemoryBlock {
	private volatile MemoryByte[] fValues;

	public PeripheralMemoryBlockExtension(GdbMemoryRetrieval retrieval, BigInteger address, int length) {
		super(retrieval, "0x" + address.toString(16), address, length);
	}

	/** Reads the registers again; throws an IllegalStateException when they cannot be read. */
	public void updatePeripheralRenderingValues() {
		try {
			read();
		} catch (DebugException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void read() throws DebugException {
		fValues = GdbMemory.read(getMemoryBlockRetrieval().getControl(), getBigBaseAddress(), (int) getLength());
	}

	/** The values last read; bytes outside the registers are not readable. */
	@Override
	public MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		if (fValues == null)
			read();
		MemoryByte[] bytes = new MemoryByte[(int) units];
		for (int i = 0; i < units; i++) {
			long at = address.longValue() + i - getStartAddress();
			bytes[i] = at >= 0 && at < fValues.length ? fValues[(int) at] : new MemoryByte((byte) 0, (byte) 0);
		}
		return bytes;
	}
}
