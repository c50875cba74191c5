// Stand-in for Embed CDT's org.eclipse.embedcdt.debug.gdbjtag.core.memory.PeripheralMemoryBlockExtension (declared for its callers only).
package org.eclipse.embedcdt.debug.gdbjtag.core.memory;

/** A peripheral's registers shown as a memory block. */
public abstract class PeripheralMemoryBlockExtension {
	public abstract void updatePeripheralRenderingValues();
}
