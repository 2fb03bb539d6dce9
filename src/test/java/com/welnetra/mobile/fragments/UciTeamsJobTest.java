package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UCI teams and riders (J17): the register of tour 900 (params uciTeamsID), from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class UciTeamsJobTest {

	/**
	 * J17: More → UCI teams and riders → the categories; WorldTeams → Teams: Alpina, Brezza;
	 * Continental teams → Riders by name: Estela's five by name → Keller's page, without tour data.
	 */
	@Test
	public void uciRegisterByCategory() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "more");
		Screens.tapRow(tab, "UCI teams and riders");
		RaceApp.runUntil(() -> Screens.rows(tab).size() == 4, 5000);
		assertEquals(List.of("WorldTeams", "ProTeams", "Continental teams", "All teams"), Screens.rows(tab));

		Screens.tapRow(tab, "WorldTeams");
		Screens.tapRow(tab, "Teams");
		assertEquals(List.of("Alpina Racing | ALP · Italy", "Brezza Cycling | BRZ · Belgium"), Screens.rows(tab));
		Screens.back(main);
		Screens.back(main);

		Screens.tapRow(tab, "Continental teams");
		Screens.tapRow(tab, "Riders by name");
		assertEquals(List.of("Andres Castillo | #54 · Estela Racing", "Iker Etxeberria | #52 · Estela Racing", "Nuno Pereira | #53 · Estela Racing",
				"Pablo Navarro | #51 · Estela Racing", "Samuel Keller | #55 · Estela Racing"), Screens.rows(tab));
		Screens.tapRow(tab, "Samuel Keller");
		List<String> rider = Screens.rows(tab);
		assertTrue(rider.toString(), rider.containsAll(List.of("Team | Estela Racing", "Nationality | Switzerland", "Born | 2002-04-04")));
		assertFalse(rider.toString(), rider.toString().contains("Bib") || rider.toString().contains("classification"));
	}
}
