package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The address ranges of an ELF file's allocated sections, and the clamping of a memory read to
 * them.
 */
public class LiveSectionMemoryRange {

	/** {start, end} of each allocated section, in address order; empty when the file can't be read. */
	public static List<long[]> load(String elfPath) {
		List<long[]> ranges = new ArrayList<>();
		try {
			for (ElfFile.Section s : new ElfFile(elfPath).sections) {
				if ((s.flags & ElfFile.SHF_ALLOC) != 0 && s.size > 0) {
					ranges.add(new long[] { s.addr, s.addr + s.size });
				}
			}
		} catch (IOException e) {
			System.out.println("ERROR: cannot read sections of " + elfPath + ": " + e.getMessage());
		}
		ranges.sort(Comparator.comparingLong(r -> r[0]));
		return ranges;
	}

	public static boolean hasSectionAt(long addr, List<long[]> ranges) {
		for (long[] r : ranges) {
			if (addr >= r[0] && addr < r[1]) {
				return true;
			}
		}
		return false;
	}

	/** A read that starts outside every section but reaches into one starts where that section does. */
	public static long clampStart(long addr, int size, List<long[]> ranges) {
		if (hasSectionAt(addr, ranges)) {
			return addr;
		}
		for (long[] r : ranges) {
			if (r[0] > addr && r[0] < addr + size) {
				return r[0];
			}
		}
		return addr;
	}

	/** The part of a read at start that lies in the section there and the sections joining it. */
	public static int clampSize(long start, int size, List<long[]> ranges) {
		long end = start;
		for (long[] r : ranges) {
			if (r[0] <= end && r[1] > end) {
				end = r[1];
			}
		}
		return (int) Math.min(size, end - start);
	}
}
