// Stand-in for CDT DSF's org.eclipse.cdt.dsf.service.DsfServicesTracker.
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/** Gives the services registered in one DSF session. */
public class DsfServicesTracker {
	private final String fSessionId;

	public DsfServicesTracker(BundleContext context, String sessionId) {
		fSessionId = sessionId;
	}

	/** The session's service of this type, or null when the session or the service is gone. */
	public <T> T getService(Class<T> type) {
		DsfSession session = DsfSession.getSession(fSessionId);
		return session == null ? null : session.getService(type);
	}

	public void dispose() {
	}
}
