// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, not
// served here). Gives the app's push token (made once at random per run) and keeps the topics the
// app is subscribed to; each change is also written to the log (tag "FirebaseMessaging").
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class FirebaseMessaging {

	private static final String TAG = "FirebaseMessaging";

	private static FirebaseMessaging instance;

	private final String token = UUID.randomUUID().toString().replace("-", "");
	private final Set<String> topics = new TreeSet<>();

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}

	public Task<Void> subscribeToTopic(String topic) {
		synchronized (topics) {
			topics.add(topic);
		}
		Log.i(TAG, "subscribed to " + topic);
		return Tasks.forResult(null);
	}

	public Task<Void> unsubscribeFromTopic(String topic) {
		synchronized (topics) {
			topics.remove(topic);
		}
		Log.i(TAG, "unsubscribed from " + topic);
		return Tasks.forResult(null);
	}

	/**
	 * Not in the real SDK (there the topics are kept by the push service): the topics this app is
	 * subscribed to, for a test or the start command to read.
	 */
	public Set<String> getSubscribedTopics() {
		synchronized (topics) {
			return Collections.unmodifiableSet(new TreeSet<>(topics));
		}
	}
}
