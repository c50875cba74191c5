// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugUnknownType.
package org.eclipse.cdt.utils.debug;

/** A type the reader does not model (void, a function type, ...). */
public class DebugUnknownType extends DebugType {
	private final String name;

	public DebugUnknownType(String name) {
		super(null);
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
