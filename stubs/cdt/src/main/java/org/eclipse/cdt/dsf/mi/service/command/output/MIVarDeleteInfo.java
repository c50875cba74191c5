// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The reply of -var-delete. */
public class MIVarDeleteInfo extends MIInfo {
	public MIVarDeleteInfo(MIOutput output) {
		super(output);
	}
}
