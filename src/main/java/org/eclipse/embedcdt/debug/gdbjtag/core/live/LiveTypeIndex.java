package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.utils.debug.DebugArrayType;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumField;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugPointerType;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.cdt.utils.debug.DebugUnknownType;

/**
 * An index of the global variables and named types of an ELF file's DWARF (versions 2 to 5 as gcc
 * writes them; ELF32 and ELF64, little-endian).
 *
 * <p>The types it hands out have typedefs, const and volatile resolved; the declared names are kept
 * as display names, written as gdb writes them. A bit-field's offset is that of its storage unit and
 * its bit offset counts from the unit's least significant bit. C++ bases are fields named
 * {@code @inherit:Base}, anonymous members fields named "".</p>
 */
public class LiveTypeIndex {

	private static final int TAG_ARRAY = 0x01, TAG_CLASS = 0x02, TAG_ENUM = 0x04, TAG_PARAMETER = 0x05,
			TAG_MEMBER = 0x0d, TAG_POINTER = 0x0f, TAG_REFERENCE = 0x10, TAG_STRUCT = 0x13, TAG_SUBROUTINE = 0x15,
			TAG_TYPEDEF = 0x16, TAG_UNION = 0x17, TAG_INHERITANCE = 0x1c, TAG_SUBRANGE = 0x21, TAG_BASE = 0x24,
			TAG_CONST = 0x26, TAG_ENUMERATOR = 0x28, TAG_VARIABLE = 0x34, TAG_VOLATILE = 0x35,
			TAG_RESTRICT = 0x37, TAG_RVALUE_REFERENCE = 0x42, TAG_ATOMIC = 0x47;
	private static final int AT_LOCATION = 0x02, AT_NAME = 0x03, AT_BYTE_SIZE = 0x0b, AT_BIT_OFFSET = 0x0c,
			AT_BIT_SIZE = 0x0d, AT_LANGUAGE = 0x13, AT_CONST_VALUE = 0x1c, AT_UPPER_BOUND = 0x2f, AT_COUNT = 0x37,
			AT_DATA_MEMBER_LOCATION = 0x38, AT_DECLARATION = 0x3c, AT_ENCODING = 0x3e, AT_EXTERNAL = 0x3f,
			AT_SPECIFICATION = 0x47, AT_TYPE = 0x49, AT_DATA_BIT_OFFSET = 0x6b, AT_ENUM_CLASS = 0x6d;
	private static final int ATE_BOOLEAN = 0x02, ATE_UNSIGNED = 0x07, ATE_UNSIGNED_CHAR = 0x08, ATE_UTF = 0x10;

	/** A debugging information entry; attribute values: Long (a reference: its .debug_info offset), String, byte[], Boolean. */
	private static final class Die {
		final int tag;
		final long offset;
		final Unit unit;
		final Die parent;
		final Map<Integer, Object> attrs = new HashMap<>();
		final List<Die> children = new ArrayList<>(0);

		Die(int tag, long offset, Unit unit, Die parent) {
			this.tag = tag;
			this.offset = offset;
			this.unit = unit;
			this.parent = parent;
		}

		String name() {
			Object v = attrs.get(AT_NAME);
			return v instanceof String ? (String) v : null;
		}

		long num(int at, long dflt) {
			Object v = attrs.get(at);
			return v instanceof Long ? (Long) v : dflt;
		}

		boolean flag(int at) {
			return Boolean.TRUE.equals(attrs.get(at));
		}

		Die ref(int at) {
			Object v = attrs.get(at);
			return v instanceof Long ? unit.dies.get(v) : null;
		}
	}

	private static final class Unit {
		int addrSize;
		boolean cpp;
		Map<Long, Die> dies;
	}

	private static final class Abbrev {
		int tag;
		boolean children;
		final List<int[]> specs = new ArrayList<>();
		final List<Long> implicitConsts = new ArrayList<>();
	}

	private static final class Variable {
		final Die type;
		final long address;

		Variable(Die type, long address) {
			this.type = type;
			this.address = address;
		}
	}

