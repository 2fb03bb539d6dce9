/*
 * Turns a push message's data fields into a notification call to the application on the main
 * thread, but only when it carries a message, tag or path.
 */
package com.welnetra.mobile.application;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welnetra.mobile.util.TaskUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String tag = remoteMessage.getData().get("tag");
		final String message = remoteMessage.getData().get("message");
		final String path = remoteMessage.getData().get("path");
		final String detail = remoteMessage.getData().get("detail");
		final long tour_id = getTourID(remoteMessage.getData().get("tour_id"));

		if (message != null || tag != null || path != null) {
			final String t = tag;
			TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
				@Override
				public void run() {
					BaseApplication.getInstance().notificationReceived(message, t, path, detail, tour_id, true);
				}
			});
		}
	}

	/**
	 * Missing, empty or non-numeric values all give 0.
	 */
	private long getTourID(String tourID) {
		try {
			if (tourID != null && tourID.length() > 0) {
				return Long.parseLong(tourID);
			}
		} catch (Exception e) {}
		return 0;
	}
}
