// Stand-in for CDT DSF's org.eclipse.cdt.dsf.service.DsfSession.
package org.eclipse.cdt.dsf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A debug session: an id, one executor thread that runs the session's work in order, its services
 * and model adapters. Whoever starts the session registers its services, then calls start(), which
 * tells the started listeners; end() tells the ended listeners.
 */
public class DsfSession {
	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final AtomicInteger fNextId = new AtomicInteger();
	private static final Map<String, DsfSession> fActive = new ConcurrentHashMap<>();
	private static final CopyOnWriteArrayList<SessionStartedListener> fStartedListeners = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<SessionEndedListener> fEndedListeners = new CopyOnWriteArrayList<>();

	private final String fId = Integer.toString(fNextId.getAndIncrement());
	// one thread at most, which ends when idle: work posted after the session ended still runs
	private final ExecutorService fExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), r -> new Thread(r, "DSF session " + fId));
	private final Map<Class<?>, Object> fServices = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<>();

	public static DsfSession getSession(String id) {
		return id == null ? null : fActive.get(id);
	}

	public static DsfSession[] getActiveSessions() {
		return fActive.values().toArray(new DsfSession[0]);
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fStartedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		fStartedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fEndedListeners.remove(listener);
	}

	public String getId() {
		return fId;
	}

	public boolean isActive() {
		return fActive.get(fId) == this;
	}

	public ExecutorService getExecutor() {
		return fExecutor;
	}

	public Object getModelAdapter(Class<?> type) {
		return fAdapters.get(type);
	}

	public void registerModelAdapter(Class<?> type, Object adapter) {
		fAdapters.put(type, adapter);
	}

	public void registerService(Class<?> type, Object service) {
		fServices.put(type, service);
	}

	<T> T getService(Class<T> type) {
		return type.cast(fServices.get(type));
	}

	/** Makes the session active and tells the started listeners, on the calling thread. */
	public void start() {
		fActive.put(fId, this);
		for (SessionStartedListener l : fStartedListeners)
			l.sessionStarted(this);
	}

	/** Makes the session inactive and tells the ended listeners, on the calling thread. */
	public void end() {
		if (fActive.remove(fId) == null)
			return;
		for (SessionEndedListener l : fEndedListeners)
			l.sessionEnded(this);
	}
}