	private final String path;
	private final Map<Long, Die> dies = new HashMap<>();
	private final Map<String, Variable> variables = new TreeMap<>();
	/** Named types: base types, typedefs, structs, unions, classes and enums by name. */
	private final Map<String, Die> named = new HashMap<>();
	/** The first typedef naming each struct, union, class or enum. */
	private final Map<Long, String> typedefNames = new HashMap<>();
	private final Map<Long, DebugType> types = new HashMap<>();

	private LiveTypeIndex(String path) {
		this.path = path;
	}

	/** Reads the ELF file's DWARF. */
	public static LiveTypeIndex fromElf(String path) throws IOException {
		ElfFile elf = new ElfFile(path);
		ByteBuffer info = elf.section(".debug_info");
		ByteBuffer abbrev = elf.section(".debug_abbrev");
		if (info == null || abbrev == null) {
			throw new IOException("no DWARF debug information in " + path);
		}
		LiveTypeIndex index = new LiveTypeIndex(path);
		index.read(info, abbrev, elf.section(".debug_str"), elf.section(".debug_line_str"));
		index.collect();
		return index;
	}

	// ------------------------------------------------------------------
	// Reading .debug_info
	// ------------------------------------------------------------------

	private void read(ByteBuffer info, ByteBuffer abbrevSec, ByteBuffer str, ByteBuffer lineStr) throws IOException {
		Map<Integer, Map<Long, Abbrev>> abbrevTables = new HashMap<>();
		int pos = 0;
		while (pos < info.limit()) {
			info.position(pos);
			int end = info.getInt() + 4 + pos;
			int version = info.getShort() & 0xFFFF;
			if (version < 2 || version > 5) {
				throw new IOException("unsupported DWARF version " + version);
			}
			int unitType = 1;
			Unit unit = new Unit();
			unit.dies = dies;
			int abbrevOffset;
			if (version >= 5) {
				unitType = info.get();
				unit.addrSize = info.get();
				abbrevOffset = info.getInt();
			} else {
				abbrevOffset = info.getInt();
				unit.addrSize = info.get();
			}
			// compilation units (gcc writes no type or split units unless asked to)
			if (unitType == 1) {
				Map<Long, Abbrev> abbrevs = abbrevTables.get(abbrevOffset);
				if (abbrevs == null) {
					abbrevs = readAbbrevs(abbrevSec, abbrevOffset);
					abbrevTables.put(abbrevOffset, abbrevs);
				}
				readDies(info, end, pos, unit, abbrevs, str, lineStr);
			}
			pos = end;
		}
	}

	private static Map<Long, Abbrev> readAbbrevs(ByteBuffer b, int pos) {
		Map<Long, Abbrev> abbrevs = new HashMap<>();
		b.position(pos);
		long code;
		while ((code = uleb(b)) != 0) {
			Abbrev a = new Abbrev();
			a.tag = (int) uleb(b);
			a.children = b.get() != 0;
			for (;;) {
				int at = (int) uleb(b), form = (int) uleb(b);
				if (at == 0 && form == 0) {
					break;
				}
				a.specs.add(new int[] { at, form });
				a.implicitConsts.add(form == 0x21 ? sleb(b) : null);
			}
			abbrevs.put(code, a);
		}
		return abbrevs;
	}

	private static void readDies(ByteBuffer b, int end, int unitStart, Unit unit,
			Map<Long, Abbrev> abbrevs, ByteBuffer str, ByteBuffer lineStr) throws IOException {
		Die parent = null;
		while (b.position() < end) {
			long offset = b.position();
			long code = uleb(b);
			if (code == 0) {
				if (parent == null) {
					break;
				}
				parent = parent.parent;
				continue;
			}
			Abbrev a = abbrevs.get(code);
			if (a == null) {
				throw new IOException("bad abbreviation code " + code + " at .debug_info+0x" + Long.toHexString(offset));
			}
			Die d = new Die(a.tag, offset, unit, parent);
			for (int i = 0; i < a.specs.size(); i++) {
				int[] spec = a.specs.get(i);
				Object v = spec[1] == 0x21 ? a.implicitConsts.get(i)
						: value(b, spec[1], unitStart, unit.addrSize, str, lineStr);
				d.attrs.put(spec[0], v);
			}
			unit.dies.put(offset, d);
			if (parent != null) {
				parent.children.add(d);
			} else {
				Object lang = d.attrs.get(AT_LANGUAGE);
				unit.cpp = lang instanceof Long && ((Long) lang == 0x04 || (Long) lang == 0x19
						|| (Long) lang == 0x1a || (Long) lang == 0x21);
			}
			if (a.children) {
				parent = d;
			}
		}
	}

