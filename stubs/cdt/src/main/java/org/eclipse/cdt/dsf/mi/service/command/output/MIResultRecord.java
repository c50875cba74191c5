// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The result record ("^done,...", "^error,msg=...") that ends a command's reply. */
public class MIResultRecord {
	private final String fResultClass;
	private final MIResult[] fResults;

	public MIResultRecord(String resultClass, MIResult[] results) {
		fResultClass = resultClass;
		fResults = results;
	}

	/** done, running, connected, error or exit. */
	public String getResultClass() {
		return fResultClass;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}
}
