package com.gs.live.view.command;

import com.gs.live.view.command.out.MILiveVarUpdateInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-var-update-list mode name...: reads the variables again and lists those whose value changed,
 * with the new value (mode 9, the one in use, asks for the values).
 */
public class MILiveVarUpdate extends MICommand<MILiveVarUpdateInfo> {

	public MILiveVarUpdate(IDMContext ctx, int mode, String[] names) {
		super(ctx, "-live-var-update-list", LiveArgs.of(mode, names));
	}

	@Override
	public MILiveVarUpdateInfo getResult(MIOutput output) {
		return new MILiveVarUpdateInfo(output);
	}
}
