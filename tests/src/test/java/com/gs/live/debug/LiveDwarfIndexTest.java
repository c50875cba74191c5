/*
 * Checks the DWARF index read from the ELF named by the live.target property against gdb's own
 * answers for the same ELF. Each test builds nodes through LiveDwarfVariableProvider over a
 * LiveTypeIndex made from the ELF, then compares their addresses and sizes with what gdb prints
 * for the same expressions. The two console programs run in-process with their output captured,
 * and the tests search that output for expected lines. Bit-field layout is checked both in the
 * given ELF and in a DWARF 4 build compiled from target.cpp. Section ranges are checked for how
 * they clamp reads.
 */
package com.gs.live.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveSectionMemoryRange;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.junit.Test;

import com.gs.live.view.expression.ExpressionNode;

/** The DWARF index of the stand-in target, through the two DWARF programs and the variable provider. */
public class LiveDwarfIndexTest {

	/**
	 * Read once when the class loads, so live.target must be set before then; both the tests and
	 * the gdb helper use this path.
	 */
	static final String ELF = System.getProperty("live.target");

	@Test
	public void job25LiveDwarfTestPrintsTheTargetsTrees() throws Exception {
		// run redirects both System.out and System.err, so this holds the printed trees and any
		// failure text together.
		String out = run(LiveDwarfTest.class, ELF);
		assertTrue(out, out.contains("isGlobalVariable('EPwm1Regs') = true"));
		assertTrue(out, out.contains("isGlobalVariable('NONEXIST')  = false"));
		long[] t = gdb("CpuTimer0Regs");
		// gdb gives {address, size}, and the dump prints the address as eight upper-case hex
		// digits followed by the size in decimal, so the expected line is built from gdb's values.
		assertTrue(out, out.contains(String.format("{...}  %08X %d CpuTimer0Regs", t[0], t[1])));
		// TIMERCONTROL's .all is expected 8 bytes past the start of CpuTimer0Regs and 4 bytes
		// wide.
		assertTrue(out, out.contains(String.format("%08X 4 ((CpuTimer0Regs).TIMERCONTROL).all", t[0] + 8)));
		assertTrue(out, out.contains(String.format("DevCfg               struct DevCfg               {...}  %08X 8 (*( DevCfg *)&g_adv_cfg)", gdb("g_adv_cfg")[0])));
		assertTrue(out, out.contains("... 1004 more elements"));
		// A missing ELF must end in a printed FAILED line, because an exception thrown from main
		// would pass through run and fail the test.
		assertTrue(run(LiveDwarfTest.class, "/no/such.elf").contains("FAILED: no such file: /no/such.elf"));
	}

	@Test
	public void job26LiveDwarfNodeTestPassesItsChecksOnTheTarget() throws Exception {
		String out = run(LiveDwarfNodeTest.class, ELF);
		assertFalse(out, out.contains("FAIL") || out.contains("NOT FOUND"));
		// split yields one more piece than there are matches, so subtracting one counts the ALL
		// PASS lines; there must be exactly three.
		assertEquals(out, 3, out.split("ALL PASS").length - 1);
		assertTrue(out, out.contains("=== Done ==="));
		assertTrue(run(LiveDwarfNodeTest.class, "/no/such.elf").contains("FAILED: no such file"));
	}