	/** The forms gcc writes for DWARF 2 to 5 (32-bit DWARF). */
	private static Object value(ByteBuffer b, int form, int unitStart, int addrSize, ByteBuffer str,
			ByteBuffer lineStr) throws IOException {
		switch (form) {
		case 0x01: // addr
			return address(b, addrSize);
		case 0x0b: // data1
			return b.get() & 0xFFL;
		case 0x05: // data2
			return b.getShort() & 0xFFFFL;
		case 0x06: // data4
		case 0x17: // sec_offset
			return b.getInt() & 0xFFFFFFFFL;
		case 0x07: // data8
			return b.getLong();
		case 0x13: // ref4
			return (b.getInt() & 0xFFFFFFFFL) + unitStart;
		case 0x0f: // udata
			return uleb(b);
		case 0x0d: // sdata
			return sleb(b);
		case 0x08: { // string
			int start = b.position();
			while (b.get() != 0) {
				// up to and past the NUL
			}
			return ElfFile.string(b, start);
		}
		case 0x0e: // strp
			return ElfFile.string(str, b.getInt());
		case 0x1f: // line_strp
			return ElfFile.string(lineStr, b.getInt());
		case 0x0c: // flag
			return b.get() != 0;
		case 0x19: // flag_present
			return Boolean.TRUE;
		case 0x0a: // block1
			return block(b, b.get() & 0xFF);
		case 0x18: // exprloc
			return block(b, (int) uleb(b));
		default:
			throw new IOException("unsupported DWARF form 0x" + Integer.toHexString(form));
		}
	}

	private static byte[] block(ByteBuffer b, int length) {
		byte[] v = new byte[length];
		b.get(v);
		return v;
	}

	private static long address(ByteBuffer b, int size) {
		long v = 0;
		for (int i = 0; i < size; i++) {
			v |= (b.get() & 0xFFL) << (8 * i);
		}
		return v;
	}

	private static long uleb(ByteBuffer b) {
		return leb128(b, false);
	}

	private static long sleb(ByteBuffer b) {
		return leb128(b, true);
	}

	private static long leb128(ByteBuffer b, boolean signed) {
		long v = 0;
		int shift = 0;
		byte x;
		do {
			x = b.get();
			v |= (long) (x & 0x7F) << shift;
			shift += 7;
		} while (x < 0);
		return signed && shift < 64 && (x & 0x40) != 0 ? v | -1L << shift : v;
	}

	// ------------------------------------------------------------------
	// Indexing
	// ------------------------------------------------------------------

	private void collect() {
		List<Die> units = new ArrayList<>();
		for (Die d : dies.values()) {
			if (d.parent == null) {
				units.add(d);
			}
		}
		units.sort((a, b) -> Long.compare(a.offset, b.offset));
		for (Die cu : units) {
			for (Die d : cu.children) {
				String name = d.name();
				switch (d.tag) {
				case TAG_TYPEDEF:
					Die target = d.ref(AT_TYPE);
					if (target != null && isComposite(target.tag)) {
						typedefNames.putIfAbsent(target.offset, name);
					}
					named.putIfAbsent(name, d);
					break;
				case TAG_STRUCT:
				case TAG_CLASS:
				case TAG_UNION:
				case TAG_ENUM:
				case TAG_BASE:
					Die known = name == null ? null : named.get(name);
					if (name != null && (known == null || known.flag(AT_DECLARATION) && !d.flag(AT_DECLARATION))) {
						named.put(name, d);
					}
					break;
				case TAG_VARIABLE:
					addVariable(d);
					break;
				default:
					break;
				}
			}
		}
		// typedef'd anonymous types go by the typedef's name, other anonymous ones by a made-up one
		for (Die d : dies.values()) {
			if (isComposite(d.tag) && d.name() == null) {
				named.putIfAbsent(compositeName(d), d);
			}
		}
		for (Die d : named.values()) {
			type(d);
		}
		for (Variable v : variables.values()) {
			type(v.type);
		}
	}

