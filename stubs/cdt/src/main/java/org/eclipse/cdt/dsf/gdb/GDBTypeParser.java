// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.gdb.GDBTypeParser (only the outermost kind of a type).
package org.eclipse.cdt.dsf.gdb;

/**
 * Reads the outermost kind of a type as gdb prints it: "int *" is a pointer, "int *[4]" an array
 * of pointers, "int (*)[4]" a pointer to an array, "void (int)" a function.
 */
public class GDBTypeParser {
	public static final int GENERIC = 0, POINTER = 1, REFERENCE = 2, ARRAY = 3, FUNCTION = 4;

	public static class GDBType {
		private final int fType;

		GDBType(int type) {
			fType = type;
		}

		public int getType() {
			return fType;
		}
	}

	/** Null for a null or blank type. */
	public GDBType parse(String type) {
		if (type == null || type.isBlank())
			return null;
		StringBuilder plain = new StringBuilder();
		int depth = 0;
		for (char c : type.toCharArray()) {
			if (c == '<')
				depth++;
			else if (c == '>')
				depth--;
			else if (depth == 0)
				plain.append(c);
		}
		return new GDBType(kind(plain.toString().trim()));
	}

	/** The kind of a declarator: a grouping "(*...)" or "(&...)" outside parameter lists holds the outermost one. */
	private static int kind(String decl) {
		int depth = 0;
		for (int i = 0; i < decl.length(); i++) {
			char c = decl.charAt(i);
			if (c == '(' && depth++ == 0) {
				String rest = decl.substring(i + 1).trim();
				if (rest.startsWith("*") || rest.startsWith("&"))
					return kind(rest.substring(0, closing(rest)).trim());
			} else if (c == ')') {
				depth--;
			}
		}
		if (decl.endsWith("]"))
			return ARRAY;
		if (decl.endsWith(")"))
			return FUNCTION;
		decl = decl.replaceAll("(\\s*\\b(const|volatile))+$", "").trim();
		return decl.endsWith("*") ? POINTER : decl.endsWith("&") ? REFERENCE : GENERIC;
	}

	/** Index in s of the ")" that closes a "(" just before s. */
	private static int closing(String s) {
		int depth = 1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i;
		}
		return s.length();
	}
}
