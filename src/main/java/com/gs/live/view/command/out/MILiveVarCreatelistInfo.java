package com.gs.live.view.command.out;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The variables of a create reply in request order; an empty array, never null, when there is
 * nothing to read.
 */
public class MILiveVarCreatelistInfo extends MIInfo {

	MILiveVar[] varList;
	public MILiveVarCreatelistInfo(MIOutput record) {
		super(record);
		varList = LiveVarTuples.read(this, MILiveVar::new, MILiveVar[]::new);
	}

	public MILiveVar[] getVarList() {
		return varList;
	}
}
