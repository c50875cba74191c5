/*
 * Turns the raw memory bytes of one variable into display text for an ExpressionNode, choosing the
 * presentation from the node's type string and format. format checks the byte window, extracts a
 * bitfield value if there is one, and then tries the special cases in order (wide characters,
 * complex numbers, bool, narrow characters, enums) before falling back to
 * MemoryFormatEngine.formatBytes. Integers are assembled little-endian by readLong, and the class
 * keeps no state.
 */
package com.gs.live.view.expression;

import org.eclipse.cdt.utils.debug.DebugEnumField;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

public class ValueFormatEngine {

	private ValueFormatEngine() {}

	public static String format(ExpressionNode n, MemoryByte[] block, int off,
			int sz, LiveTypeIndex index) {
		// Returns null when the node or block is missing or when off..off+sz runs past the block;
		// for example off 6 with sz 4 on an 8-byte block gives null.
		if (n == null || block == null || off < 0 || sz <= 0 || off + sz > block.length)
			return null;

		String t = (n.type == null) ? "" : n.type.toLowerCase();
		// Any type text containing '*', '[' or '&' skips every special case, so a "char *" goes
		// straight to the formatBytes fallback.
		boolean ptrOrArr = t.contains("*") || t.contains("[") || t.contains("&");
		boolean natural = n.format == null || n.format.isEmpty() || "natural".equals(n.format);

		// Widths 1–63 count as bitfields; their value is taken from the sz raw bytes, passing
		// whether dwarfEncoding is 1.
		boolean isBitfield = n.bitSize > 0 && n.bitSize < 64;
		long bitValue = 0;
		if (isBitfield) {
			byte[] raw = new byte[sz];
			for (int i = 0; i < sz; i++) raw[i] = block[off + i].getValue();
			bitValue = MemoryFormatEngine.extractBitfield(raw, sz, n.bitOffset, n.bitSize, n.dwarfEncoding == 1);
		}

		// The wide-character checks must come before the generic "char" test below, because
		// "wchar_t" also contains "char".
		if (!ptrOrArr && natural) {
			if (t.contains("wchar_t")) {
				return formatWideChar(block, off, sz, "L", isBitfield, bitValue);
			}
			if (t.contains("char16_t")) {
				return formatWideChar(block, off, sz, "u", isBitfield, bitValue);
			}
			if (t.contains("char32_t")) {
				return formatWideChar(block, off, sz, "U", isBitfield, bitValue);
			}
		}

		// Not limited to natural format; when formatComplex returns null, this case falls through
		// to the later ones.
		if (!ptrOrArr && t.contains("complex")) {
			String c = formatComplex(block, off, sz, n.format);
			if (c != null) return c;
		}

		if (!ptrOrArr && t.contains("bool")) {
			if (natural) {
				return (isBitfield ? bitValue : readLong(block, off, sz)) != 0 ? "true" : "false";
			}
			return MemoryFormatEngine.formatBytes(block, off, sz, n.type, n.format, n.dwarfEncoding, n.bitOffset, n.bitSize);
		}

		// Shows the number from formatBytes plus the low byte as a quoted character, so a value of
		// 65 shows as the number followed by 'A'.
		if (!ptrOrArr && natural && (t.contains("char") || (sz == 1 && t.contains("int8")))) {
			String num = MemoryFormatEngine.formatBytes(block, off, sz, n.type, n.format, n.dwarfEncoding, n.bitOffset, n.bitSize);
			if (num != null) {
				long cv = isBitfield ? bitValue : readLong(block, off, sz);
				return num + " '" + escapeChar(cv & 0xFF) + "'";
			}
		}

		if (!ptrOrArr && natural) {
			String en = formatEnum(n, block, off, sz, index, isBitfield, bitValue);
			if (en != null) return en;
		}

		return MemoryFormatEngine.formatBytes(block, off, sz, n.type, n.format, n.dwarfEncoding, n.bitOffset, n.bitSize);
	}

	/**
	 * Prints the decimal value followed by the prefixed literal, so wchar_t 65 becomes "65 L'A'".
	 */
	private static String formatWideChar(MemoryByte[] block, int off, int sz, String prefix, boolean isBitfield, long bitValue) {
		long v = isBitfield ? bitValue : readLong(block, off, sz);
		return v + " " + prefix + "'" + escapeChar(v) + "'";
	}

