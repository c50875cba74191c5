package com.gs.live.view.command;

import com.gs.live.view.command.out.MILiveDataEvaluateExprlistInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-data-evaluate-expression-list mode expr...: the value of each expression, echoed with it. Mode
 * 0 checks: the first expression in error fails the whole command with its message; mode 2 gives
 * each expression its own value or error.
 */
public class MILiveDataEvaluateExprlist extends MICommand<MILiveDataEvaluateExprlistInfo> {

	public MILiveDataEvaluateExprlist(IDMContext ctx, int mode, String... exprs) {
		super(ctx, "-live-data-evaluate-expression-list", LiveArgs.of(mode, exprs));
	}

	@Override
	public MILiveDataEvaluateExprlistInfo getResult(MIOutput output) {
		return new MILiveDataEvaluateExprlistInfo(output);
	}
}
