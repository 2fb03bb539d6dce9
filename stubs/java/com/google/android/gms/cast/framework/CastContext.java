// Stand-in for com.google.android.gms.cast.framework.CastContext (Google Play services
// cast-framework). The one cast context of the app: its SessionManager and the cast state, which
// is NOT_CONNECTED (the stand-in receiver is always there to connect to) until a session starts.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {

	private static CastContext sharedInstance;

	private final SessionManager sessionManager = new SessionManager(this);
	private final List<CastStateListener> castStateListeners = new ArrayList<>();
	private int castState = CastState.NOT_CONNECTED;

	private CastContext() {
	}

	/** Must be called on the main thread. The stand-in needs nothing from the context. */
	public static CastContext getSharedInstance(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new CastContext();
		}
		return sharedInstance;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void addCastStateListener(CastStateListener listener) {
		if (!castStateListeners.contains(listener)) {
			castStateListeners.add(listener);
		}
	}

	public void removeCastStateListener(CastStateListener listener) {
		castStateListeners.remove(listener);
	}

	void setCastState(int newState) {
		if (newState == castState) {
			return;
		}
		castState = newState;
		for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
			listener.onCastStateChanged(newState);
		}
	}
}
