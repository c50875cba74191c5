// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.IMICommandControl.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.service.DsfSession;

/** Sends MI commands to gdb; each reply completes the command's monitor with its result. */
public interface IMICommandControl {
	DsfSession getSession();

	IDMContext getContext();

	<V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);
}