	/**
	 * Handles C escapes first, then printable ASCII and Latin-1 as they are, then code points
	 * above 0xFF as themselves when they are valid, non-surrogate and not control characters, or
	 * else as \U plus 8 hex digits; anything left becomes a 3-digit octal escape of the low byte,
	 * for example 0x7F becomes \177.
	 */
	private static String escapeChar(long c) {
		switch ((int) c) {
			case '\n':  return "\\n";
			case '\t':  return "\\t";
			case '\r':  return "\\r";
			case '\\':  return "\\\\";
			case '\'':  return "\\'";
			case '\007':return "\\a";
			case '\b':  return "\\b";
			case '\f':  return "\\f";
			case '\013':return "\\v";
		}
		if (c >= 0x20 && c <= 0x7E) return String.valueOf((char) c);
		if (c >= 0xA0 && c <= 0xFF) return String.valueOf((char) c);  // Latin-1 printable
		if (c > 0xFF) {
			int cp = (int) c;
			if (Character.isValidCodePoint(cp)
					&& (cp < 0xD800 || cp > 0xDFFF)
					&& !Character.isISOControl(cp)) {
				return new String(Character.toChars(cp));
			}
			return String.format("\\U%08x", c & 0xFFFFFFFFL);
		}
		return String.format("\\%03o", c & 0xFF);
	}

	private static String formatComplex(MemoryByte[] block, int off, int sz, String format) {
		// The two halves must be 4, 8 or 16 bytes, for total sizes of 8, 16 or 32; any other size
		// returns null, and the real part comes first in memory.
		int half = sz / 2;
		String elemType;
		if (half == 4) elemType = "float";
		else if (half == 8) elemType = "double";
		else if (half == 16) elemType = "long double";
		else return null;

		String re = MemoryFormatEngine.formatBytes(block, off, half, elemType, format, 3, 0, 0);
		String im = MemoryFormatEngine.formatBytes(block, off + half, half, elemType, format, 3, 0, 0);
		if (re == null || im == null) return null;
		return re + " + " + im + "i";
	}

	private static String formatEnum(ExpressionNode n, MemoryByte[] block, int off,
			int sz, LiveTypeIndex index, boolean isBitfield, long bitValue) {
		if (index == null || n.type == null) return null;
		// Strips repeated lowercase leading qualifiers and any trailing spaces or stars, so "const
		// enum ns::Color *" becomes "ns::Color".
		String t = n.type.replaceAll("^(struct |union |enum |const |volatile | )+", "");
		t = t.replaceAll("[ *]+$", "");

		// Split a qualified name "ns::EnumName" into namespace prefix and type name
		String typeName;
		String nsPrefix = "";
		// Splits at the last "::", so "a::b::E" gives prefix "a::b::" and type "E"; the enum is
		// looked up by its unqualified name only.
		int ns = t.lastIndexOf("::");
		if (ns >= 0) {
			typeName = t.substring(ns + 2);
			nsPrefix = t.substring(0, ns + 2);  // "ns::"
		} else {
			typeName = t;
		}

		DebugEnumType et = index.getEnumType(typeName);
		if (et == null) return null;

		long val = isBitfield ? bitValue : readLong(block, off, sz);
		DebugEnumField[] fields = et.getDebugEnumFields();

		// For C++ scoped enums print "ns::EnumName::Label",
		// otherwise "ns::Label".
		String memberPrefix = et.isScoped() ? (nsPrefix + typeName + "::") : nsPrefix;

		// A negative enumerator is compared in the variable's own width, as its bytes were read.
		long mask = isBitfield || sz <= 0 || sz >= 8 ? -1L : (1L << (8 * sz)) - 1;
		// When several enumerators share a value, the first one in field order is used.
		for (DebugEnumField f : fields) {
			if ((f.getValue() & mask) == val) {
				return memberPrefix + f.getName();
			}
		}

		// With enumerators A=1, B=2 and C=4, the value 5 gives "(A | C)", 9 gives "(A | unknown:
		// 0x8)", and 0 with no zero enumerator gives "0".
		if (isFlagEnum(fields)) {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			long remaining = val;
			boolean first = true;
			for (DebugEnumField f : fields) {
				long ev = f.getValue() & 0xFFFFFFFFL;
				if (ev != 0 && (remaining & ev) == ev) {
					if (!first) sb.append(" | ");
					sb.append(memberPrefix).append(f.getName());
					remaining &= ~ev;
					first = false;
				}
			}
			if (remaining != 0) {
				if (!first) sb.append(" | ");
				sb.append("unknown: 0x").append(Long.toHexString(remaining));
			} else if (first) {
				return "0";
			}
			sb.append(")");
			return sb.toString();
		}

		return null;
	}

	/**
	 * True only when every enumerator is non-negative with at most one set bit; an empty field
	 * array also counts as a flag enum.
	 */
	private static boolean isFlagEnum(DebugEnumField[] fields) {
		for (DebugEnumField f : fields) {
			int v = f.getValue();
			if (v < 0 || Integer.bitCount(v) >= 2) return false;
		}
		return true;
	}

	/**
	 * Little-endian and without sign extension, reading at most 8 bytes: bytes 0x34 0x12 give
	 * 0x1234, and a single 0xFF gives 255.
	 */
	private static long readLong(MemoryByte[] block, int off, int sz) {
		long v = 0;
		int n = Math.min(sz, 8);
		for (int i = 0; i < n; i++)
			v |= (long) (block[off + i].getValue() & 0xFF) << (8 * i);
		return v;
	}
}
