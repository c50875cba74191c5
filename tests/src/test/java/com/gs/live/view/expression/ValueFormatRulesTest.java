/*
 * Checks the formatting engines against memory built by hand. bytes makes little-endian MemoryByte
 * arrays from a long, and mem passes them to MemoryFormatEngine. value and node route the bytes
 * through ValueFormatEngine together with the target's type index, so chars, bools and enums come
 * out with their names. Further checks cover bit-field extraction and how GDBFactory splits large
 * arrays into groups of a hundred.
 */
package com.gs.live.view.expression;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.junit.Test;

/** The rules Turbo mode's values rest on: bytes to text per format and type, bit-fields, groups of array elements. */
public class ValueFormatRulesTest {

	private static MemoryByte[] bytes(long value, int size) {
		MemoryByte[] b = new MemoryByte[size];
		// Byte i holds bits 8i to 8i+7, lowest byte first; from byte 7 on the shift stays at 56,
		// because a Java shift by 64 would wrap around to 0. For example, 0x1F with size 2 gives
		// {0x1F, 0x00}.
		for (int i = 0; i < size; i++)
			b[i] = new MemoryByte((byte) (value >>> (8 * Math.min(i, 7))), MemoryByte.READABLE);
		return b;
	}

	private static String mem(long value, int size, String type, String format, int encoding) {
		return MemoryFormatEngine.formatBytes(bytes(value, size), 0, size, type, format, encoding);
	}

	@Test
	public void eachFormatOfSignedUnsignedAndFloatingValues() {
		List<String> formats = Arrays.asList("natural", "decimal", "hexadecimal", "zero", "binary", "octal");
		// The rows are -2 as a 4-byte int, 31 as a 2-byte unsigned short, and all ones as a
		// uint64_t, each in the order of formats. zero pads hex to the value's size, for example
		// 0x001F for 2 bytes.
		String[][] want = {
				{ "-2", "-2", "0xFFFFFFFE", "0xFFFFFFFE", "11111111111111111111111111111110", "037777777776" },
				{ "31", "31", "0x1F", "0x001F", "11111", "037" },
				{ "18446744073709551615", "18446744073709551615", "0xFFFFFFFFFFFFFFFF", "0xFFFFFFFFFFFFFFFF",
						"1111111111111111111111111111111111111111111111111111111111111111", "01777777777777777777777" } };
		for (int f = 0; f < formats.size(); f++) {
			assertEquals(want[0][f], mem(-2, 4, "int", formats.get(f), 1));
			assertEquals(want[1][f], mem(31, 2, "unsigned short", formats.get(f), 0));
			assertEquals(want[2][f], mem(-1, 8, "uint64_t", formats.get(f), 2));
		}
		assertEquals("1.5", mem(Float.floatToIntBits(1.5f), 4, "float", "natural", 3));
		// An empty or null format falls back to natural, which gives nine significant digits for a
		// float and seventeen for a double, drops trailing zeros (1.5) and writes large exponents
		// as 1e+20.
		assertEquals("0.100000001", mem(Float.floatToIntBits(0.1f), 4, "float", "", 3));
		assertEquals("0.10000000000000001", mem(Double.doubleToLongBits(0.1), 8, "double", null, 3));
		assertEquals("-inf", mem(Double.doubleToLongBits(Double.NEGATIVE_INFINITY), 8, "double", "natural", 3));
		assertEquals("1e+20", mem(Double.doubleToLongBits(1e20), 8, "double", "natural", 3));
		// A hex format shows the float's raw bits, not its value.
		assertEquals("0x3FC00000", mem(Float.floatToIntBits(1.5f), 4, "float", "hexadecimal", 3));
	}

	@Test
	public void negativeHexTextParsesAsANegativeNumber() {
		// The sign comes before the 0x prefix, so -0x1A parses as -26.
		assertEquals(-26.0, MemoryFormatEngine.parseDouble("-0x1A"), 0);
	}

