package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The registration rules under J25: which Firebase topics the stored notification kinds become. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {

	/**
	 * A user moved to Firebase is subscribed to every stored kind (and the everyone topic) once; kinds
	 * stored under another build year are not read; suspending leaves only the everyone topic and
	 * resuming brings the kinds back.
	 */
	@Test
	public void storedKindsBecomeTopics() {
		UserDefaults.context = NotificationHelper.context = RuntimeEnvironment.getApplication();
		NotificationHelper.buildYear = "2024";
		NotificationHelper.useFirebaseNotifications = true;
		UserDefaults.getInstance().setBoolean(NotificationHelper.tag_stage_starting + "_2024", true);
		UserDefaults.getInstance().setBoolean(NotificationHelper.tag_breaking_news + "_2024", true);
		UserDefaults.getInstance().setBoolean(NotificationHelper.tag_photos_available + "_2023", true);

		NotificationHelper.initialize();
		TreeSet<String> stored = new TreeSet<>(Arrays.asList(NotificationHelper.tag_breaking_news, NotificationHelper.tag_everyone_updates,
				NotificationHelper.tag_stage_starting));
		assertEquals(stored, FirebaseMessaging.getInstance().getSubscribedTopics());
		assertTrue(NotificationHelper.havePromptedUserForNotifications());

		// a later start registers nothing again
		FirebaseMessaging.getInstance().unsubscribeFromTopic(NotificationHelper.tag_breaking_news);
		NotificationHelper.initialize();
		assertEquals(2, FirebaseMessaging.getInstance().getSubscribedTopics().size());
		FirebaseMessaging.getInstance().subscribeToTopic(NotificationHelper.tag_breaking_news);

		NotificationHelper.setNotificationsSuspended(true);
		assertEquals(new TreeSet<>(Arrays.asList(NotificationHelper.tag_everyone_updates)), FirebaseMessaging.getInstance().getSubscribedTopics());
		NotificationHelper.setNotificationsSuspended(false);
		assertEquals(stored, FirebaseMessaging.getInstance().getSubscribedTopics());
	}
}
