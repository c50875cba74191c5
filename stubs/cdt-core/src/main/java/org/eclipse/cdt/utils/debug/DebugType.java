// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugType.
package org.eclipse.cdt.utils.debug;

/** A type read from a program's debug information. */
public abstract class DebugType {
	private final String displayName;

	protected DebugType(String displayName) {
		this.displayName = displayName;
	}

	/** The name the user sees (as gdb prints it, a naming typedef first), or null. */
	public String getDisplayName() {
		return displayName;
	}
}
