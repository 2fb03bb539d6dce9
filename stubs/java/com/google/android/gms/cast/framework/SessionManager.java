// Stand-in for com.google.android.gms.cast.framework.SessionManager (Google Play services
// cast-framework). Starts and ends cast sessions with the stand-in receiver (see CastButtonFactory
// for how the user starts one) and reports them to the session listeners and, as cast states, to
// the CastContext's state listeners.
package com.google.android.gms.cast.framework;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

	private static final class Registration {
		final SessionManagerListener<CastSession> listener;
		final Class<?> sessionClass;

		Registration(SessionManagerListener<CastSession> listener, Class<?> sessionClass) {
			this.listener = listener;
			this.sessionClass = sessionClass;
		}
	}

	private final CastContext castContext;
	private final List<Registration> registrations = new ArrayList<>();
	private CastSession currentSession;

	SessionManager(CastContext castContext) {
		this.castContext = castContext;
	}

	@SuppressWarnings("unchecked")
	public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		removeSessionManagerListener(listener, sessionClass);
		registrations.add(new Registration((SessionManagerListener<CastSession>) listener, sessionClass));
	}

	public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			Registration registration = registrations.get(i);
			if (registration.listener == listener && registration.sessionClass == sessionClass) {
				registrations.remove(i);
			}
		}
	}

	/** The connected session, or null. */
	public CastSession getCurrentCastSession() {
		return currentSession;
	}

	/** Ends the current session, if any; with stopCasting the receiver stops playing too. */
	public void endCurrentSession(boolean stopCasting) {
		CastSession session = currentSession;
		if (session == null) {
			return;
		}
		for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
			listener.onSessionEnding(session);
		}
		session.end(stopCasting);
		currentSession = null;
		castContext.setCastState(CastState.NOT_CONNECTED);
		for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
			listener.onSessionEnded(session, CommonStatusCodes.SUCCESS);
		}
	}

	/** Connects to the stand-in receiver, unless a session is already connected. */
	void startSession() {
		if (currentSession != null) {
			return;
		}
		CastSession session = new CastSession(UUID.randomUUID().toString());
		castContext.setCastState(CastState.CONNECTING);
		for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
			listener.onSessionStarting(session);
		}
		currentSession = session;
		castContext.setCastState(CastState.CONNECTED);
		for (SessionManagerListener<CastSession> listener : listenersFor(session)) {
			listener.onSessionStarted(session, session.getSessionId());
		}
	}

	/** A copy, so that listeners may add or remove listeners while they are told. */
	private List<SessionManagerListener<CastSession>> listenersFor(CastSession session) {
		List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
		for (Registration registration : registrations) {
			if (registration.sessionClass.isInstance(session)) {
				listeners.add(registration.listener);
			}
		}
		return listeners;
	}
}
