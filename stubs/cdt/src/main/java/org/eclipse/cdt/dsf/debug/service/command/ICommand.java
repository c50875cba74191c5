// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.command.ICommand.
package org.eclipse.cdt.dsf.debug.service.command;

/** A command for the debugger, whose reply gives a result of type V. */
public interface ICommand<V extends ICommandResult> {
}
