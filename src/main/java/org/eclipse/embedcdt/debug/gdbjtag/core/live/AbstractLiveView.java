package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import org.eclipse.ui.part.ViewPart;

/**
 * A view that LiveServiceManager binds to a live debug session: while bound getLiveService() gives
 * the session's services, otherwise null.
 */
public abstract class AbstractLiveView extends ViewPart {
	/** True until the view's controls exist and again once it is disposed. */
	public boolean unused = true;
	volatile ILiveService liveService;

	public boolean isBound() {
		return liveService != null;
	}

	public ILiveService getLiveService() {
		return liveService;
	}

	/** Called once the view is bound to a session that started. */
	public abstract void updateViewContent();

	/** Called once the view is unbound from a session that ended. */
	public abstract void clearViewContent();
}
