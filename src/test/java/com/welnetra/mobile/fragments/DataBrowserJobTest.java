package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBrowserJobTest {

	/**
	 * J27: three taps on the splash enter admin mode, after which the notification kinds also offer
	 * admin and test updates; More, Data browser lists its four browsers, and Tour standings shows the
	 * GC after today's stage (stage 2).
	 */
	@Test
	public void adminModeAndDataBrowser() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity more = Screens.tab(main, "more");
		assertFalse(notificationKinds(more).contains("Admin updates"));

		View splash = main.findViewById(R.id.main_tabs_layout_splash_container);
		for (int i = 0; i < 3; i++) splash.performClick();
		assertTrue(notificationKinds(more).containsAll(Arrays.asList("Admin updates", "Test notifications")));

		Screens.tapRow(more.getWindow().getDecorView(), "Data browser");
		View browser = Screens.top(more).getView();
		assertEquals(Arrays.asList("Stage descriptions", "Stage profiles", "Stage maps", "Tour standings"), Screens.rows(Screens.list(browser)));
		Screens.tapRow(browser, "Tour standings");
		List<String> gc = Screens.rows(more);
		assertEquals("1 | Julien Moreau | #31 · Cavira Pro Team | 5:43:45", gc.get(0));
		assertEquals("2 | Marco Valenti | #11 · Alpina Racing | +0:08", gc.get(1));
		assertEquals("3 | Sander de Vries | #23 · Brezza Cycling | +0:15", gc.get(2));
	}

	/** Opens More, Notifications, reads the kinds offered and goes back. */
	private static List<String> notificationKinds(Activity more) throws InterruptedException {
		Screens.tapRow(more.getWindow().getDecorView(), "Notifications");
		List<String> kinds = Screens.texts(Screens.top(more).getView());
		Screens.back(more);
		return kinds;
	}
}
