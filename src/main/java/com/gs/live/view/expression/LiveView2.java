/*
 * Second live expression view, registering with LiveServiceManager 500 ms after building its
 * controls with flag false, and unregistering with the same flag on dispose.
 */
package com.gs.live.view.expression;

import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveServiceManager;
import org.eclipse.swt.widgets.Composite;

public class LiveView2 extends LiveExpressionView {
	public static final String ID = "com.gs.live.expression2"; //$NON-NLS-1$
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getViewSite().getShell().getDisplay().timerExec(500, () ->
			LiveServiceManager.addView(this,false));
	}
	@Override
	public void dispose() {
		super.dispose();
		LiveServiceManager.removeView(this,false);
	}
}
