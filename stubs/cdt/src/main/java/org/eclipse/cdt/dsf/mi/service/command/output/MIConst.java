// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIConst (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A C-string constant of gdb's MI output. */
public class MIConst extends MIValue {
	private final String fString;

	public MIConst(String string) {
		fString = string;
	}

	/** The constant with its C escapes resolved. */
	public String getString() {
		return fString;
	}

	@Override
	public String toString() {
		return fString;
	}
}