	@Test
	public void bitFieldsCarryTheirUnitsAddressAndAnLsbFirstOffsetInDwarf4And5() throws Exception {
		// gcc writes DW_AT_data_bit_offset for DWARF 5 and an MSB-first DW_AT_bit_offset for DWARF 4
		File dwarf4 = File.createTempFile("live-target-dwarf4", "");
		// The DWARF 4 build goes to a temporary file, which is removed when the JVM exits.
		dwarf4.deleteOnExit();
		// target.cpp is looked up in the parent of the ELF's directory.
		String src = Path.of(ELF).getParent().getParent().resolve("target.cpp").toString();
		// Builds the same source with DWARF 4, no optimisation and no PIE; a non-zero exit from
		// g++ fails the test before any check runs. Both builds are then compared with gdb run on
		// ELF alone.
		assertEquals(0, new ProcessBuilder("g++", "-g", "-gdwarf-4", "-O0", "-no-pie", "-o", dwarf4.getPath(), src)
				.inheritIO().start().waitFor());
		for (String elf : new String[] { ELF, dwarf4.getPath() }) {
			ExpressionNode motor = provider(elf).buildVariableNode("g_motor");
			long base = gdb("g_motor")[0];
			assertEquals("20", motor.size);
			// Each row is {byte offset from g_motor, bit offset, bit size} for one of the first
			// six children. The first three share the unit at offset 0: 1 bit at bit 0, 3 bits at
			// bit 1, 4 bits at bit 4. The last three have no bit offset or bit size.
			int[][] expected = { { 0, 0, 1 }, { 0, 1, 3 }, { 0, 4, 4 }, { 4, 0, 0 }, { 8, 0, 0 }, { 12, 0, 0 } };
			for (int i = 0; i < expected.length; i++) {
				ExpressionNode c = motor.children.get(i);
				assertEquals(elf + " " + c.name, hex(base + expected[i][0]), c.address);
				assertEquals(elf + " " + c.name, expected[i][1], c.bitOffset);
				assertEquals(elf + " " + c.name, expected[i][2], c.bitSize);
			}
			// The sixth child starts at base + 12, and its second child lies 4 bytes further on,
			// at base + 16.
			assertEquals(hex(base + 16), motor.children.get(5).children.get(1).address);
			ExpressionNode clkdiv = provider(elf).buildVariableNode("EPwm1Regs.TBCTL.bit.CLKDIV");
			// The field's address is the start of EPwm1Regs, and its place within the register is
			// given by bit offset 10 and width 3.
			assertEquals(hex(gdb("EPwm1Regs")[0]), clkdiv.address);
			assertEquals(10, clkdiv.bitOffset);
			assertEquals(3, clkdiv.bitSize);
		}
	}

	@Test
	public void aTwoDimensionalArrayHasRowsOfElements() throws Exception {
		ExpressionNode m = provider(ELF).buildVariableNode("g_matrix");
		long[] g = gdb("g_matrix");
		assertEquals("int [3][4]", m.type);
		assertEquals(String.valueOf(g[1]), m.size);
		assertEquals(3, m.childNum);
		for (int r = 0; r < 3; r++) {
			ExpressionNode row = m.children.get(r);
			assertEquals("16", row.size);
			assertEquals(4, row.childNum);
			// A row of four 4-byte ints is 16 bytes, so row r starts 16*r bytes in; for r = 2 that
			// is base + 32.
			assertEquals(hex(g[0] + 16 * r), row.address);
			assertEquals(hex(gdb("g_matrix[" + r + "][3]")[0]), row.children.get(3).address);
			// A row's full expression puts the parent in parentheses, for example (g_matrix)[1].
			assertEquals("(g_matrix)[" + r + "]", row.fullExpression);
		}
		// A subscript path asked for directly resolves to the same element address that gdb
		// reports.
		assertEquals(hex(gdb("g_matrix[2][1]")[0]), provider(ELF).buildVariableNode("g_matrix[2][1]").address);
	}

	@Test
	public void enumGlobalsCarryTheirTypeSizeAndEncoding() throws Exception {
		LiveDwarfVariableProvider p = provider(ELF);
		ExpressionNode color = p.buildVariableNode("g_color");
		assertEquals("Color", color.type);
		assertEquals(hex(gdb("g_color")[0]), color.address);
		assertEquals("4", color.size);
		assertEquals(2, color.dwarfEncoding);
		ExpressionNode mode = p.buildVariableNode("g_mode");
		assertEquals("1", mode.size);
		assertTrue(p.getTypeIndex().getEnumType("Mode").isScoped());
		assertEquals("Stop", p.getTypeIndex().getEnumType("Mode").getDebugEnumFields()[2].getName());
	}

