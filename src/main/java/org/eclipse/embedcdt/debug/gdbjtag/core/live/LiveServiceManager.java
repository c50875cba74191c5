package org.eclipse.embedcdt.debug.gdbjtag.core.live;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Binds the live views to the live debug sessions. Views added with first = true follow the first
 * session that runs, views added with false the second one running beside it; a view whose
 * session ends is unbound until a new session takes its place.
 */
public class LiveServiceManager {
	private static final class Slot {
		final List<AbstractLiveView> views = new ArrayList<>();
		LiveService service;
	}

	private static final Slot firstSlot = new Slot();
	private static final Slot secondSlot = new Slot();

	static {
		DsfSession.addSessionStartedListener(LiveServiceManager::sessionStarted);
		DsfSession.addSessionEndedListener(LiveServiceManager::sessionEnded);
		// Sessions that started before the first view came
		for (DsfSession session : DsfSession.getActiveSessions()) {
			sessionStarted(session);
		}
	}

	public static synchronized void addView(AbstractLiveView view, boolean first) {
		Slot slot = first ? firstSlot : secondSlot;
		slot.views.add(view);
		if (slot.service != null) {
			bind(view, slot.service);
		}
	}

	public static synchronized void removeView(AbstractLiveView view, boolean first) {
		(first ? firstSlot : secondSlot).views.remove(view);
		view.liveService = null;
	}

	private static synchronized void sessionStarted(DsfSession session) {
		if (slotOf(session) != null) {
			return;
		}
		Slot slot = firstSlot.service == null ? firstSlot : secondSlot.service == null ? secondSlot : null;
		if (slot == null) {
			return;
		}
		slot.service = new LiveService(session);
		for (AbstractLiveView view : slot.views) {
			bind(view, slot.service);
		}
	}

	private static synchronized void sessionEnded(DsfSession session) {
		Slot slot = slotOf(session);
		if (slot == null) {
			return;
		}
		slot.service.dispose();
		slot.service = null;
		for (AbstractLiveView view : slot.views) {
			view.liveService = null;
			view.clearViewContent();
		}
	}

	private static Slot slotOf(DsfSession session) {
		for (Slot slot : new Slot[] { firstSlot, secondSlot }) {
			if (slot.service != null && slot.service.session.getId().equals(session.getId())) {
				return slot;
			}
		}
		return null;
	}

	private static void bind(AbstractLiveView view, LiveService service) {
		view.liveService = service;
		view.updateViewContent();
	}
}
