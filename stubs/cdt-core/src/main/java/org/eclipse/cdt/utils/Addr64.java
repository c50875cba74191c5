// Stand-in for CDT core's org.eclipse.cdt.utils.Addr64 (the members this product calls).
package org.eclipse.cdt.utils;

import org.eclipse.cdt.core.IAddress;

/** A 64-bit address. */
public class Addr64 implements IAddress {
	final long value;

	/** Hex with a "0x" prefix, else decimal. */
	public Addr64(String addr) {
		this(parse(addr));
	}

	Addr64(long value) {
		this.value = value;
	}

	static long parse(String addr) {
		String s = addr.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			return Long.parseUnsignedLong(s.substring(2), 16);
		return Long.parseUnsignedLong(s);
	}

	@Override
	public String toHexAddressString() {
		return String.format("0x%016x", value);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Addr64) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}
}
