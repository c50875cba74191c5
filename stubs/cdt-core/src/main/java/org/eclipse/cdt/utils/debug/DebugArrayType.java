// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugArrayType.
package org.eclipse.cdt.utils.debug;

/** One dimension of an array; a further dimension is its component type. */
public class DebugArrayType extends DebugType {
	private final DebugType component;
	private final int size;

	public DebugArrayType(DebugType component, int size) {
		super(null);
		this.component = component;
		this.size = size;
	}

	public DebugType getComponentType() {
		return component;
	}

	/** The element count of this dimension, 0 when unsized. */
	public int getSize() {
		return size;
	}
}
