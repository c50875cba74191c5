// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/** The reply of -var-list-children: children=[child={...},...]. */
public class MIVarListChildrenInfo extends MIInfo {
	private final MIVar[] fVars;

	public MIVarListChildrenInfo(MIOutput output) {
		super(output);
		List<MIVar> vars = new ArrayList<>();
		// The has_more field of the reply is not read in this stub, unlike CDT, whose info also
		// reports it through hasMore().
		MIValue children = getResultValue("children");
		if (children instanceof MIList) {
			for (MIResult r : ((MIList) children).getMIResults())
				if (r.getMIValue() instanceof MITuple)
					vars.add(new MIVar((MITuple) r.getMIValue()));
			for (MIValue v : ((MIList) children).getMIValues())
				if (v instanceof MITuple)
					vars.add(new MIVar((MITuple) v));
		}
		fVars = vars.toArray(new MIVar[0]);
	}

	public MIVar[] getMIVars() {
		return fVars;
	}
}