	private void addVariable(Die d) {
		Die spec = d.ref(AT_SPECIFICATION);
		String name = d.name() != null ? d.name() : spec != null ? spec.name() : null;
		if (name == null) {
			return;
		}
		if (spec != null && spec.parent != null && isComposite(spec.parent.tag)) {
			name = compositeName(spec.parent) + "::" + name;
		}
		Die type = d.attrs.containsKey(AT_TYPE) || spec == null ? d.ref(AT_TYPE) : spec.ref(AT_TYPE);
		long address = 0;
		Object loc = d.attrs.get(AT_LOCATION);
		// DW_OP_addr and the address: an optimized-out variable has another location or none
		if (loc instanceof byte[] && ((byte[]) loc).length == 1 + d.unit.addrSize && ((byte[]) loc)[0] == 0x03) {
			address = address(ByteBuffer.wrap((byte[]) loc, 1, d.unit.addrSize), d.unit.addrSize);
		}
		Variable old = variables.get(name);
		if (old == null || old.address == 0 && address != 0) {
			variables.put(name, new Variable(type, address));
		}
	}

	private static boolean isComposite(int tag) {
		return tag == TAG_STRUCT || tag == TAG_CLASS || tag == TAG_UNION || tag == TAG_ENUM;
	}

	private static String keyword(int tag) {
		return tag == TAG_UNION ? "union" : tag == TAG_ENUM ? "enum" : tag == TAG_CLASS ? "class" : "struct";
	}

	/** The name a struct, union, class or enum is indexed under. */
	private String compositeName(Die d) {
		if (d.name() != null) {
			return d.name();
		}
		String t = typedefNames.get(d.offset);
		return t != null ? t : "<anonymous " + keyword(d.tag) + " 0x" + Long.toHexString(d.offset) + ">";
	}

	/** The type under typedefs and qualifiers; null for void. */
	private static Die strip(Die d) {
		while (d != null && (d.tag == TAG_TYPEDEF || d.tag == TAG_CONST || d.tag == TAG_VOLATILE
				|| d.tag == TAG_RESTRICT || d.tag == TAG_ATOMIC)) {
			d = d.ref(AT_TYPE);
		}
		return d;
	}

	/** A struct declared here but defined elsewhere is its definition. */
	private Die definition(Die d) {
		if (d != null && d.flag(AT_DECLARATION) && d.name() != null && named.get(d.name()) != null
				&& named.get(d.name()).tag == d.tag) {
			return named.get(d.name());
		}
		return d;
	}