	@Test
	public void aDerivedObjectShowsItsBaseFirst() throws Exception {
		ExpressionNode d = provider(ELF).buildVariableNode("g_derived");
		long[] g = gdb("g_derived");
		assertEquals("Derived", d.type);
		assertEquals(String.valueOf(g[1]), d.size);
		assertEquals("Base", d.children.get(0).name);
		assertEquals(hex(g[0]), d.children.get(0).children.get(0).address);
		assertEquals(hex(gdb("g_derived.value")[0]), d.children.get(1).address);
		assertTrue(d.isDwarfUnresolved);
	}

	@Test
	public void unknownNamesGiveNoNode() throws Exception {
		LiveDwarfVariableProvider p = provider(ELF);
		// An unknown name, an unknown member and a row past the last one (g_matrix has rows 0 to
		// 2) all give null rather than throwing; for an unknown name the index returns address 0.
		assertNull(p.buildVariableNode("NONEXIST"));
		assertNull(p.buildVariableNode("g_motor.nosuch"));
		assertNull(p.buildVariableNode("g_matrix[3]"));
		assertFalse(p.isGlobalVariable("NONEXIST"));
		assertEquals(0, p.getTypeIndex().getVariableAddress("NONEXIST"));
	}

	@Test
	public void sectionRangesClampReads() throws Exception {
		// load yields {start, end} pairs. The checks treat the first pair as the lowest and the
		// last as the highest, so the list must be in address order.
		List<long[]> ranges = LiveSectionMemoryRange.load(ELF);
		long motor = gdb("g_motor")[0];
		assertTrue(LiveSectionMemoryRange.hasSectionAt(motor, ranges));
		assertEquals(motor, LiveSectionMemoryRange.clampStart(motor, 20, ranges));
		long[] first = ranges.get(0), last = ranges.get(ranges.size() - 1);
		assertFalse(LiveSectionMemoryRange.hasSectionAt(first[0] - 16, ranges));
		// A start 16 bytes below the first section is moved up to it, because a 20-byte read from
		// there would reach into it. At 100 bytes below, the read ends at first - 80, before the
		// section, so the start is kept.
		assertEquals(first[0], LiveSectionMemoryRange.clampStart(first[0] - 16, 20, ranges));
		assertEquals(first[0] - 100, LiveSectionMemoryRange.clampStart(first[0] - 100, 20, ranges));
		// A 64-byte read that starts 8 bytes before the last section's end is cut to the 8 bytes
		// that remain.
		assertEquals(8, LiveSectionMemoryRange.clampSize(last[1] - 8, 64, ranges));
		// An unreadable path gives an empty list, not an exception.
		assertTrue(LiveSectionMemoryRange.load("/no/such.elf").isEmpty());
	}

	static LiveDwarfVariableProvider provider(String elf) throws Exception {
		return new LiveDwarfVariableProvider(LiveTypeIndex.fromElf(elf));
	}

	static String hex(long addr) {
		return String.format("0x%08X", addr);
	}

	/** {address, size} of an expression as gdb prints them for the target. */
	static long[] gdb(String expr) throws Exception {
		// In batch mode gdb prints the address and size as unsigned decimals on one line. stderr
		// is merged into the same stream, so the first two space-separated words of the whole
		// output must be those numbers.
		Process p = new ProcessBuilder("gdb", "-batch", "-ex", "printf \"%lu %lu\\n\", &" + expr + ", sizeof(" + expr + ")", ELF)
				.redirectErrorStream(true).start();
		String[] out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(" ");
		return new long[] { Long.parseLong(out[0]), Long.parseLong(out[1]) };
	}

	/** What a program's main prints (out and err) for these arguments. */
	static String run(Class<?> main, String... args) throws Exception {
		// Keeps the real streams so that the finally block can restore them even when main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach buf before it is read back.
		PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
		System.setOut(ps);
		System.setErr(ps);
		try {
			// main is static, so the target is null; args is cast to Object so that it is passed
			// as the single String[] argument rather than spread out as varargs.
			main.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}
}
