package com.gs.live.debug;

import com.gs.live.view.expression.ExpressionNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData;
import org.eclipse.cdt.dsf.gdb.GDBTypeParser;
import org.eclipse.cdt.utils.debug.DebugArrayType;
import org.eclipse.cdt.utils.debug.DebugBaseType;
import org.eclipse.cdt.utils.debug.DebugEnumField;
import org.eclipse.cdt.utils.debug.DebugEnumType;
import org.eclipse.cdt.utils.debug.DebugField;
import org.eclipse.cdt.utils.debug.DebugPointerType;
import org.eclipse.cdt.utils.debug.DebugStructType;
import org.eclipse.cdt.utils.debug.DebugType;
import org.eclipse.cdt.utils.debug.DebugUnknownType;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;

/**
 * Handles variable completion and member-path resolution
 * (struct / array / pointer) against a {@link LiveTypeIndex}.
 *
 * <p>Expression model: variable-name + [.member] + [index], including
 * chains like {@code gCarControl.fSet[0].FuelTemperature}. {@code *} and
 * {@code &} are not modeled and resolve to no answer.</p>
 *
 * <p>{@link #buildVariableNode} returns a fully populated
 * {@link ExpressionNode} with its full descendant subtree eagerly
 * materialized.</p>
 */
public class LiveDwarfVariableProvider {

	/** Shared GDB type-name parser. */
	private static final GDBTypeParser gdbTypeParser = new GDBTypeParser();

	private final LiveTypeIndex fTypeIndex;

	public LiveDwarfVariableProvider(LiveTypeIndex typeIndex) {
		this.fTypeIndex = typeIndex;
	}

	public LiveTypeIndex getTypeIndex() {
		return fTypeIndex;
	}