	private DebugType type(Die declared) {
		Die d = definition(strip(declared));
		if (d == null) {
			return new DebugUnknownType("void");
		}
		DebugType t = types.get(d.offset);
		if (t != null) {
			return t;
		}
		switch (d.tag) {
		case TAG_BASE: {
			long enc = d.num(AT_ENCODING, 0);
			t = new DebugBaseType(d.name(), (int) d.num(AT_BYTE_SIZE, 0), enc == ATE_BOOLEAN || enc == ATE_UNSIGNED
					|| enc == ATE_UNSIGNED_CHAR || enc == ATE_UTF);
			break;
		}
		case TAG_POINTER:
		case TAG_REFERENCE:
		case TAG_RVALUE_REFERENCE:
			t = new DebugPointerType(type(d.ref(AT_TYPE)), typeName(d, ""));
			break;
		case TAG_ARRAY: {
			t = type(d.ref(AT_TYPE));
			for (int i = d.children.size() - 1; i >= 0; i--) {
				Die sub = d.children.get(i);
				if (sub.tag == TAG_SUBRANGE) {
					t = new DebugArrayType(t, (int) count(sub));
				}
			}
			break;
		}
		case TAG_STRUCT:
		case TAG_CLASS:
		case TAG_UNION: {
			DebugStructType st = new DebugStructType(compositeName(d), (int) d.num(AT_BYTE_SIZE, 0),
					d.tag == TAG_UNION, typeName(d, ""));
			types.put(d.offset, st);
			addFields(st, d);
			return st;
		}
		case TAG_ENUM: {
			List<DebugEnumField> fields = new ArrayList<>();
			for (Die e : d.children) {
				if (e.tag == TAG_ENUMERATOR) {
					fields.add(new DebugEnumField(e.name(), (int) e.num(AT_CONST_VALUE, 0)));
				}
			}
			Die under = strip(d.ref(AT_TYPE));
			t = new DebugEnumType(compositeName(d), fields.toArray(new DebugEnumField[0]),
					under != null ? (int) under.num(AT_ENCODING, 0) : 0, (int) d.num(AT_BYTE_SIZE, 0),
					d.flag(AT_ENUM_CLASS), typeName(d, ""));
			break;
		}
		default:
			t = new DebugUnknownType(typeName(d, ""));
			break;
		}
		DebugType known = types.putIfAbsent(d.offset, t);
		return known != null ? known : t;
	}

	private void addFields(DebugStructType st, Die d) {
		for (Die m : d.children) {
			Die mt = m.ref(AT_TYPE);
			if (m.tag == TAG_INHERITANCE) {
				st.addField(new DebugField("@inherit:" + typeName(mt, ""), type(mt), (int) memberLocation(m), 0, 0,
						typeName(mt, "")));
			} else if (m.tag == TAG_MEMBER && !m.flag(AT_DECLARATION) && !m.flag(AT_EXTERNAL)) {
				long offset = memberLocation(m);
				int bits = (int) m.num(AT_BIT_SIZE, 0);
				int bitOffset = 0;
				if (bits > 0) {
					long unit = m.num(AT_BYTE_SIZE, size(mt));
					if (m.attrs.containsKey(AT_DATA_BIT_OFFSET)) {
						// DWARF 4/5: bits from the start of the struct
						long dataBitOffset = m.num(AT_DATA_BIT_OFFSET, 0);
						offset = dataBitOffset / (unit * 8) * unit;
						bitOffset = (int) (dataBitOffset % (unit * 8));
					} else {
						// DWARF 2/3: most significant bit first in the unit at the member location
						bitOffset = (int) (unit * 8 - m.num(AT_BIT_OFFSET, 0) - bits);
					}
				}
				String name = m.name() != null ? m.name() : "";
				st.addField(new DebugField(name, type(mt), (int) offset, bitOffset, bits, typeName(mt, "")));
			}
		}
	}

	/** A constant, or DW_OP_plus_uconst as DWARF 2 writes it; union members have none. */
	private static long memberLocation(Die m) {
		Object v = m.attrs.get(AT_DATA_MEMBER_LOCATION);
		if (v instanceof byte[] && ((byte[]) v).length > 1 && ((byte[]) v)[0] == 0x23) {
			return uleb(ByteBuffer.wrap((byte[]) v, 1, ((byte[]) v).length - 1));
		}
		return v instanceof Long ? (Long) v : 0;
	}

	/** Element count of an array dimension, 0 when unsized. */
	private static long count(Die subrange) {
		if (subrange.attrs.get(AT_COUNT) instanceof Long) {
			return subrange.num(AT_COUNT, 0);
		}
		return subrange.attrs.get(AT_UPPER_BOUND) instanceof Long ? subrange.num(AT_UPPER_BOUND, 0) + 1 : 0;
	}

