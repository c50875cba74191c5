/*
 * Live expression view that registers with LiveServiceManager 100 ms after building its controls,
 * passing true, and unregisters on dispose.
 */
package com.gs.live.view.expression;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveServiceManager;
import org.eclipse.swt.widgets.Composite;

public class LiveView1 extends LiveExpressionView {
	public static final String ID = "com.gs.live.expression1"; //$NON-NLS-1$
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getViewSite().getShell().getDisplay().timerExec(100, () ->
			LiveServiceManager.addView(this,true));
	}
	@Override
	public void dispose() {
		super.dispose();
		LiveServiceManager.removeView(this,true);
	}
}
