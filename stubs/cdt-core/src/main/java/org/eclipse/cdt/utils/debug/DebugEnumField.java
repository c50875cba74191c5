// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugEnumField.
package org.eclipse.cdt.utils.debug;

/** An enumerator. */
public class DebugEnumField {
	private final String name;
	private final int value;

	public DebugEnumField(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}
}
