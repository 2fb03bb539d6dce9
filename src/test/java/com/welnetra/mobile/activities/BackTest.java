/*
 * Drives the back key through the tab host. A tab is opened by tapping its strip, and each wait
 * polls the application's current activity because the tab's screen comes up only as the app runs.
 * Back is sent to that current activity, not to the host. The exit answer is read from the host's
 * shadow, whose queue of started activities holds the home intent.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
	/** J6: back from a section returns to Live; back on Live asks "Exit the app?", and Yes leaves for the home screen. */
	@Test
	public void backReturnsToLiveThenAsksBeforeLeaving() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();
		Screens.tapTab(activity.getTabWidget(), "Riders");
		assertTrue(RaceApp.runUntil(() -> BaseApplication.getInstance().getCurrentActivity() instanceof RidersActivity, 5000));

		BaseApplication.getInstance().getCurrentActivity().onBackPressed();
		assertTrue(RaceApp.runUntil(() -> BaseApplication.getInstance().getCurrentActivity() instanceof LiveTabActivity, 5000));
		assertEquals("live", activity.getTabHost().getCurrentTabTag());

		BaseApplication.getInstance().getCurrentActivity().onBackPressed();
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 5000));
		AlertDialog ask = Screens.alert();
		assertEquals("Exit the app?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that never holds makes runUntil just run the app for 200 ms, so the click's
		// work is done before the queue is read.
		RaceApp.runUntil(() -> false, 200);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