	/**
	 * Match variable names that contain {@code partial}
	 * (case-insensitive), skipping optimized-out variables.
	 */
	public List<String> matchVariables(String partial) {
		List<String> result = new ArrayList<>();
		// An empty partial returns no names, not every name.
		if (partial == null || partial.isEmpty()) {
			return result;
		}
		String lowerPartial = partial.toLowerCase();
		for (String name : fTypeIndex.getAllVariableNames()) {
			if (name.toLowerCase().contains(lowerPartial)) {
				// The optimized check runs only for names that already matched.
				if (fTypeIndex.isOptimized(name)) {
					continue;
				}
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Whether {@code expression} names a live-index global with known type
	 * information and its complete member/index path resolves.
	 * {@code *} / {@code &} operators make the answer false.
	 */
	public boolean isGlobalVariable(String expression) {
		// The operator check comes before parsing. parseParts would keep "*" and "&" inside
		// segment names, which would then just fail to match.
		if (expression == null || expression.isEmpty()) {
			return false;
		}
		if (expression.contains("*") || expression.contains("&")) {
			return false;
		}
		String[] parts = parseParts(expression);
		if (parts.length == 0) {
			return false;
		}
		String root = parts[0];
		if (!fTypeIndex.isGlobalVariableName(root)) {
			return false;
		}
		DebugType rootType = fTypeIndex.getVariableType(root);
		DebugStructType rootStruct = fTypeIndex.getVariableStruct(root);
		DebugArrayType rootArray = fTypeIndex.getVariableArray(root);
		if (rootType == null && rootStruct == null && rootArray == null) {
			return false;
		}
		// A bare name needs only some type information and no path resolution.
		if (parts.length == 1) {
			return true;
		}

		String[] memberPath = Arrays.copyOfRange(parts, 1, parts.length);
		return resolvePath(root, memberPath) != null;
	}

	/**
	 * Resolve {@code rootVar} followed by a chain of struct member names
	 * and return the leaf field's struct type, or {@code null} if anything
	 * doesn't check out. {@code rootVar[.member]+} — every step must be a
	 * struct field.
	 */
	public DebugStructType resolveMemberPath(String expression) {
		String[] parts = parseParts(expression);
		if (parts.length == 0) {
			return null;
		}
		// A bare root returns its struct only. An array or scalar root gives null.
		if (parts.length == 1) {
			return fTypeIndex.getVariableStruct(parts[0]);
		}
		String[] memberPath = new String[parts.length - 1];
		System.arraycopy(parts, 1, memberPath, 0, memberPath.length);
		return resolveMemberPath(parts[0], memberPath);
	}

	/**
	 * Resolve {@code rootVar.m1.m2...} where each {@code mN} is a struct
	 * field name, returning the leaf field's struct type. Returns
	 * {@code null} if any step misses or if a leaf is not a struct.
	 */
	public DebugStructType resolveMemberPath(String rootVar, String... memberPath) {
		DebugStructType structType = fTypeIndex.getVariableStruct(rootVar);
		// An empty path returns the root struct itself, which may be null.
		if (structType == null || memberPath.length == 0) {
			return structType;
		}
		for (String memberName : memberPath) {
			DebugField field = fTypeIndex.findMember(structType.getName(), memberName);
			if (field == null) {
				return null;
			}
			DebugType ft = LiveTypeIndex.fieldType(field);
			// Every step, including the last, must be a struct. An array field or scalar anywhere
			// ends in null, and indices are never supported here.
			if (!(ft instanceof DebugStructType)) {
				return null;
			}
			structType = (DebugStructType) ft;
		}
		return structType;
	}

	/**
	 * Resolve {@code rootVar[.member | [idx]]+} and return the leaf type.
	 */
	public DebugType resolveLeafType(String rootVar, String... memberPath) {
		PathResolution r = resolvePath(rootVar, memberPath);
		return r != null ? r.leafType : null;
	}

	/**
	 * Build a fully-expanded {@link ExpressionNode} for the given
	 * variable expression.
	 */
	public ExpressionNode buildVariableNode(String expression) {
		// The null check is needed because parseParts cannot take null.
		if (expression == null || expression.isEmpty()) {
			return null;
		}
		String[] parts = parseParts(expression);
		if (parts.length == 0) {
			return null;
		}
		String rootVar = parts[0];

		boolean rootOptimized = fTypeIndex.isOptimized(rootVar);
		long addr = fTypeIndex.getVariableAddress(rootVar);
		DebugStructType st = fTypeIndex.getVariableStruct(rootVar);
		DebugArrayType at = fTypeIndex.getVariableArray(rootVar);

		if (st == null && at == null && fTypeIndex.getVariableType(rootVar) == null) {
			return null;
		}

		ExpressionNode node;
		if (parts.length == 1) {
			if (st != null) {
				node = buildStructNode(rootVar, rootVar, st, addr, true);
			} else if (at != null) {
				node = buildArrayNode(rootVar, rootVar, at, addr, true);
			} else {

				DebugType vt = fTypeIndex.getVariableType(rootVar);
				if (vt == null) {
					return null;
				}
				node = buildFieldNode(rootVar, rootVar, vt, addr, true);
			}
			// The variable's display name replaces the type name built from DWARF.
			String vdn = fTypeIndex.getVariableDisplayName(rootVar);
			if (vdn != null) {
				node.type = vdn;
			}
		} else {
			String[] memberPath = Arrays.copyOfRange(parts, 1, parts.length);
			PathResolution r = resolvePath(rootVar, memberPath);
			if (r == null) {
				return null;
			}
			// The root address plus the byte offset from resolvePath gives the leaf's absolute
			// address.
			node = buildFieldNode(r.leafName, r.leafExpr, r.leafType, addr + r.leafAddr, true);
			// Bit position is copied only for non-struct leaves reached through a member. An index
			// step leaves leafField null.
			if (r.leafField != null && !(r.leafType instanceof DebugStructType)) {
				node.bitOffset = r.leafField.getBitOffset();
				node.bitSize = r.leafField.getBits();
			}
			if (r.leafField != null && r.leafField.getTypeDisplayName() != null) {
				node.type = r.leafField.getTypeDisplayName();
			}
		}

		// A pointer root, or an array whose innermost element is a pointer, is flagged because its
		// pointee is not walked here.
		boolean structPtr = false;
		DebugType rvt = fTypeIndex.getVariableType(rootVar);
		if (rvt instanceof DebugPointerType) {
			structPtr = true;
		} else if (rvt instanceof DebugArrayType) {
			DebugType elem = ((DebugArrayType) rvt).getComponentType();
			while (elem instanceof DebugArrayType) {
				elem = ((DebugArrayType) elem).getComponentType();
			}
			if (elem instanceof DebugPointerType) {
				structPtr = true;
			}
		}
		// The check runs on the root's declared type, not on the resolved leaf.
		boolean unresolvedType = containsUnresolvedType(rvt, new HashSet<DebugType>());
		// The node is already fully built; these conditions only set the flag and never drop the
		// node.
		if (rootOptimized || (st != null && hasInheritField(st)) || structPtr || unresolvedType) {
			node.isDwarfUnresolved = true;
		}
		return node;

	}

	/**
	 * The seen set stops revisiting, so recursive or shared struct types terminate. A type met a
	 * second time counts as resolved. Pointers are not followed.
	 */
	private static boolean containsUnresolvedType(DebugType type, Set<DebugType> seen) {
		if (type == null || !seen.add(type)) {
			return false;
		}
		if (type instanceof DebugUnknownType) {
			return true;
		}
		if (type instanceof DebugStructType) {
			for (DebugField field : ((DebugStructType) type).getDebugFields()) {
				if (containsUnresolvedType(field.getDebugType(), seen)) {
					return true;
				}
			}
			return false;
		}
		if (type instanceof DebugArrayType) {
			return containsUnresolvedType(((DebugArrayType) type).getComponentType(), seen);
		}
		return false;
	}

	private static void markOptimized(ExpressionNode node, boolean optimized) {
		if (node == null) {
			return;
		}
		node.isOptimized = optimized;
		for (ExpressionNode child : node.children) {
			markOptimized(child, optimized);
		}
	}

	// ------------------------------------------------------------------
	// Path parsing and resolution
	// ------------------------------------------------------------------

	/**
	 * Split {@code expression} into root identifier, member names, and
	 * numeric index strings. Arrow is normalized, square brackets are
	 * converted into dotted segments so the same machinery that resolves
	 * member chains can also resolve array indices.
	 *
	 * <p>For example:
	 * <pre>
	 *   parseParts("gCarControl.fSet.LDC_IL.p[5][3].z")
	 *     → {"gCarControl", "fSet", "LDC_IL", "p", "5", "3", "z"}
	 * </pre>
	 */
	private static String[] parseParts(String expression) {
		// Order matters. Outer parentheses and whitespace go first, then "->" becomes "." and "["
		// becomes "." so indices become dotted segments, and only then are "]" and any inner
		// parentheses blanked and removed. For example, "(a->b[2])" becomes "a.b.2". Callers must
		// pass a non-null string.
		String normalized = expression
				.replaceAll("\\s+", "")
				.replaceAll("^[\\(]+", "")
				.replaceAll("[\\)]+$", "")
				.replace("->", ".")
				.replace('[', '.')
				.replace(']', ' ')
				.replace('(', ' ')
				.replace(')', ' ')
				.replaceAll("\\s+", "");
		// Trailing empty segments are dropped by split, so "a." gives {"a"} and an input made only
		// of dots gives an empty array. An empty expression gives {""}.
		return normalized.split("\\.");
	}

	/**
	 * Symbolically describe the address as
	 * {@code 0xADDR <varname>} or {@code 0xADDR <varname+offset>}.
	 * Returns {@code null} for a zero address, a null expression or an
	 * empty root name.
	 */
	public String symbolicAddress(String expr, long addr) {
		if (addr == 0 || expr == null) {
			return null;
		}
		String[] parts = parseParts(expr);
		if (parts.length == 0 || parts[0].isEmpty()) {
			return null;
		}
		String root = parts[0];
		long rootAddr = fTypeIndex.getVariableAddress(root);
		long off = addr - rootAddr;
		// The offset is printed in decimal. For example, root at 0x20000100 and addr 0x20000108
		// gives "0x20000108 <root+8>".
		return "0x" + Long.toHexString(addr) + " <" + root
				+ (off != 0 ? "+" + off : "") + ">";
	}

	/**
	 * Result of {@link #lookupBitField}.
	 *
	 * <p>{@link #candidate} — the expression syntactically looks like
	 * {@code root.chain.field}.
	 *
	 * <p>{@link #resolved} — the chain resolved against the DWARF index;
	 * {@link #field} is the leaf {@link DebugField} of the parent struct,
	 * or {@code null} if the last segment was an array index.
	 */
	public static class BitFieldLookup {
		public boolean candidate = false;
		public boolean resolved = false;
		public DebugField field = null;
	}

	/**
	 * Classify {@code expression} and resolve its final segment as a
	 * struct member, if applicable.
	 *
	 * @param expression full expression text, e.g. {@code "myVar.rpm.Status"}
	 * @return a {@link BitFieldLookup} with {@code candidate=true} iff
	 *         there are at least two segments, the tail is a pure
	 *         identifier and the root contains no {@code *}, {@code (}
	 *         or {@code [}; {@code resolved=true} iff the root variable
	 *         has a type and every segment resolved either as a struct
	 *         member or as a numeric array index.
	 */
	public BitFieldLookup lookupBitField(String expression) {
		BitFieldLookup result = new BitFieldLookup();
		if (expression == null) {
			return result;
		}

		String[] parts = parseParts(expression);
		if (parts.length < 2) {
			return result;
		}

		String last = parts[parts.length - 1];

		int lastSep = last.lastIndexOf("::");
		if (lastSep >= 0) {
			last = last.substring(lastSep + 2);
		}
		// The tail, after any "::" qualifier, must be a plain identifier. A numeric index or an
		// operator tail is not a candidate.
		if (!last.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
			return result;
		}

		String root = parts[0];
		int rootSep = root.lastIndexOf("::");
		if (rootSep >= 0) {
			root = root.substring(rootSep + 2);
		}
		if (root.contains("*") || root.contains("(") || root.contains("[")) {
			return result;
		}

		result.candidate = true;

		DebugType current = fTypeIndex.getVariableType(root);
		if (current == null) {
			return result;
		}
		DebugField lastField = null;
		for (int i = 1; i < parts.length; i++) {
			String seg = parts[i];

			// Unlike resolvePath, each step dereferences pointers before looking up the next
			// segment.
			while (current instanceof DebugPointerType) {
				current = ((DebugPointerType) current).getComponentType();
			}

			if (current instanceof DebugStructType) {
				// The deep lookup may find members that findMember would miss. resolvePath uses
				// findMember, so the two can disagree.
				DebugField f = fTypeIndex.findMemberDeep((DebugStructType) current, seg);
				if (f == null) {
					return result;
				}
				lastField = f;
				current = LiveTypeIndex.fieldType(f);
			} else if (current instanceof DebugArrayType) {
				// The index must be all digits but is not range-checked here.
				if (!seg.matches("\\d+")) {
					return result;
				}
				current = ((DebugArrayType) current).getComponentType();
				// An index as the last step leaves field null while resolved is still true.
				lastField = null;
			} else {
				return result;
			}
		}
		result.resolved = true;
		result.field = lastField;
		return result;
	}

	/** Internal: the outcome of resolving {@code rootVar.m1[i].m2...}. */
	private static final class PathResolution {
		final DebugType leafType;
		/** The {@link DebugField} of the last step if it was a struct member, or null. */
		final DebugField leafField;
		/** Fully parenthesized expression for the leaf. */
		final String leafExpr;
		/** Display name of the leaf. */
		final String leafName;
		/** Byte offset of the leaf relative to the root variable's address. */
		final long leafAddr;

		PathResolution(DebugType t, DebugField f, String expr, String name, long addr) {
			this.leafType = t;
			this.leafField = f;
			this.leafExpr = expr;
			this.leafName = name;
			this.leafAddr = addr;
		}
	}

	/**
	 * Only a struct or array root can carry a path. A scalar root with any segment resolves to
	 * null. Offsets add up field offsets and idx * element size. For example, field at 8 plus
	 * element [3] of 4 bytes gives leafAddr 20.
	 */
	private PathResolution resolvePath(String rootVar, String[] path) {
		DebugType cur = fTypeIndex.getVariableStruct(rootVar);
		if (cur == null) {
			cur = fTypeIndex.getVariableArray(rootVar);
		}
		if (cur == null) {
			return null;
		}
		long off = 0;
		String expr = rootVar;
		String name = rootVar;
		DebugField lastField = null;
		for (String seg : path) {
			if (cur instanceof DebugStructType) {
				DebugField f = fTypeIndex.findMember(((DebugStructType) cur).getName(), seg);
				if (f == null) {
					return null;
				}
				off += LiveTypeIndex.fieldOffset(f);
				expr = "(" + expr + ")." + seg;
				name = seg;
				lastField = f;
				cur = LiveTypeIndex.fieldType(f);
			} else if (cur instanceof DebugArrayType) {
				DebugArrayType at = (DebugArrayType) cur;
				// A non-numeric segment becomes Integer.MIN_VALUE and fails the idx < 0 check
				// below, so a member name used on an array resolves to null.
				int idx = safeParseIndex(seg);
				int arrSize = at.getSize();

				// Unsized array: derive the element count from the variable size.
				if (arrSize <= 0) {
					// The bytes of the root variable from this array's offset on. For example, a
					// 40-byte variable with 4-byte elements gives 10 elements at offset 0.
					long vs = fTypeIndex.getVariableSize(rootVar);
					int compSize = sizeof(at.getComponentType());
					if (vs > 0 && compSize > 0) {
						arrSize = (int) ((vs - off) / compSize);
					}
				}
				if (idx < 0 || idx >= arrSize) {
					return null;
				}
				DebugType comp = at.getComponentType();
				off += (long) idx * sizeof(comp);
				expr = "(" + expr + ")[" + idx + "]";
				name = name + "[" + idx + "]";
				lastField = null;
				cur = comp;
			} else {
				return null;
			}
		}
		return new PathResolution(cur, lastField, expr, name, off);
	}

	private static int safeParseIndex(String seg) {
		try {
			return Integer.parseInt(seg);
		} catch (NumberFormatException e) {
			// The sentinel is negative so that every bounds check rejects it.
			return Integer.MIN_VALUE;
		}
	}

	// ------------------------------------------------------------------
	// Eager tree materialization
	// ------------------------------------------------------------------

	private ExpressionNode buildStructNode(String name, String expr,
			DebugStructType st, long baseAddr, boolean isGlobal) {
		ExpressionNode node = new ExpressionNode();
		node.name = name;
		node.fullExpression = expr;
		// Surface the user-facing type name (e.g. "LimpModeSwitchCmd_T")
		// rather than the synthetic struct tag (e.g. "_LimpModeSwitchCmd").
		String stDn = st.getDisplayName();
		node.type = stDn != null ? stDn : st.getName();
		node.address = addrHex(baseAddr);
		node.size = String.valueOf(st.getSize());
		node.childNum = st.getDebugFields().length;
		node.isParsed = true;
		node.isValid = true;

		node.isGlobal = isGlobal;
		node.isElfParsed = true;
		// Derive struct-node basicType from the parsed type's category;
		// a struct without fields is classified as basic.
		node.fGdbType = gdbTypeParser.parse(node.type);
		// A struct with no fields is classified as basic rather than composite.
		node.fBasicType = classify(node.fGdbType, st.getDebugFields().length > 0);
		// Summary value for composite parents.
		node.value = "{...}";


		for (DebugField f : st.getDebugFields()) {
			String childName = fieldDisplayName(f);
			String childExpr = "(" + expr + ")." + childName;
			long childAddr = baseAddr + LiveTypeIndex.fieldOffset(f);
			DebugType ft = LiveTypeIndex.fieldType(f);
			ExpressionNode child = buildFieldNode(childName, childExpr, ft, childAddr, node.isGlobal);

			// The field's own display name overrides the type name that buildFieldNode derived.
			if (f.getTypeDisplayName() != null) {
				child.type = f.getTypeDisplayName();
			}
			// Bit offset and size are copied for every child, including struct and array children.
			child.bitOffset = f.getBitOffset();
			child.bitSize = f.getBits();
			node.addChild(child);
		}
		return node;
	}

	private ExpressionNode buildArrayNode(String name, String expr,
			DebugArrayType at, long baseAddr, boolean isGlobal) {
		ExpressionNode node = new ExpressionNode();
		DebugType elemType = at.getComponentType();
		int elemCount = at.getSize();
		int elemSize = sizeof(elemType);
		// An unsized array takes its count from the size of the variable looked up by this node's
		// name. For example, 64 bytes / 4 = 16. With an element size of 0 the count stays at or
		// below 0 and no children are built.
		if (elemCount <= 0 && elemSize > 0) {
			long varSize = fTypeIndex.getVariableSize(name);
			if (varSize > 0) {
				elemCount = (int) (varSize / elemSize);
			}
		}
		node.name = name;
		node.fullExpression = expr;

		node.type = arrayTypeName(at);
		node.address = addrHex(baseAddr);
		// The product uses int arithmetic, and the result is 0 or negative for an unsized array
		// with no usable variable size.
		node.size = String.valueOf(elemSize * elemCount);
		node.childNum = elemCount;
		node.isParsed = true;
		node.isValid = true;

		node.isGlobal = isGlobal;
		node.isElfParsed = true;
		// Value is a symbolic address summary (`0xADDR <NAME+OFF>`).
		node.fBasicType = IExpressionDMData.BasicType.array;
		// This uses lowercase hex without padding, unlike node.address.
		String arrSymAddr = symbolicAddress(expr, baseAddr);
		if (arrSymAddr != null) {
			node.value = arrSymAddr;
		}


		// Each element is materialized with its full subtree, so node count grows with the element
		// count times the element subtree size.
		for (int i = 0; i < elemCount; i++) {
			String elemName = name + "[" + i + "]";
			String elemExpr = "(" + expr + ")[" + i + "]";
			long elemAddr = baseAddr + (long) i * elemSize;
			ExpressionNode child = buildFieldNode(elemName, elemExpr, elemType, elemAddr, node.isGlobal);
			node.addChild(child);
		}
		return node;
	}

	private ExpressionNode buildFieldNode(String name, String expr,
			DebugType type, long addr, boolean isGlobal) {
		if (type instanceof DebugStructType) {
			return buildStructNode(name, expr, (DebugStructType) type, addr, isGlobal);
		}
		if (type instanceof DebugArrayType) {
			return buildArrayNode(name, expr, (DebugArrayType) type, addr, isGlobal);
		}
		ExpressionNode node = new ExpressionNode();
		node.name = name;
		node.fullExpression = expr;
		node.type = typeNameOf(type);
		node.address = addrHex(addr);
		node.size = String.valueOf(sizeof(type));
		node.childNum = 0;
		node.isParsed = true;
		node.isValid = true;
		node.isGlobal = isGlobal;
		node.isElfParsed = true;
		// Derive basicType from node.type via the shared gdb parser.
		node.fGdbType = gdbTypeParser.parse(node.type);
		node.fBasicType = classify(node.fGdbType, /* hasChildren */ false);
		// Encoding: 1 = signed, 2 = unsigned, 3 = floating point.
		if (type instanceof DebugBaseType) {
			String tn = ((DebugBaseType) type).getTypeName().toLowerCase();
			// Floating point is detected by type name before signedness, so a float type never
			// gets encoding 1 or 2.
			if (tn.contains("float") || tn.contains("double")) {
				node.dwarfEncoding = 3;
			} else {
				node.dwarfEncoding = ((DebugBaseType) type).isUnSigned()
						? 2
						: 1;
			}
		} else if (type instanceof DebugEnumType) {
			int enc = ((DebugEnumType) type).getEncoding();
			// DWARF DW_ATE_signed (5) / DW_ATE_signed_char (6)
			if (enc == 5
					|| enc == 6) {
				node.dwarfEncoding = 1;
			// DWARF DW_ATE_unsigned (7) / DW_ATE_unsigned_char (8)
			} else if (enc == 7
					|| enc == 8) {
				node.dwarfEncoding = 2;
			} else {
				// No usable encoding: unsigned unless any enumerator is negative.
				boolean allNonNegative = true;
				for (DebugEnumField f : ((DebugEnumType) type).getDebugEnumFields()) {
					if (f.getValue() < 0) { allNonNegative = false; break; }
				}
				node.dwarfEncoding = allNonNegative
						? 2
						: 1;
			}
		} else if (type instanceof DebugPointerType) {
			// Pointers are treated as unsigned. Other non-base, non-enum types leave dwarfEncoding
			// as the node had it.
			node.dwarfEncoding = 2;
		}
		return node;
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	/**
	 * Choose the field's DWARF member name as the display string. C++
	 * inheritance fields are named {@code @inherit:BASENAME} in the DWARF
	 * index; the user-facing display form is just {@code BASENAME}.
	 */
	private String fieldDisplayName(DebugField f) {
		String raw = f.getName();
		if (raw != null && raw.startsWith("@inherit:")) {
			return raw.substring("@inherit:".length());
		}
		// A null name becomes "", which makes the child expression "(x)." in buildStructNode.
		return raw != null ? raw : "";
	}

	private static boolean hasInheritField(DebugStructType st) {
		if (st == null) {
			return false;
		}
		for (DebugField f : st.getDebugFields()) {
			String n = f.getName();
			if (n != null && n.startsWith("@inherit:")) {
				return true;
			}
		}
		return false;
	}

	private static String typeNameOf(DebugType t) {
		if (t == null) {
			return "?";
		}
		String dn = t.getDisplayName();

		// Prefer the display name; otherwise fall back to a name built
		// from the type itself.
		if (t instanceof DebugStructType) {
			return dn != null ? dn : ((DebugStructType) t).getName();
		}
		if (t instanceof DebugPointerType) {
			if (dn != null) {
				return dn;
			}
			// Pointer names are built recursively, so an unnamed int** becomes "int * *".
			return typeNameOf(((DebugPointerType) t).getComponentType()) + " *";
		}
		if (t instanceof DebugArrayType) {
			return dn != null ? dn : arrayTypeName((DebugArrayType) t);
		}
		if (t instanceof DebugEnumType) {
			return dn != null ? dn : ((DebugEnumType) t).getName();
		}

		// Other types fall back to toString, whose form depends on the library type.
		return dn != null ? dn : t.toString();
	}

	/**
	 * Build {@code baseTypeName[d0][d1][d2]...} for a possibly nested
	 * {@link DebugArrayType}. Sizes are rendered as stored in the type.
	 */
	public static String arrayTypeName(DebugArrayType at) {
		List<Integer> dims = new ArrayList<Integer>();
		DebugType t = at;
		// Dimensions are collected outermost first. For example, int[3][4] renders as "int[3][4]",
		// with sizes as stored, including 0 for unsized arrays.
		while (t instanceof DebugArrayType) {
			dims.add(((DebugArrayType) t).getSize());
			t = ((DebugArrayType) t).getComponentType();
		}
		StringBuilder sb = new StringBuilder(typeNameOf(t));
		for (int d : dims) {
			sb.append('[').append(d).append(']');
		}
		return sb.toString();
	}

	private static int sizeof(DebugType t) {
		if (t instanceof DebugStructType) {
			return ((DebugStructType) t).getSize();
		}
		if (t instanceof DebugBaseType) {
			return ((DebugBaseType) t).sizeof();
		}
		if (t instanceof DebugPointerType) {
			// Pointers are counted as 4 bytes in every size and offset computed here.
			return 4;
		}
		if (t instanceof DebugArrayType) {
			// An unsized array, or one with an element of unknown size, yields 0 or less.
			return sizeof(((DebugArrayType) t).getComponentType()) * ((DebugArrayType) t).getSize();
		}
		if (t instanceof DebugEnumType) {
			return ((DebugEnumType) t).getByteSize();
		}
		// Unknown types have size 0, so offsets past them do not advance.
		return 0;
	}

	/**
	 * Map a parsed {@link GDBTypeParser.GDBType} to an
	 * {@link IExpressionDMData.BasicType}. A generic type without
	 * children is classified as basic.
	 */
	private static IExpressionDMData.BasicType classify(GDBTypeParser.GDBType gt,
			boolean hasChildren) {
		if (gt == null) {
			return IExpressionDMData.BasicType.unknown;
		}
		// 0 = generic, 1 = pointer, 2 = reference, 3 = array, 4 = function
		switch (gt.getType()) {
		case GDBTypeParser.GENERIC:
			return hasChildren
					? IExpressionDMData.BasicType.composite
					: IExpressionDMData.BasicType.basic;
		case GDBTypeParser.POINTER:
			return IExpressionDMData.BasicType.pointer;
		// A reference is reported as a pointer.
		case GDBTypeParser.REFERENCE:
			return IExpressionDMData.BasicType.pointer;
		case GDBTypeParser.ARRAY:
			return IExpressionDMData.BasicType.array;
		case GDBTypeParser.FUNCTION:
			return IExpressionDMData.BasicType.function;
		default:
			return IExpressionDMData.BasicType.basic;
		}
	}

	private static String addrHex(long addr) {
		// The result has at least 8 uppercase hex digits, for example 0x2000 becomes "0x00002000".
		// Wider values are not truncated.
		return "0x" + String.format("%08X", addr);
	}
}
