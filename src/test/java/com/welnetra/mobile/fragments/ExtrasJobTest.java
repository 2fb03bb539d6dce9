package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ImageButton;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.application.BaseApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ExtrasJobTest {

	/**
	 * J26: an app older than the version on the store page (served by the race-data stand-in) is told
	 * of the newer version at start; More, Share shares the app with the tour's name; More, Support
	 * e-mails support and opens the store page to rate the app; More, Share also puts the tour into the
	 * calendar from its start to its finish; More also opens the live pages (whose Times opens the
	 * time-trial list), the live map and the Time Machine.
	 */
	@Test
	public void newerVersionShareSupportRateAndCalendar() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		ShadowApplication started = shadowOf(app);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
		MainTabsActivity main = RaceApp.launch(1).get();
		RaceApp.runUntil(() -> Screens.alert() != null, 5000);
		assertTrue(Screens.dialogTexts().contains("A new version of the app is available."));
		Screens.alert().dismiss();

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Share");
		List<ImageButton> sharePage = Screens.findAll(Screens.top(more).getView(), ImageButton.class);
		sharePage.get(0).performClick();
		Intent share = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I am following Tour of the Three Lakes with Tour Tracker."));
		sharePage.get(1).performClick();
		Intent calendar = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
		assertEquals("Tour of the Three Lakes", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(1719914400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1720107000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

		Screens.back(more);
		Screens.tapRow(more.getWindow().getDecorView(), "Support");
		List<ImageButton> support = Screens.findAll(Screens.top(more).getView(), ImageButton.class);
		support.get(0).performClick();
		Intent mail = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Tour Tracker support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tour Tracker 0.9.0 (1)"));
		support.get(1).performClick();
		Intent rate = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

		Screens.back(more);
		Screens.tapRow(more, "Live pages");
		Screens.tapRow(more, "Times");
		assertTrue(Screens.top(more) instanceof TimeTrialListFragment);
		Screens.back(more);
		Screens.back(more);
		Screens.tapRow(more, "Live map");
		assertTrue(Screens.top(more) instanceof LiveMapFragment);
		Screens.back(more);
		Screens.tapRow(more, "Time Machine");
		assertTrue(Screens.top(more) instanceof ReplayListFragment);
	}
}
