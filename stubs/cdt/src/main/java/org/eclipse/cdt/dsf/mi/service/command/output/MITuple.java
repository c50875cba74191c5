// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MITuple (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** "{...}" in gdb's MI output. */
public class MITuple extends MIEntries {
	public MITuple(MIResult[] results, MIValue[] values) {
		super(results, values);
	}
}
