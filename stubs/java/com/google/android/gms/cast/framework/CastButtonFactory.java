// Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (Google Play services
// cast-framework). Makes a MediaRouteButton the cast button: a tap connects to the stand-in cast
// receiver (the only device on offer, so no chooser is shown), and a tap while connected ends the
// session and stops the receiver. The button is selected while a session is connected.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {

	private CastButtonFactory() {
	}

	public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
		final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
		mediaRouteButton.setSelected(sessionManager.getCurrentCastSession() != null);
		mediaRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sessionManager.getCurrentCastSession() == null) {
					sessionManager.startSession();
				} else {
					sessionManager.endCurrentSession(true);
				}
				view.setSelected(sessionManager.getCurrentCastSession() != null);
			}
		});
	}
}
