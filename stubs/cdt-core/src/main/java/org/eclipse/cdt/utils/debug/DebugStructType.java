// Stand-in for the vendor's patched CDT core: org.eclipse.cdt.utils.debug.DebugStructType.
package org.eclipse.cdt.utils.debug;

import java.util.ArrayList;
import java.util.List;

/** A struct, class or union with its fields; C++ bases are fields named "@inherit:Base". */
public class DebugStructType extends DebugType {
	private final String name;
	private final int size;
	private final boolean union;
	private final List<DebugField> fields = new ArrayList<>();

	public DebugStructType(String name, int size, boolean union, String displayName) {
		super(displayName);
		this.name = name;
		this.size = size;
		this.union = union;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public boolean isUnion() {
		return union;
	}

	public void addField(DebugField field) {
		fields.add(field);
	}

	public DebugField[] getDebugFields() {
		return fields.toArray(new DebugField[0]);
	}

	@Override
	public String toString() {
		return name;
	}
}
