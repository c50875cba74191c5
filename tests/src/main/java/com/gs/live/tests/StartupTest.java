/*
 * Passes once the com.gs.live bundle reaches the ACTIVE state within 20 seconds; otherwise the
 * assertion fails with that message.
 */
package com.gs.live.tests;

import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartupTest {

	@Test
	public void pluginIsActivatedByItsStartupClass() {
		Bundle bundle = Platform.getBundle("com.gs.live");
		assertTrue("com.gs.live active", UI.waitFor(() -> bundle.getState() == Bundle.ACTIVE, 20000));
	}
}
