// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// not served here). A push message reaches the app as an intent with the action
// com.google.firebase.MESSAGING_EVENT whose extras are the message (see RemoteMessage); the
// service turns it into a RemoteMessage and hands it to onMessageReceived on a background
// thread, as the real service does, then stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	/** Called for each push message. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Bundle extras = intent.getExtras();
		final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onMessageReceived(message);
				} finally {
					stopSelf(startId);
				}
			}
		}, "FirebaseMessaging").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
