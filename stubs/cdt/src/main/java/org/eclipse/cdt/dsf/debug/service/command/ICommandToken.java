// Stand-in for CDT DSF's org.eclipse.cdt.dsf.debug.service.command.ICommandToken.
package org.eclipse.cdt.dsf.debug.service.command;

/** Handle of a queued command. */
public interface ICommandToken {
}
