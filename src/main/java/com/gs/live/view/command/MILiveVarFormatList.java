package com.gs.live.view.command;

import com.gs.live.view.command.out.MILiveValueListInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-var-set-format-list format name...: sets the display format (natural, hexadecimal, binary,
 * decimal, octal, zero) of each variable object and lists them with the value in that format.
 */
public class MILiveVarFormatList extends MICommand<MILiveValueListInfo> {

	public MILiveVarFormatList(IDMContext ctx, String format, String[] names) {
		super(ctx, "-live-var-set-format-list", LiveArgs.of(format, names));
	}

	@Override
	public MILiveValueListInfo getResult(MIOutput output) {
		return new MILiveValueListInfo(output);
	}
}
