package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TitleBarView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The results of a one-day race without jerseys (J14, SimpleStandingsFragment): the sample Bauges Classic, tour 502. */
@RunWith(RobolectricTestRunner.class)
public class StandingsOneDayTest {

	/** The user picks the Bauges Classic from the races list; its Results tab lists the finishers, Moreau ahead of Valenti and de Vries. */
	@Test
	public void oneDayRaceResults() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		TitleBarView titleBar = main.findViewById(R.id.sponsored_fragment_layout_title_bar_view);
		titleBar.getBackFrame().performClick();
		assertTrue(RaceApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog races = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(races).clickOnItem(0);
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 502
				&& main.getTabHost().getTabWidget().getTabCount() > 0, 30000));

		Activity tab = Screens.tab(main, "results");
		RaceApp.runUntil(() -> Screens.rows(tab).size() == 15, 10000);
		List<String> rows = Screens.rows(tab);
		assertEquals(15, rows.size());
		assertEquals(List.of("1 | Julien Moreau | #31 · Cavira Pro Team | 2:14:30", "2 | Marco Valenti | #11 · Alpina Racing | +0:06",
				"3 | Sander de Vries | #23 · Brezza Cycling | +0:14"), rows.subList(0, 3));
	}
}
