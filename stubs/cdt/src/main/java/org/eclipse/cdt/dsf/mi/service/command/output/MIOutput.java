// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIOutput (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A command's reply: the out-of-band records that came before it and its result record. */
public class MIOutput {
	private final MIResultRecord fResultRecord;
	private final MIOOBRecord[] fOOBRecords;

	public MIOutput(MIResultRecord resultRecord, MIOOBRecord[] oobRecords) {
		fResultRecord = resultRecord;
		fOOBRecords = oobRecords;
	}

	/** Null when the output holds no result record. */
	public MIResultRecord getMIResultRecord() {
		return fResultRecord;
	}

	public MIOOBRecord[] getMIOOBRecords() {
		return fOOBRecords;
	}
}
