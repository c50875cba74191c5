// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The reply of -var-assign. */
public class MIVarAssignInfo extends MIInfo {
	public MIVarAssignInfo(MIOutput output) {
		super(output);
	}
}
