package com.gs.live.view.command.out;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The variables an update found changed (or in error); an empty array, never null, when none.
 */
public class MILiveVarUpdateInfo extends MIInfo {

	MILiveChangeVar[] varList;
	public MILiveVarUpdateInfo(MIOutput record) {
		super(record);
		varList = LiveVarTuples.read(this, MILiveChangeVar::new, MILiveChangeVar[]::new);
	}

	public MILiveChangeVar[] getVarList() {
		return varList;
	}
}
