// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.commands.MIVarAssign (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;

/** -var-assign name value */
public class MIVarAssign extends MICommand<MIVarAssignInfo> {
	public MIVarAssign(IDMContext ctx, String name, String value) {
		super(ctx, "-var-assign", new String[] { name, value });
	}

	@Override
	public MIVarAssignInfo getResult(MIOutput output) {
		return new MIVarAssignInfo(output);
	}
}
