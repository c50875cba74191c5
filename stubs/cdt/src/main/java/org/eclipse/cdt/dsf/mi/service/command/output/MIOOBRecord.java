// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** An out-of-band record of gdb's MI output (the parser keeps the stream records). */
public abstract class MIOOBRecord {
}
