/*
 * Wraps the batch delete of variable objects as a CDT MI command whose reply is read by the stock
 * -var-delete result parser.
 */
package com.gs.live.view.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo;

/**
 * -live-var-delete-list name...: deletes the variable objects; the reply counts them (ndeleted).
 */
public class MILiveVarDelete extends MICommand<MIVarDeleteInfo> {

	public MILiveVarDelete(IDMContext ctx, String[] names) {
		// The names become the command's arguments in list order.
		super(ctx, "-live-var-delete-list", names);
	}

	@Override
	public MIVarDeleteInfo getResult(MIOutput output) {
		return new MIVarDeleteInfo(output);
	}
}