	private long size(Die declared) {
		Die d = definition(strip(declared));
		if (d == null) {
			return 0;
		}
		if (d.tag == TAG_ARRAY) {
			long n = size(d.ref(AT_TYPE));
			for (Die sub : d.children) {
				n *= sub.tag == TAG_SUBRANGE ? count(sub) : 1;
			}
			return n;
		}
		boolean pointer = d.tag == TAG_POINTER || d.tag == TAG_REFERENCE || d.tag == TAG_RVALUE_REFERENCE;
		return d.num(AT_BYTE_SIZE, pointer ? d.unit.addrSize : 0);
	}

	/** The type's name as gdb writes it, with suffix (a declarator such as "*" or "[4]") placed in it. */
	private String typeName(Die d, String suffix) {
		String tail = suffix.isEmpty() ? "" : " " + suffix;
		if (d == null) {
			return "void" + tail;
		}
		switch (d.tag) {
		case TAG_POINTER:
		case TAG_REFERENCE:
		case TAG_RVALUE_REFERENCE:
			return pointerName(d, "", suffix);
		case TAG_CONST:
		case TAG_VOLATILE:
		case TAG_RESTRICT:
		case TAG_ATOMIC: {
			String q = d.tag == TAG_CONST ? "const" : d.tag == TAG_VOLATILE ? "volatile"
					: d.tag == TAG_RESTRICT ? "restrict" : "_Atomic";
			Die t = d.ref(AT_TYPE);
			if (t != null && t.tag == TAG_ARRAY) {
				// gcc qualifies the elements too, and gdb names the qualifier once
				return typeName(t, suffix);
			}
			if (t != null && (t.tag == TAG_POINTER || t.tag == TAG_REFERENCE || t.tag == TAG_RVALUE_REFERENCE)) {
				return pointerName(t, " " + q, suffix);
			}
			return q + " " + typeName(t, suffix);
		}
		case TAG_ARRAY: {
			StringBuilder dims = new StringBuilder(suffix);
			for (Die sub : d.children) {
				if (sub.tag == TAG_SUBRANGE) {
					long n = count(sub);
					dims.append('[').append(n > 0 ? String.valueOf(n) : "").append(']');
				}
			}
			return typeName(d.ref(AT_TYPE), dims.toString());
		}
		case TAG_SUBROUTINE: {
			List<String> params = new ArrayList<>();
			for (Die p : d.children) {
				if (p.tag == TAG_PARAMETER) {
					params.add(typeName(p.ref(AT_TYPE), ""));
				}
			}
			return typeName(d.ref(AT_TYPE), suffix + "(" + (params.isEmpty() ? "void" : String.join(", ", params)) + ")");
		}
		case TAG_STRUCT:
		case TAG_CLASS:
		case TAG_UNION:
		case TAG_ENUM: {
			String t = typedefNames.get(d.offset);
			if (t == null) {
				t = d.name() == null ? keyword(d.tag) + " {...}" : d.unit.cpp ? d.name() : keyword(d.tag) + " " + d.name();
			}
			return t + tail;
		}
		default:
			return (d.name() != null ? d.name() : "?") + tail;
		}
	}

	private String pointerName(Die p, String qualifier, String suffix) {
		String op = (p.tag == TAG_POINTER ? "*" : p.tag == TAG_REFERENCE ? "&" : "&&") + qualifier;
		String s = suffix.isEmpty() ? op : op + (qualifier.isEmpty() ? "" : " ") + suffix;
		Die t = p.ref(AT_TYPE);
		if (t != null && (t.tag == TAG_ARRAY || t.tag == TAG_SUBROUTINE)) {
			s = "(" + s + ")";
		}
		return typeName(t, s);
	}

	// ------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------

	/** The member's byte offset (of its storage unit for a bit-field). */
	public static int fieldOffset(DebugField field) {
		return field.getOffset();
	}

	/** The member's type, typedefs, const and volatile resolved. */
	public static DebugType fieldType(DebugField field) {
		return field.getDebugType();
	}

	/** Every global variable name, sorted. */
	public List<String> getAllVariableNames() {
		return new ArrayList<>(variables.keySet());
	}

	/** A global the DWARF knows without an address. */
	public boolean isOptimized(String name) {
		Variable v = variables.get(name);
		return v != null && v.address == 0;
	}

