/*
 * At workbench startup, registers a DebugEventListener so finished debug sessions return to the
 * C/C++ perspective.
 */
package com.gs.live.startup;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.ui.IStartup;

public class JumpView implements IStartup {

    public JumpView() {
    }

    @Override
    public void earlyStartup() {
        DebugPlugin.getDefault().addDebugEventListener(new DebugEventListener());
    }
}
