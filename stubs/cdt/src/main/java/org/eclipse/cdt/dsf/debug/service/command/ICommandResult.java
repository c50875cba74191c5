// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.command.ICommandResult.
package org.eclipse.cdt.dsf.debug.service.command;

/** The result of a command sent to the debugger. */
public interface ICommandResult {
}
