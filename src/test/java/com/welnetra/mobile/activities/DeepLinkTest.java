/*
 * Launches the app with a view intent into tour 502 while tour 501 is loaded and answers the
 * switch prompt. It then polls until both the tour and the host's current tab match the link.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
	/** J5: a link into another tour starts the app, asks to switch, and after Yes opens that tour on the linked tab. */
	@Test
	public void linkToAnotherTourAsksThenOpensItsTab() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1, Screens.link("/app/tour/502/details")).get();
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 10000));
		AlertDialog prompt = Screens.alert();
		assertEquals("Switch to Bauges Classic?", shadowOf(prompt).getMessage().toString());
		// Until the prompt is answered, the loaded tour is still 501.
		assertEquals(501, Tracker.getInstance().tour.tour_id);

		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 502
				&& "details".equals(activity.getTabHost().getCurrentTabTag()), 30000));
		assertEquals(502, Tracker.getInstance().tour.tour_id);
		assertEquals("details", activity.getTabHost().getCurrentTabTag());
		// Texts are joined one a line in view order, so the tour's name heads the window, followed
		// by the details screen's section titles.
		String screen = Screens.waitFor(activity, "Description");
		assertTrue(screen, screen.startsWith("Bauges Classic\nDescription\nProfile\nMap"));
	}
}
