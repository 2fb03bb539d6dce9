// Stand-in for com.google.android.gms.cast.framework.CastSession (Google Play services
// cast-framework). A session with the stand-in cast receiver; its RemoteMediaClient plays what the
// app loads on it.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

	private final String sessionId;
	private RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

	CastSession(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/** The receiver's media player while the session is connected, otherwise null. */
	public RemoteMediaClient getRemoteMediaClient() {
		return remoteMediaClient;
	}

	/** Ends the session; with stopCasting the receiver also stops what it plays. */
	void end(boolean stopCasting) {
		if (remoteMediaClient != null && stopCasting) {
			remoteMediaClient.stop();
		}
		remoteMediaClient = null;
	}
}
