// Stands in for the probe vendor's hardware-debugging launch delegate: starts gdb on the program of
// the launch configuration, on this machine.
package com.gs.live.stubs.gdb;

import java.io.IOException;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/** Starts a gdb session on the program, shows gdb as the launch's process (Terminate ends the session). */
public class LiveLaunchDelegate implements ILaunchConfigurationDelegate {
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		String program = configuration.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "");
		GdbControl gdb;
		try {
			gdb = new GdbControl(program);
		} catch (IOException e) {
			throw new CoreException(Status.error("Cannot debug " + program + ": " + e.getMessage(), e));
		}
		launch.setAttribute(DebugPlugin.ATTR_CAPTURE_OUTPUT, "false");
		DebugPlugin.newProcess(launch, gdb.getProcess(), "gdb " + program);
		gdb.getSession().registerModelAdapter(ILaunch.class, launch);
		gdb.getSession().start();
	}
}
