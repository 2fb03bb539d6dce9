package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Live tab's first sub-tab on stage 2, the sample's live stage. */
@RunWith(RobolectricTestRunner.class)
public class LiveRaceSituationTest {
	/**
	 * J7: the race situation shows the stage header and the groups on the road from the live GPS:
	 * the break of 3 with its distance to go and speed, the peloton 4:35 behind it with the GC
	 * leaders, and the sprinters' gruppetto. A toast tells when live updates stop and when they start again.
	 */
	@Test
	public void raceSituationShowsTheBreakAndThePelotonGap() throws Exception {
		LiveTabActivity live = LiveScreens.launch(1);
		assertEquals("[Live, Groups, Commentary, Profile, Map, Video, Social, Motos]", LiveScreens.tabLabels(live).toString());
		Fragment situation = LiveScreens.settle(live);
		assertTrue(situation instanceof RaceSituationFragment);
		String screen = Screens.waitFor(situation.getView(), 10000, "Break", "Peloton", "Gruppetto", "+2:06", "+0:03");

		assertTrue(screen, screen.contains("The queen stage: Col du Granier and a summit finish on Le Revard.\n"));
		assertTrue(screen, screen.matches("(?s).*Break\n3 riders · [0-9.]+ km to go · 44.7 km/h\n"
				+ "#12 Pietro Galli \\(ALP\\) \\+2:06\n#43 Diego Herrera \\(DNM\\) \\+2:33\n#52 Iker Etxeberria \\(EQR\\) \\+4:43\n"
				+ "Peloton\n\\+4:35 · \\+3.4 km · 46 km/h\n.*"));
		for (String leader : new String[] { "#31 Julien Moreau (CVR)\n", "#23 Sander de Vries (BRZ) +0:03\n", "#11 Marco Valenti (ALP) +0:15\n" })
			assertTrue(screen, screen.contains(leader));
		assertTrue(screen, screen.contains("+ 10 riders\nGruppetto\n6 riders · +9:23 · +7.0 km · 42.6 km/h\n"));

		// live updates stop, then start again after the first toast has gone: each is told
		Tracker.getInstance().getDebugParams().setValue("show_updates_stopped_alert", "true");
		Tracker.getInstance().getDebugParams().setValue("show_updates_started_alert", "true");
		Tracker.getInstance().dispatchEvent(Tracker.UpdatesHaveStopped);
		assertEquals(live.getString(R.string.updates_stopped_alert_message), ShadowToast.getTextOfLatestToast());
		RaceApp.runUntil(() -> false, 4000);
		Tracker.getInstance().dispatchEvent(Tracker.UpdatesHaveStarted);
		assertEquals(live.getString(R.string.updates_started_alert_message), ShadowToast.getTextOfLatestToast());
	}
}
