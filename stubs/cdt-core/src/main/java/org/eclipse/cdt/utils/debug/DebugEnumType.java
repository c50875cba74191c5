// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugEnumType.
package org.eclipse.cdt.utils.debug;

/** An enumeration; its encoding is the DW_ATE_* of the underlying type, 0 when not given. */
public class DebugEnumType extends DebugType {
	private final String name;
	private final DebugEnumField[] fields;
	private final int encoding;
	private final int byteSize;
	private final boolean scoped;

	public DebugEnumType(String name, DebugEnumField[] fields, int encoding, int byteSize, boolean scoped,
			String displayName) {
		super(displayName);
		this.name = name;
		this.fields = fields;
		this.encoding = encoding;
		this.byteSize = byteSize;
		this.scoped = scoped;
	}

	public String getName() {
		return name;
	}

	public DebugEnumField[] getDebugEnumFields() {
		return fields;
	}

	public int getEncoding() {
		return encoding;
	}

	public int getByteSize() {
		return byteSize;
	}

	/** A C++ enum class. */
	public boolean isScoped() {
		return scoped;
	}

	@Override
	public String toString() {
		return name;
	}
}
