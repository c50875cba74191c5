package com.gs.live.view.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * -live-data-evaluate-expression expr: the value of one expression (one that may hold spaces), in
 * gdb's -data-evaluate-expression reply.
 */
public class MIliveDataEvaluateExpression<V extends MIDataEvaluateExpressionInfo> extends MICommand<V> {

	public MIliveDataEvaluateExpression(IDMContext ctx, String expr) {
		super(ctx, "-live-data-evaluate-expression", new String[] { expr });
	}

	@SuppressWarnings("unchecked")
	@Override
	public V getResult(MIOutput output) {
		return (V) new MIDataEvaluateExpressionInfo(output);
	}
}
