// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIValue (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A value in gdb's MI output: a constant, a tuple or a list. */
public abstract class MIValue {
}
