package com.gs.live.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 21: the C/C++ perspective is shown once every launch has terminated. */
public class PerspectiveSwitchTest {

	@Test
	public void cPerspectiveIsShownWhenTheLastLaunchTerminates() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		UI.spin(1500); // the checks after launches that earlier tests terminated
		PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, window);
		ILaunch first = LiveLaunch.start();
		ILaunch second = LiveLaunch.start();

		LiveLaunch.terminate(first);
		UI.spin(2500); // past the listener's delay
		assertEquals(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, window.getActivePage().getPerspective().getId());

		LiveLaunch.terminate(second);
		assertTrue(UI.waitFor(() -> "org.eclipse.cdt.ui.CPerspective".equals(window.getActivePage().getPerspective().getId()), 10000));
	}
}
