// Stand-in for the vendor's org.eclipse.cdt.dsf.gdb.service.IGDBBackend (the two break events the views handle).
package org.eclipse.cdt.dsf.gdb.service;

public interface IGDBBackend {
	/** Sent before the backend interrupts the target. */
	class PreBreak {
	}

	/** Sent after the backend interrupted the target. */
	class PostBreak {
	}
}
