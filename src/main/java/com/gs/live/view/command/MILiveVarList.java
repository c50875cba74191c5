package com.gs.live.view.command;

import com.gs.live.view.command.out.MILiveVarListInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-var-list mode name...: expression and type of each variable object; mode 0 gives no values,
 * mode 9 also reads each value afresh.
 */
public class MILiveVarList extends MICommand<MILiveVarListInfo> {

	public MILiveVarList(IDMContext ctx, int mode, String[] names) {
		super(ctx, "-live-var-list", LiveArgs.of(mode, names));
	}

	@Override
	public MILiveVarListInfo getResult(MIOutput output) {
		return new MILiveVarListInfo(output);
	}
}