	public boolean isGlobalVariableName(String name) {
		return variables.containsKey(name);
	}

	public DebugType getVariableType(String name) {
		Variable v = variables.get(name);
		return v != null && v.type != null ? type(v.type) : null;
	}

	public DebugStructType getVariableStruct(String name) {
		DebugType t = getVariableType(name);
		return t instanceof DebugStructType ? (DebugStructType) t : null;
	}

	public DebugArrayType getVariableArray(String name) {
		DebugType t = getVariableType(name);
		return t instanceof DebugArrayType ? (DebugArrayType) t : null;
	}

	/** 0 when the variable is unknown or has no address. */
	public long getVariableAddress(String name) {
		Variable v = variables.get(name);
		return v != null ? v.address : 0;
	}

	/** Byte size of the variable's type, 0 when unknown. */
	public long getVariableSize(String name) {
		Variable v = variables.get(name);
		return v != null ? size(v.type) : 0;
	}

	/** The variable's declared type as gdb writes it, or null for an unknown name. */
	public String getVariableDisplayName(String name) {
		Variable v = variables.get(name);
		return v != null ? typeName(v.type, "") : null;
	}

	public DebugField findMember(String structName, String member) {
		DebugStructType st = getStructType(structName);
		if (st != null) {
			for (DebugField f : st.getDebugFields()) {
				if (f.getName().equals(member)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * A member, also one of an anonymous struct or union member or of a base class ("Base" finds
	 * the base itself); its offset counts from the start of st.
	 */
	public DebugField findMemberDeep(DebugStructType st, String member) {
		for (DebugField f : st.getDebugFields()) {
			if (f.getName().equals(member) || f.getName().equals("@inherit:" + member)) {
				return f;
			}
		}
		for (DebugField f : st.getDebugFields()) {
			if ((f.getName().isEmpty() || f.getName().startsWith("@inherit:")) && f.getDebugType() instanceof DebugStructType) {
				DebugField g = findMemberDeep((DebugStructType) f.getDebugType(), member);
				if (g != null) {
					return new DebugField(g.getName(), g.getDebugType(), f.getOffset() + g.getOffset(), g.getBitOffset(),
							g.getBits(), g.getTypeDisplayName());
				}
			}
		}
		return null;
	}

	/** A named type (typedefs resolved), or null. */
	public DebugType getType(String name) {
		Die d = named.get(name);
		return d != null ? type(d) : null;
	}

	public DebugStructType getStructType(String name) {
		DebugType t = getType(name);
		return t instanceof DebugStructType ? (DebugStructType) t : null;
	}

	public DebugEnumType getEnumType(String name) {
		DebugType t = getType(name);
		return t instanceof DebugEnumType ? (DebugEnumType) t : null;
	}

	public int getStructCount() {
		int n = 0;
		for (DebugType t : types.values()) {
			n += t instanceof DebugStructType ? 1 : 0;
		}
		return n;
	}

	/** The number of type names. */
	public int getTypeCount() {
		return named.size();
	}

	/** "struct", "class", "union", "enum" or "base" for a type name (typedefs resolved), else "". */
	public String getTypeKind(String name) {
		Die d = definition(strip(named.get(name)));
		if (d == null) {
			return "";
		}
		return isComposite(d.tag) ? keyword(d.tag) : d.tag == TAG_BASE ? "base" : "";
	}

	/** The name the index shows for a type name: a naming typedef's for a struct, union or enum. */
	public String getPreferredName(String name) {
		Die d = named.get(name);
		if (d != null && isComposite(d.tag) && typedefNames.containsKey(d.offset)) {
			return typedefNames.get(d.offset);
		}
		return name;
	}

	/** Byte size of a named type, 0 when unknown. */
	public int getTypeSize(String name) {
		return (int) size(named.get(name));
	}

	@Override
	public String toString() {
		return "LiveTypeIndex[" + path + ": " + variables.size() + " variables, " + getStructCount() + " structs, "
				+ getTypeCount() + " types]";
	}
}
