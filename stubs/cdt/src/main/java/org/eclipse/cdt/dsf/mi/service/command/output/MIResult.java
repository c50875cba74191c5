// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIResult (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A "variable=value" pair of gdb's MI output. */
public class MIResult {
	private final String fVariable;
	private final MIValue fValue;

	public MIResult(String variable, MIValue value) {
		fVariable = variable;
		fValue = value;
	}

	public String getVariable() {
		return fVariable;
	}

	public MIValue getMIValue() {
		return fValue;
	}
}
