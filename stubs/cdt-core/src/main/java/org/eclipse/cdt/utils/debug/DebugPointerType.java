// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugPointerType.
package org.eclipse.cdt.utils.debug;

/** A pointer (or reference) to its component type. */
public class DebugPointerType extends DebugType {
	private final DebugType component;

	public DebugPointerType(DebugType component, String displayName) {
		super(displayName);
		this.component = component;
	}

	public DebugType getComponentType() {
		return component;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
