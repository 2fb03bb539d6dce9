package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.views.ReplayBarView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time machine on the sample tour with its dates as they are (stage 2 long over). */
@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {
	/**
	 * J13: a paused replay of stage 2 saved by the last session resumes at launch, with the replay
	 * bar and the race situation of that moment; the link /app/timemachine/stage/2/km/57.3 then
	 * moves the replay to when the break had covered 57.3 km; More, Time Machine lists the replay
	 * pages of today's stage, and its Commentary shows that stage's plays.
	 */
	@Test
	public void replayResumesAtLaunchAndMovesToADistance() throws Exception {
		RaceApp.startServers();
		UserDefaults.getInstance().setLong("replayTourID", 501);
		UserDefaults.getInstance().setLong("replayTime", 1720003200000L);		// 1h10 into stage 2
		UserDefaults.getInstance().setBoolean("replayPaused", true);
		LiveScreens.launch(-1);
		RaceApp.runUntil(() -> Tracker.getInstance().getReplayActive(), 10000);
		LiveTabActivity live = LiveScreens.live();
		ReplayBarView bar = (ReplayBarView) LiveScreens.main.findViewById(R.id.main_tabs_layout_replay_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, bar.getReplayPlayView().getVisibility());		// paused
		assertEquals("Time Machine: \n50.3 km\n", Screens.waitFor(bar, 5000, "50.3 km"));
		String situation = Screens.waitFor(LiveScreens.settle(live).getView(), 5000, "Break");
		assertTrue(situation, situation.contains("Break\n3 riders · 50.3 km to go"));

		LiveScreens.openLink("timemachine/stage/2/km/57.3");
		assertEquals("Time Machine: \n25.5 km\n", Screens.waitFor(bar, 10000, "25.5 km"));
		situation = Screens.waitFor(LiveScreens.settle(live).getView(), 5000, "25.5 km to go");
		assertTrue(situation, situation.contains("57.3 / 82.8 km"));
		assertTrue(situation, situation.contains("Break\n3 riders · 25.5 km to go\n#12 Pietro Galli (ALP)\n#43 Diego Herrera (DNM)\n#52 Iker Etxeberria (EQR)\nPeloton\n+4:20 · +3.3 km\n"));

		Activity more = Screens.tab(LiveScreens.main, "more");
		Screens.tapRow(more, "Time Machine");
		assertEquals(Arrays.asList("Groups", "Commentary", "Profile", "Map"), Screens.rows(more));
		Stage today = Tracker.getInstance().tour.todaysStage;
		assertSame(today, ((ReplayListFragment) Screens.top(more)).getStage());
		Screens.tapRow(more, "Commentary");
		ReplayPlaysFragment plays = (ReplayPlaysFragment) Screens.top(more);
		assertSame(today, plays.getStage());
		Screens.waitFor(plays.getView(), 5000, "Herrera leads the break over the Col du Granier.");
	}
}
