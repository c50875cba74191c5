// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

/** A command's reply, read by the info subclass of each command. */
public class MIInfo implements ICommandResult {
	private final MIOutput fOutput;

	public MIInfo(MIOutput output) {
		fOutput = output;
	}

	public MIOutput getMIOutput() {
		return fOutput;
	}

	/** True for any result record but ^error. */
	public boolean isDone() {
		MIResultRecord rr = fOutput == null ? null : fOutput.getMIResultRecord();
		return rr != null && !isError();
	}

	public boolean isError() {
		MIResultRecord rr = fOutput == null ? null : fOutput.getMIResultRecord();
		return rr != null && "error".equals(rr.getResultClass());
	}

	/** The msg of an ^error reply, else null. */
	public String getErrorMsg() {
		return isError() ? getString(fOutput.getMIResultRecord().getMIResults(), "msg") : null;
	}

	/** The string of the named constant among results, or null. */
	protected static String getString(MIResult[] results, String variable) {
		for (MIResult r : results)
			if (r.getVariable().equals(variable) && r.getMIValue() instanceof MIConst)
				return ((MIConst) r.getMIValue()).getString();
		return null;
	}

	/** The value of the named result of the result record, or null. */
	protected MIValue getResultValue(String variable) {
		if (!isDone())
			return null;
		for (MIResult r : fOutput.getMIResultRecord().getMIResults())
			if (r.getVariable().equals(variable))
				return r.getMIValue();
		return null;
	}
}
