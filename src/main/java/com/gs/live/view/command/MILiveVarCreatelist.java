package com.gs.live.view.command;

import com.gs.live.view.command.out.MILiveVarCreatelistInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-var-create-list expr...: one variable object per expression, listed in request order; a bad
 * expression is an item in error and does not fail the others.
 */
public class MILiveVarCreatelist extends MICommand<MILiveVarCreatelistInfo> {

	public MILiveVarCreatelist(IDMContext ctx, String[] exprs) {
		super(ctx, "-live-var-create-list", exprs);
	}

	@Override
	public MILiveVarCreatelistInfo getResult(MIOutput output) {
		return new MILiveVarCreatelistInfo(output);
	}
}
