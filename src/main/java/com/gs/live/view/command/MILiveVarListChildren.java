package com.gs.live.view.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;

/**
 * -live-var-list-children name [from to]: the children of a variable object, all or those in
 * [from, to), in gdb's -var-list-children reply.
 */
public class MILiveVarListChildren extends MICommand<MIVarListChildrenInfo> {

	public MILiveVarListChildren(IDMContext ctx, String name) {
		super(ctx, "-live-var-list-children", new String[] { name });
	}

	public MILiveVarListChildren(IDMContext ctx, String name, int from, int to) {
		super(ctx, "-live-var-list-children", new String[] { name, String.valueOf(from), String.valueOf(to) });
	}

	@Override
	public MIVarListChildrenInfo getResult(MIOutput output) {
		return new MIVarListChildrenInfo(output);
	}
}
