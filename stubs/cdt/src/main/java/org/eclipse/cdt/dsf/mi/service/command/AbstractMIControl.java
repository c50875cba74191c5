// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl.
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

/** An MI command control. */
public abstract class AbstractMIControl implements IMICommandControl {
	/** The number of commands sent whose reply has not come yet. */
	public abstract int getRxsize();
}
