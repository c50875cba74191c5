// Stand-in for CDT core's org.eclipse.cdt.utils.Addr32 (the members this product calls).
package org.eclipse.cdt.utils;

/** A 32-bit address. */
public class Addr32 extends Addr64 {

	/** Hex with a "0x" prefix, else decimal; kept to its low 32 bits. */
	public Addr32(String addr) {
		super(parse(addr) & 0xFFFFFFFFL);
	}

	@Override
	public String toHexAddressString() {
		return String.format("0x%08x", value);
	}
}
