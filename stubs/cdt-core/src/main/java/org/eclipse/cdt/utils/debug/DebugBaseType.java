// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugBaseType.
package org.eclipse.cdt.utils.debug;

/** A base type such as int, float or _Bool. */
public class DebugBaseType extends DebugType {
	private final String typeName;
	private final int size;
	private final boolean unSigned;

	public DebugBaseType(String typeName, int size, boolean unSigned) {
		super(null);
		this.typeName = typeName;
		this.size = size;
		this.unSigned = unSigned;
	}

	public String getTypeName() {
		return typeName;
	}

	public int sizeof() {
		return size;
	}

	public boolean isUnSigned() {
		return unSigned;
	}

	@Override
	public String toString() {
		return typeName;
	}
}
