package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.ReplayBarView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** How the time machine turns times and distances into a replay of stage 2 (the sample's dates as they are). */
@RunWith(RobolectricTestRunner.class)
public class TimeMachineRulesTest {
	private static final long STAGE2_START = 1719999000000L;

	private ReplayBarView bar;

	/**
	 * J13, J11 (distance-to-go dialog), J10: a replay time between two break reports puts the
	 * break in between; the dialog takes a distance to go (beyond the course: the start) or a
	 * time of day, and refuses anything else; the commentary stops at the replay time; stop
	 * returns to live.
	 */
	@Test
	public void replayTimesAndDistances() throws Exception {
		LiveTabActivity live = LiveScreens.launch(-1);
		bar = (ReplayBarView) LiveScreens.main.findViewById(R.id.main_tabs_layout_replay_bar);
		assertEquals(View.GONE, bar.getVisibility());

		// halfway between the reports at 33.26 and 37.93 miles
		LiveScreens.openLink("timemachine/time/1720005300000");
		bar.getReplayPauseView().performClick();
		assertTrue(Tracker.getInstance().getReplayPaused());
		assertEquals(1720005300000L, Tracker.getInstance().getReplayTime());
		String situation = Screens.waitFor(LiveScreens.settle(live).getView(), 10000, "Break");
		assertTrue(situation, situation.contains("57.3 / 82.8 km"));

		enter("90");					// more than the whole course: the stage start
		assertEquals(STAGE2_START, Tracker.getInstance().getReplayTime());
		enter("25.5");				// back to 57.3 km covered
		assertEquals(1720005300000L, Tracker.getInstance().getReplayTime(), 15000);

		enter("12:00");				// a time of day on the stage's date
		Calendar replay = Calendar.getInstance();
		replay.setTimeInMillis(Tracker.getInstance().getReplayTime());
		assertEquals("12:00", replay.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", replay.get(Calendar.MINUTE)));
		long time = Tracker.getInstance().getReplayTime();
		String plays = Screens.waitFor(LiveScreens.tap(live, "Commentary").getView(), 5000, "Attack");
		assertTrue(plays, plays.contains(" · Attack\nMoreau (Cavira) attacks!") && !plays.contains("Finish"));

		for (String wrong : new String[] { "abc", "0", "25:00" }) {
			ShadowAlertDialog.reset();
			enter(wrong);
			assertEquals(wrong, "Please enter a valid number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(wrong, time, Tracker.getInstance().getReplayTime());
		}

		bar.getReplayStopView().performClick();
		RaceApp.runUntil(() -> false, 1000);
		assertFalse(Tracker.getInstance().getReplayActive());
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** Taps the replay figure and answers the distance-to-go dialog. */
	private void enter(String value) throws Exception {
		bar.getReplayDataView().performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.distance_to_go)).setText(value);
		dialog.findViewById(R.id.okayButton).performClick();
		RaceApp.runUntil(() -> false, 1000);
	}
}
