// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.commands.MICommand (written from its callers).
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/** An MI command: operation and parameters; getResult() reads its reply. */
public class MICommand<V extends MIInfo> implements ICommand<V> {
	private final IDMContext fContext;
	private final String fOperation;
	private final String[] fParameters;

	public MICommand(IDMContext ctx, String operation) {
		this(ctx, operation, new String[0]);
	}

	public MICommand(IDMContext ctx, String operation, String[] params) {
		fContext = ctx;
		fOperation = operation;
		fParameters = params;
	}

	public IDMContext getContext() {
		return fContext;
	}

	public String getOperation() {
		return fOperation;
	}

	public String[] getParameters() {
		return fParameters;
	}

	/** The command line without token; a parameter that is empty or holds blanks, quotes or backslashes is written as a C string. */
	public String constructCommand() {
		StringBuilder line = new StringBuilder(fOperation);
		for (String p : fParameters) {
			line.append(' ');
			if (p.isEmpty() || p.matches(".*[\\s\"\\\\].*"))
				line.append('"').append(p.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
			else
				line.append(p);
		}
		return line.toString();
	}

	/** The command's info built from its reply; commands with their own info type override it. */
	@SuppressWarnings("unchecked")
	public V getResult(MIOutput output) {
		return (V) new MIInfo(output);
	}
}
