package com.gs.live.view.command.out;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The expressions of an evaluation reply in request order; an empty array, never null, when the
 * command failed as a whole (isError(), getErrorMsg()).
 */
public class MILiveDataEvaluateExprlistInfo extends MIInfo {

	MILiveDataVar[] varList;
	public MILiveDataEvaluateExprlistInfo(MIOutput record) {
		super(record);
		varList = LiveVarTuples.read(this, MILiveDataVar::new, MILiveDataVar[]::new);
	}

	public MILiveDataVar[] getVarList() {
		return varList;
	}
}
