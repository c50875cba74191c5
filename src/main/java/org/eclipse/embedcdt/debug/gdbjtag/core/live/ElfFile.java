/*
 * Maps an ELF file read-only and indexes its section headers, so callers can look a section up by
 * name and get its bytes as a little-endian buffer that shares the mapping.
 */
package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The section headers and contents of a little-endian ELF32 or ELF64 file.
 */
final class ElfFile {

	/**
	 * The sh_flags bit of sections that occupy memory while the program runs.
	 */
	static final long SHF_ALLOC = 0x2;

	static final class Section {
		String name;
		long flags;
		long addr;
		long offset;
		long size;
	}

	final List<Section> sections = new ArrayList<>();
	private final ByteBuffer buf;

	ElfFile(String path) throws IOException {
		Path p = Path.of(path);
		if (!Files.isRegularFile(p)) {
			throw new FileNotFoundException("no such file: " + path);
		}
		try (FileChannel ch = FileChannel.open(p)) {
			// The mapping stays valid after the channel closes.
			buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).order(ByteOrder.LITTLE_ENDIAN);
		}
		// 52 is the size of an ELF32 header.
		if (buf.limit() < 52 || buf.getInt(0) != 0x464C457F) {
			throw new IOException("not an ELF file: " + path);
		}
		if (buf.get(5) != 1) {
			throw new IOException("not a little-endian ELF file: " + path);
		}
		boolean is64 = buf.get(4) == 2;
		// 32-bit fields are masked so they read as unsigned; the header fields sit at the standard
		// ELF32 or ELF64 offsets.
		long shoff = is64 ? buf.getLong(0x28) : buf.getInt(0x20) & 0xFFFFFFFFL;
		int shentsize = buf.getShort(is64 ? 0x3A : 0x2E) & 0xFFFF;
		int shnum = buf.getShort(is64 ? 0x3C : 0x30) & 0xFFFF;
		int shstrndx = buf.getShort(is64 ? 0x3E : 0x32) & 0xFFFF;
		int[] names = new int[shnum];
		for (int i = 0; i < shnum; i++) {
			// Header i starts at shoff + i × shentsize; for shoff 0x1000 and shentsize 40, header
			// 3 is at 0x1078.
			int h = (int) (shoff + (long) i * shentsize);
			Section s = new Section();
			names[i] = buf.getInt(h);
			s.flags = is64 ? buf.getLong(h + 8) : buf.getInt(h + 8) & 0xFFFFFFFFL;
			s.addr = is64 ? buf.getLong(h + 16) : buf.getInt(h + 12) & 0xFFFFFFFFL;
			s.offset = is64 ? buf.getLong(h + 24) : buf.getInt(h + 16) & 0xFFFFFFFFL;
			s.size = is64 ? buf.getLong(h + 32) : buf.getInt(h + 20) & 0xFFFFFFFFL;
			sections.add(s);
		}
		// Names are offsets into the section-name string table; with an out-of-range index they
		// stay null and section() finds nothing.
		if (shstrndx < shnum) {
			for (int i = 0; i < shnum; i++) {
				sections.get(i).name = string(buf, (int) (sections.get(shstrndx).offset + names[i]));
			}
		}
	}

	/** The named section's contents, or null when the file has no such section. */
	ByteBuffer section(String name) {
		for (Section s : sections) {
			if (name.equals(s.name)) {
				// A slice is big-endian by default, hence the reorder.
				return buf.slice((int) s.offset, (int) s.size).order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		return null;
	}

	/** The NUL-terminated UTF-8 string at pos. */
	static String string(ByteBuffer b, int pos) {
		int end = pos;
		while (b.get(end) != 0) {
			end++;
		}
		byte[] s = new byte[end - pos];
		b.get(pos, s);
		return new String(s, java.nio.charset.StandardCharsets.UTF_8);
	}
}
