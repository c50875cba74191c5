// Part of the stand-in for CDT DSF-GDB's MITuple and MIList (org.eclipse.cdt.dsf.mi.service.command.output).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The entries of a tuple or a list: named ones (results) and bare values. */
abstract class MIEntries extends MIValue {
	private final MIResult[] fResults;
	private final MIValue[] fValues;

	MIEntries(MIResult[] results, MIValue[] values) {
		fResults = results;
		fValues = values;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	public MIValue[] getMIValues() {
		return fValues;
	}
}
