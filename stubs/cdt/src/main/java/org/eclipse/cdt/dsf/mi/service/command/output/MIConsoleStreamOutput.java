// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A console stream record ("~"): the text of gdb's CLI output. */
public class MIConsoleStreamOutput extends MIStreamRecord {
	public MIConsoleStreamOutput(String string) {
		super(string);
	}
}
