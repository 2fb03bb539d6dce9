/*
 * Checks the race picker from the title bar. The alert it raises is read through its shadow and an
 * item is chosen by position. The test then polls the tracker and the tab strip until the new tour
 * is in place.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TitleBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseTourTest {
	/** J3: the title bar's Races button lists both sample tours (one year: no year header); choosing the one-day race loads it with its own tabs. */
	@Test
	public void racesButtonListsToursAndLoadsTheChosenOne() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();
		TitleBarView titleBar = activity.findViewById(R.id.sponsored_fragment_layout_title_bar_view);
		assertEquals(View.VISIBLE, titleBar.getRacesButton().getVisibility());

		titleBar.getBackFrame().performClick();
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 10000));
		AlertDialog list = Screens.alert();
		assertEquals("Select a race", shadowOf(list).getTitle().toString());
		// Bauges Classic comes first, so item 0 below picks tour 502.
		assertEquals("Bauges Classic|Tour of the Three Lakes", Screens.dialogRows(list));

		shadowOf(list).clickOnItem(0);
		// Waiting for a Details tab as well as the id means the tab assertion below reads the new
		// tour's strip; the sample tour's strip has no Details tab.
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 502
				&& String.join("|", Screens.tabs(activity.getTabWidget())).contains("Details"), 30000));
		assertEquals("Bauges Classic", Tracker.getInstance().tour.name);
		assertEquals("Live|Results|Details|Riders|Videos|Fantasy|News|More", String.join("|", Screens.tabs(activity.getTabWidget())));
	}
}
