/*
 * Walks the fantasy flow end to end. Each of seven riders is starred from the Riders tab through
 * FantasyScreens.tapStar, and the introduction's Register button opens the form that
 * FantasyScreens.send fills and submits. FantasyScreens.alertAfter then waits for the server's
 * reply. The test reads the stored team back from the restoreteam endpoint and finally opens My
 * fantasy team. The picks must come first, because registration refuses an incomplete team, as
 * FantasyRulesTest checks.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.util.NetUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FantasyJobTest {
	/**
	 * J21: seven riders picked with the fantasy star on their screens, the team registered from the
	 * introduction by name and e-mail on the stand-in's fantasy API, then shown as my team with the
	 * riders' fantasy points.
	 */
	@Test
	public void pickRegisterAndShowMyTeam() throws Exception {
		MainTabsActivity main = RaceApp.launch(2).get();
		Activity riders = Screens.tab(main, "riders");
		Screens.tapRow(riders.getWindow().getDecorView(), "Riders by bib");
		for (String name : new String[] {"Julien Moreau", "Jens Peeters", "Diego Herrera", "Tomas Ruiz", "Elia Conti", "Arne Claes", "Kasper Lund"})
			FantasyScreens.tapStar(main, riders, name);
		// Only the last toast is read; the seventh pick completes the team, so no "Pick N more"
		// count is left.
		assertEquals("Kasper Lund was added to your team. Your team is complete.", FantasyScreens.toast(main));

		Activity fantasy = Screens.tab(main, "fantasy");
		Screens.tapRow(fantasy.getWindow().getDecorView(), "How to play");
		Screens.tap(Screens.top(fantasy).getView(), "Register my team");
		assertEquals("Your team is registered. Good luck!", FantasyScreens.alertAfter(FantasyScreens.send("Lakeside Legends", "fan@example.com")));
		// The stored bibs follow the order of the taps: Moreau #31, Peeters #21, Herrera #43, Ruiz
		// #13, Conti #15, Claes #22, Lund #34. Reordering the loop changes this string.
		assertTrue(NetUtils.slurpURL(RaceApp.base + "/welnetra/fantasy/restoreteam?tour_id=501&email=fan@example.com&key=k", 5)
				.contains("<name>Lakeside Legends</name><email>fan@example.com</email><nationality>US</nationality><riderBibs>31,21,43,13,15,22,34</riderBibs>"));

		// Going back closes the introduction so the fantasy list's rows can be tapped.
		Screens.back(main);
		Screens.tapRow(fantasy, "My fantasy team");
		assertEquals("Lakeside Legends", Screens.texts(Screens.top(fantasy).getView()).get(0));
		// Rows come in pick order, each with the rider's fantasy points.
		assertEquals(Arrays.asList("Julien Moreau | #31 · Cavira Pro Team | 69 pts", "Jens Peeters | #21 · Brezza Cycling | 51 pts",
				"Diego Herrera | #43 · Denmore Racing | 49 pts", "Tomas Ruiz | #13 · Alpina Racing | 4 pts", "Elia Conti | #15 · Alpina Racing | 4 pts",
				"Arne Claes | #22 · Brezza Cycling | 10 pts", "Kasper Lund | #34 · Cavira Pro Team | 8 pts"),
				Screens.rows(fantasy));
	}
}
