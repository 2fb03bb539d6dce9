// Stand-in for com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
// (Google Play services cast-framework). The full-screen controller for the media of the current
// cast session: it shows the media's title and the receiver's player state, and a "Stop casting"
// button that ends the session. It closes itself when there is no session or the session ends.
package com.google.android.gms.cast.framework.media.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Shows the current cast session's media on a black screen: the title (or the content URL when
 * there is none), the player state, and a Stop casting button that ends the session and stops the
 * receiver. Its listeners are registered only between onResume and onPause, and showStatus on
 * resume picks up changes made while paused. It finishes when no session is connected or the
 * session ends. Unlike the library's controller, it has no seek bar and no play or pause buttons.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

	private SessionManager sessionManager;
	private RemoteMediaClient remoteMediaClient;
	private TextView titleView;
	private TextView stateView;

	private final RemoteMediaClient.Listener mediaListener = new RemoteMediaClient.Listener() {
		@Override
		public void onStatusUpdated() {
			showStatus();
		}

		@Override
		public void onMetadataUpdated() {
			showStatus();
		}

		@Override
		public void onQueueStatusUpdated() {
		}

		@Override
		public void onPreloadStatusUpdated() {
		}

		@Override
		public void onSendingRemoteMediaRequest() {
		}

		@Override
		public void onAdBreakStatusUpdated() {
		}
	};

	private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
		@Override
		public void onSessionStarting(CastSession session) {
		}

		@Override
		public void onSessionStarted(CastSession session, String sessionId) {
		}

		@Override
		public void onSessionStartFailed(CastSession session, int error) {
		}

		@Override
		public void onSessionEnding(CastSession session) {
		}

		@Override
		public void onSessionEnded(CastSession session, int error) {
			finish();
		}

		@Override
		public void onSessionResuming(CastSession session, String sessionId) {
		}

		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {
		}

		@Override
		public void onSessionResumeFailed(CastSession session, int error) {
		}

		@Override
		public void onSessionSuspended(CastSession session, int reason) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionManager = CastContext.getSharedInstance(this).getSessionManager();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(20);
		titleView.setGravity(Gravity.CENTER);
		stateView = new TextView(this);
		stateView.setTextColor(Color.LTGRAY);
		stateView.setGravity(Gravity.CENTER);
		Button stopButton = new Button(this);
		stopButton.setText("Stop casting");
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sessionManager.endCurrentSession(true);
			}
		});
		layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(stateView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(stopButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CastSession session = sessionManager.getCurrentCastSession();
		remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
		if (remoteMediaClient == null) {
			finish();
			return;
		}
		sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
		remoteMediaClient.addListener(mediaListener);
		showStatus();
	}

	@Override
	protected void onPause() {
		sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
		if (remoteMediaClient != null) {
			remoteMediaClient.removeListener(mediaListener);
			remoteMediaClient = null;
		}
		super.onPause();
	}

	private void showStatus() {
		MediaStatus status = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
		if (status == null) {
			titleView.setText("");
			stateView.setText("");
			return;
		}
		MediaMetadata metadata = status.getMediaInfo().getMetadata();
		String title = metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null;
		titleView.setText(title != null ? title : status.getMediaInfo().getContentUrl());
		switch (status.getPlayerState()) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				stateView.setText("Playing");
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				stateView.setText("Paused");
				break;
			default:
				stateView.setText(status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED ? "Finished" : "Stopped");
				break;
		}
	}
}
