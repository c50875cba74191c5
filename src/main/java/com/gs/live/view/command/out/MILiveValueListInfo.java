package com.gs.live.view.command.out;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The variables of a format reply with their values in the new format.
 */
public class MILiveValueListInfo extends MILiveVarListInfo {

	public MILiveValueListInfo(MIOutput record) {
		super(record);
	}
}
