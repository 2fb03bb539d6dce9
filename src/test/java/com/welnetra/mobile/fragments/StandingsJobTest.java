package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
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
		Activity tab = Screens.tab(main, "standings");

		Screens.tapRow(tab, "General classification | Julien Moreau · 6:20:07 (+0:03)");
		assertEquals(List.of("1 | Julien Moreau | #31 · Cavira Pro Team | 6:20:07", "2 | Sander de Vries | #23 · Brezza Cycling | +0:03",
				"3 | Marco Valenti | #11 · Alpina Racing | +0:15"), Screens.rows(tab).subList(0, 3));

		Screens.back(main);
		Screens.tapRow(tab, "2 | The queen stage");
		List<String> stage = Screens.rows(tab);
		assertEquals("Stage winners | Julien Moreau", stage.get(0));
		assertTrue(stage.toString(), stage.contains("Abandons | 1 rider"));
		Screens.tapRow(tab, "Abandons");
		assertEquals(List.of("Samuel Keller | #55 · Estela Racing"), Screens.rows(tab));

		Activity riders = Screens.tab(main, "riders");
		Screens.tapRow(riders, "Abandons");
		assertEquals(List.of("Chambery - Le Revard", "Samuel Keller | Estela Racing · Crashed"), Screens.rows(riders));
	}
}
