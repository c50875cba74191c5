// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIVar (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** One variable object of a -var-list-children reply: {name=,exp=,numchild=,type=,...}. */
public class MIVar {
	private final MIResult[] fResults;

	public MIVar(MITuple tuple) {
		fResults = tuple.getMIResults();
	}

	public String getVarName() {
		return MIInfo.getString(fResults, "name");
	}

	public String getExp() {
		return MIInfo.getString(fResults, "exp");
	}

	public String getType() {
		return MIInfo.getString(fResults, "type");
	}

	public boolean isDynamic() {
		return "1".equals(MIInfo.getString(fResults, "dynamic"));
	}
}
