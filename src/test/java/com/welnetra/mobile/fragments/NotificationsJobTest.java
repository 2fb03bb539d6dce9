package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

	/**
	 * J25: after its delay (15 s) the app asks once to opt in to its default kinds (the app's setting
	 * promptUserForNotificationsTags); Yes subscribes them as Firebase topics, with the everyone topic.
	 * More, Notifications: the kinds ticked there replace them when the screen is left (the sample
	 * tour gives no video start time, so "Live video starting" is not listed there and goes).
	 */
	@Test
	public void optInThenChooseKinds() throws Exception {
		RaceApp.newUser = true;
		MainTabsActivity main = RaceApp.launch(1).get();
		assertNull(Screens.alert());
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 20000));
		assertEquals(List.of("Tour Tracker", "Would you like notifications for: Approaching a climb, Live video starting?", "No", "Yes"), Screens.dialogTexts());
		Screens.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(Set.of("tag_everyone_updates", "tag_approaching_climb", "tag_video_starting"), FirebaseMessaging.getInstance().getSubscribedTopics());

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Notifications");
		View kinds = Screens.top(more).getView();
		assertTrue(Screens.texts(kinds).containsAll(List.of("Breaking news", "Stage starting", "Approaching a climb")));
		Screens.tap(kinds, "Breaking news");
		Screens.tap(kinds, "Stage starting");
		assertEquals(3, FirebaseMessaging.getInstance().getSubscribedTopics().size());
		Screens.back(more);
		assertEquals(Set.of("tag_approaching_climb", "tag_breaking_news", "tag_everyone_updates", "tag_stage_starting"), FirebaseMessaging.getInstance().getSubscribedTopics());
	}
}
