package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.ReplayBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time trial (stage 3) replayed: its times follow the replay clock. */
@RunWith(RobolectricTestRunner.class)
public class TimeTrialReplayTest {
	/**
	 * J9, J13: at 13:45 on the time-trial day only the last starter is still to start, a split
	 * ranks just the riders through by then with gaps to the fastest of them, and the finish has
	 * the three riders home, the latest first above the standings.
	 */
	@Test
	public void timesFollowTheReplayClock() throws Exception {
		LiveScreens.launch(-1);
		LiveScreens.openLink("timemachine/time/1720093500000");		// 2024-07-04 13:45 CEST
		((ReplayBarView) LiveScreens.main.findViewById(R.id.main_tabs_layout_replay_bar)).getReplayPauseView().performClick();
		RaceApp.runUntil(() -> LiveScreens.tabLabels(LiveScreens.liveOrNull()).contains("Times"), 10000);
		View root = LiveScreens.tap(LiveScreens.live(), "Times").getView();
		String tabs = "Start list\n11.3 km\n20.3 km\nFinish\n";

		LiveScreens.tapInnerTab(root, "Start list");
		String startList = Screens.text(root);
		assertTrue(startList, startList.matches(tabs + "Julien Moreau\n#31 · [^\n]+\n[^\n]+\n"));

		LiveScreens.tapInnerTab(root, "11.3 km");
		String split = Screens.text(root);
		assertTrue(split, split.contains("Standings\n1\nTomas Ruiz\n#13 · 14:10.10 · 47.7 km/h\n14:10.10\n2\nArne Claes\n#22 · 14:13 · 47.5 km/h\n+0:02.90\n"));
		assertEquals(16, Tracker.getInstance().tour.todaysStage.getTimeTrialResults().splits.get(0).results.size());

		LiveScreens.tapInnerTab(root, "Finish");
		assertEquals(tabs + "Latest riders\n❯\n2\nJens Peeters\n#21 · 39:46 · 45.4 km/h\n+0:06\n1\nJonas Berg\n#14 · 39:40 · 45.5 km/h\n39:40\n"
				+ "3\nBen Carter\n#45 · 40:12 · 44.9 km/h\n+0:32\nStandings\n1\nJonas Berg\n#14 · 39:40 · 45.5 km/h\n39:40\n"
				+ "2\nJens Peeters\n#21 · 39:46 · 45.4 km/h\n+0:06\n3\nBen Carter\n#45 · 40:12 · 44.9 km/h\n+0:32\n", Screens.text(root));
	}
}
