package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Standings and results (J14), from the start with stage 2 (the live sample stage) as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class StandingsJobTest {

	/**
	 * J14: Standings tab → overall GC Moreau / de Vries / Valenti; stage 2's results → winner Moreau
	 * and the abandon of 55 Keller, who is also under the Riders tab's Abandons (crashed in stage 2).
	 */
	@Test
	public void standingsShowGcStageWinnerAndAbandon() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = RaceListScreens.tab(main, "standings");

		RaceListScreens.tap(tab, "General classification | Julien Moreau · 6:20:07 (+0:03)");
		assertEquals(List.of("1 | Julien Moreau | #31 · Cavira Pro Team | 6:20:07", "2 | Sander de Vries | #23 · Brezza Cycling | +0:03",
				"3 | Marco Valenti | #11 · Alpina Racing | +0:15"), RaceListScreens.rows(tab).subList(0, 3));

		RaceListScreens.back(main);
		RaceListScreens.tap(tab, "2 | The queen stage");
		List<String> stage = RaceListScreens.rows(tab);
		assertEquals("Stage winners | Julien Moreau", stage.get(0));
		assertTrue(stage.toString(), stage.contains("Abandons | 1 rider"));
		RaceListScreens.tap(tab, "Abandons");
		assertEquals(List.of("Samuel Keller | #55 · Estela Racing"), RaceListScreens.rows(tab));

		Activity riders = RaceListScreens.tab(main, "riders");
		RaceListScreens.tap(riders, "Abandons");
		assertEquals(List.of("Chambery - Le Revard", "Samuel Keller | Estela Racing · Crashed"), RaceListScreens.rows(riders));
	}
}
