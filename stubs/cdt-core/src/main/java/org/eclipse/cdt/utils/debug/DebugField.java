// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugField.
package org.eclipse.cdt.utils.debug;

/**
 * A member of a struct, union or class. A bit-field's offset is that of its storage unit and its
 * bit offset counts from the unit's least significant bit.
 */
public class DebugField {
	private final String name;
	private final DebugType type;
	private final int offset;
	private final int bitOffset;
	private final int bits;
	private final String typeDisplayName;

	public DebugField(String name, DebugType type, int offset, int bitOffset, int bits, String typeDisplayName) {
		this.name = name;
		this.type = type;
		this.offset = offset;
		this.bitOffset = bitOffset;
		this.bits = bits;
		this.typeDisplayName = typeDisplayName;
	}

	public String getName() {
		return name;
	}

	public DebugType getDebugType() {
		return type;
	}

	/** Byte offset in the enclosing type. */
	public int getOffset() {
		return offset;
	}

	public int getBitOffset() {
		return bitOffset;
	}

	/** The bit-field's width, 0 for a whole member. */
	public int getBits() {
		return bits;
	}

	/** The member's declared type as gdb prints it. */
	public String getTypeDisplayName() {
		return typeDisplayName;
	}
}
