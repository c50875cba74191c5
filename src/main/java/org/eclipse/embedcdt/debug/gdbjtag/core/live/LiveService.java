/*
 * Builds, once per session, a services tracker keyed by the session id, the launch's names, and a
 * DWARF index of the launch's program. Service lookups go through the tracker on each call, and
 * dispose releases it when the session ends. tryFixLive only acts when the session's MI command
 * control still awaits replies.
 */
package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.FrameworkUtil;

/**
 * The live service of one DSF session: its services, its launch and the DWARF index of its program.
 */
class LiveService implements ILiveService {
	final DsfSession session;
	private final DsfServicesTracker tracker;
	private final Version version = new Version();
	private LiveTypeIndex typeIndex;

	LiveService(DsfSession session) {
		this.session = session;
		// The tracker holds service references for this session id until dispose is called.
		tracker = new DsfServicesTracker(FrameworkUtil.getBundle(LiveService.class).getBundleContext(), session.getId());
		ILaunchConfiguration config = ((ILaunch) session.getModelAdapter(ILaunch.class)).getLaunchConfiguration();
		// Starts as "" so the error message below still prints when reading the configuration
		// fails first.
		String program = "";
		try {
			version.projectName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			version.launchName = config.getName();
			version.launchType = config.getType().getName();
			program = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "");
			// Any failure here leaves typeIndex null, so getLiveTypeIndex returns null and callers
			// must handle that.
			typeIndex = LiveTypeIndex.fromElf(program);
		} catch (CoreException e) {
			System.out.println("ERROR: launch configuration of session " + session.getId() + ": " + e.getMessage());
		} catch (Exception e) {
			// Without the index the view still works through GDB.
			System.out.println("ERROR: cannot index " + program + ": " + e);
		}
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		return tracker.getService(serviceClass);
	}

	@Override
	public LiveTypeIndex getLiveTypeIndex() {
		return typeIndex;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public void tryFixLive() {
		// Does nothing for other control types or when no reply is pending.
		if (getService(IMICommandControl.class) instanceof AbstractMIControl control && control.getRxsize() > 0) {
			// Replies still awaited hold up the refresh: give them up, so their monitors complete.
			control.dropAwaitedReplies();
		}
	}

	void dispose() {
		tracker.dispose();
	}
}
