// Stand-in for CDT debug core's org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants (the two attributes of the stand-in launch).
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {
	/** The program gdb debugs: the path of the target's ELF. */
	String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME";
	/** The name of the program's project (free text). */
	String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR";
}
