// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A stream record: console ("~"), target ("@") or log ("&") text. */
public class MIStreamRecord extends MIOOBRecord {
	private final String fString;

	public MIStreamRecord(String string) {
		fString = string;
	}

	public String getString() {
		return fString;
	}
}
