/*
 * Launches the app with stage index 1 as today's stage, opens the Commentary sub-tab through
 * LiveScreens, waits for the newest play and checks the whole screen text against one pattern.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live tab's commentary on stage 2. */
@RunWith(RobolectricTestRunner.class)
public class LivePlaysTest {
	/** J10: the Commentary sub-tab lists the stage's plays, newest first, with their titles and text. */
	@Test
	public void commentaryListsThePlaysNewestFirst() throws Exception {
		LiveTabActivity live = LiveScreens.launch(1);
		Fragment plays = LiveScreens.tap(live, "Commentary");
		assertTrue(plays instanceof LivePlaysFragment);
		// Waiting for "Finish", the newest play's title, makes sure the plays have loaded before
		// the screen is matched.
		String screen = Screens.waitFor(plays.getView(), 10000, "Finish");
		// In the pattern, (?s) lets .* cross line breaks, and [^\n]* matches each heading's time
		// loosely; the stage's opening play has a heading with no title.
		assertTrue(screen, screen.matches("(?s)[^\n]* · Finish\nMoreau wins on Le Revard, 8 seconds ahead of Valenti, and takes the lead of the race.\n"
				+ "[^\n]* · Attack\nMoreau \\(Cavira\\) attacks! Only Valenti can follow.\n.*"
				+ "[^\n]* · 54.6 km to go\nThe sprinters are dropped on the Col du Granier: .*"
				+ "[^\n]* · Break\nGalli \\(Alpina\\), Herrera \\(Denmore\\) and Etxeberria \\(Estela\\) attack on the Col de Couz.\n"
				+ "[^\n]*\nStage 2 is the queen stage: the Col de Couz, the Col du Granier and a summit finish on Le Revard.\n"));
	}
}
