/*
 * Reaches the events list through the More tab and taps its rows. Each step rereads the
 * application's current activity through screen(), since tapping rows can bring up other screens.
 * Picking the shown tour is checked by object identity after a fixed run, and picking the other
 * tour by polling the tracker and the tab strip.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsScreenTest {
	/** J3 on the events screen (More, Races): it lists both tours; the tour shown is kept when picked again, the other one is loaded. */
	@Test
	public void racesPageKeepsTheCurrentTourAndLoadsAnother() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();
		Screens.tapTab(activity.getTabWidget(), "More");
		Screens.waitFor(activity, "Settings");
		Screens.tapRow(screen(), "Races");
		Screens.waitFor(activity, "Bauges Classic");
		String page = Screens.text(screen());
		assertTrue(page, page.contains("Bauges Classic") && page.contains("Tour of the Three Lakes"));

		Tour shown = Tracker.getInstance().tour;
		Screens.tapRow(screen(), "Tour of the Three Lakes");
		// Nothing on the screen marks a kept tour, so the app just runs a second before the
		// tracker's tour is compared with ==, which fails if the tour was loaded again as a new
		// object.
		RaceApp.runUntil(() -> false, 1000);
		assertTrue(shown == Tracker.getInstance().tour);

		Screens.tapRow(screen(), "Bauges Classic");
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 502
				&& String.join("|", Screens.tabs(activity.getTabWidget())).contains("Details"), 30000));
		assertEquals("Live|Results|Details|Riders|Videos|Fantasy|News|More", String.join("|", Screens.tabs(activity.getTabWidget())));
	}

	private static View screen() {
		return BaseApplication.getInstance().getCurrentActivity().getWindow().getDecorView();
	}
}
