package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.NotificationHelper;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

	/**
	 * J25: the app asks once to opt in to its default kinds (the app's setting
	 * promptUserForNotificationsTags); Yes subscribes them as Firebase topics, with the everyone topic.
	 * More, Notifications: the kinds ticked there replace them when the screen is left.
	 */
	@Test
	public void optInThenChooseKinds() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.promptUserForNotificationsTags.add(NotificationHelper.tag_stage_starting);
		app.promptUserForNotificationsTags.add(NotificationHelper.tag_results_available);
		app.promptUserForNotificationsDelay = 1;
		MainTabsActivity main = RaceApp.launch(1).get();
		RaceApp.runUntil(() -> Screens.alert() != null, 10000);
		assertEquals(List.of("Tour Tracker", "Would you like notifications for: Stage starting, Results available?", "No", "Yes"), Screens.dialogTexts());
		Screens.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals(Set.of("tag_everyone_updates", "tag_results_available", "tag_stage_starting"), FirebaseMessaging.getInstance().getSubscribedTopics());

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Notifications");
		View kinds = Screens.top(more).getView();
		assertTrue(Screens.texts(kinds).containsAll(List.of("Breaking news", "Stage starting", "Results available")));
		Screens.tap(kinds, "Breaking news");
		Screens.tap(kinds, "Stage starting");
		assertEquals(3, FirebaseMessaging.getInstance().getSubscribedTopics().size());
		Screens.back(more);
		assertEquals(Set.of("tag_breaking_news", "tag_everyone_updates", "tag_results_available"), FirebaseMessaging.getInstance().getSubscribedTopics());
	}
}
