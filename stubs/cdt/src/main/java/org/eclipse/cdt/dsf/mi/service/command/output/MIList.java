// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIList (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** "[...]" in gdb's MI output. */
public class MIList extends MIEntries {
	public MIList(MIResult[] results, MIValue[] values) {
		super(results, values);
	}
}
