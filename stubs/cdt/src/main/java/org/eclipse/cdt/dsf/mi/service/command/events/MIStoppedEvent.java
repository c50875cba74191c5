// Stand-in for CDT DSF-GDB's org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent.
package org.eclipse.cdt.dsf.mi.service.command.events;

/** gdb reported that the target stopped (*stopped). */
public class MIStoppedEvent {
}