	@Test
	public void bitFieldsAreTakenLsbFirstAndSignExtended() {
		// 0xB4 = 1011 0100: bits 2..4 are 101
		assertEquals("-3", MemoryFormatEngine.formatBytes(bytes(0xB4, 1), 0, 1, "int", "natural", 1, 2, 3));
		assertEquals("5", MemoryFormatEngine.formatBytes(bytes(0xB4, 1), 0, 1, "unsigned int", "natural", 2, 2, 3));
		assertEquals("0x5", MemoryFormatEngine.formatBytes(bytes(0xB4, 4), 0, 4, "unsigned int", "hexadecimal", 2, 2, 3));
		assertEquals(-3, MemoryFormatEngine.extractBitfield(new byte[] { (byte) 0xB4 }, 1, 2, 3, true));
		// a field crossing the storage unit falls back to the whole value
		assertEquals("180", MemoryFormatEngine.formatBytes(bytes(0xB4, 1), 0, 1, "unsigned char", "natural", 2, 6, 4));
	}

	@Test
	public void charsBoolsAndEnumsOfTheTargetsTypes() throws Exception {
		LiveTypeIndex index = LiveTypeIndex.fromElf(System.getProperty("live.target"));
		assertEquals("65 'A'", value("char", 1, 'A', index));
		assertEquals("10 '\\n'", value("char", 1, '\n', index));
		assertEquals("true", value("bool", 2, 1, index));
		assertEquals("GREEN", value("Color", 2, 1, index));
		// Flags are shown as names joined with |: 5 is F_A | F_C. 10 is F_B plus a leftover 0x8
		// that has no name, and 0 prints as a plain number.
		assertEquals("(F_A | F_C)", value("Flags", 2, 5, index));
		assertEquals("(F_B | unknown: 0x8)", value("Flags", 2, 10, index));
		assertEquals("0", value("Flags", 2, 0, index));
		assertEquals("Mode::Stop", value("Mode", 2, 2, index));
		// g_motor's fault: 4 bits from bit 4 of its unsigned int
		ExpressionNode fault = node("unsigned int", 2);
		fault.bitOffset = 4;
		fault.bitSize = 4;
		// 0xA5 is 1010 0101, so bits 4 to 7 are 1010: 10 in natural and 1010 in binary.
		assertEquals("10", ValueFormatEngine.format(fault, bytes(0xA5, 4), 0, 4, index));
		fault.format = "binary";
		assertEquals("1010", ValueFormatEngine.format(fault, bytes(0xA5, 4), 0, 4, index));
	}

	private static ExpressionNode node(String type, int encoding) {
		ExpressionNode n = new ExpressionNode();
		n.type = type;
		n.format = "natural";
		n.dwarfEncoding = encoding;
		return n;
	}

	private static String value(String type, int encoding, long v, LiveTypeIndex index) {
		// char and bool take one byte here; every other type takes four.
		int size = type.equals("char") || type.equals("bool") ? 1 : 4;
		return ValueFormatEngine.format(node(type, encoding), bytes(v, size), 0, size, index);
	}

	@Test
	public void arraysOverAHundredElementsSplitIntoGroupsOfAHundred() {
		// 250 elements make the groups 0-99, 100-199 and 200-249. Exactly 200 gives two groups,
		// 101 leaves a last group holding only 100, and 0 gives no groups.
		List<List<Integer>> groups = GDBFactory.splitChildrenItems(250, GDBFactory.LiveViewLimitChildSize);
		assertEquals(3, groups.size());
		assertEquals(Integer.valueOf(100), groups.get(1).get(0));
		assertEquals(Integer.valueOf(199), groups.get(1).get(99));
		assertEquals(Arrays.asList(200, 201), groups.get(2).subList(0, 2));
		assertEquals(50, groups.get(2).size());
		assertEquals(2, GDBFactory.splitChildrenItems(200, 100).size());
		assertEquals(Arrays.asList(100), GDBFactory.splitChildrenItems(101, 100).get(1));
		assertEquals(0, GDBFactory.splitChildrenItems(0, 100).size());
	}
}
