package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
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
		Activity tab = RaceListScreens.tab(main, "more");
		RaceListScreens.tap(tab, "UCI teams and riders");
		RaceApp.runUntil(() -> RaceListScreens.rows(tab).size() == 4, 5000);
		assertEquals(List.of("WorldTeams", "ProTeams", "Continental teams", "All teams"), RaceListScreens.rows(tab));

		RaceListScreens.tap(tab, "WorldTeams");
		RaceListScreens.tap(tab, "Teams");
		assertEquals(List.of("Alpina Racing | ALP · Italy", "Brezza Cycling | BRZ · Belgium"), RaceListScreens.rows(tab));
		RaceListScreens.back(main);
		RaceListScreens.back(main);

		RaceListScreens.tap(tab, "Continental teams");
		RaceListScreens.tap(tab, "Riders by name");
		assertEquals(List.of("Andres Castillo | #54 · Estela Racing", "Iker Etxeberria | #52 · Estela Racing", "Nuno Pereira | #53 · Estela Racing",
				"Pablo Navarro | #51 · Estela Racing", "Samuel Keller | #55 · Estela Racing"), RaceListScreens.rows(tab));
		RaceListScreens.tap(tab, "Samuel Keller");
		List<String> rider = RaceListScreens.rows(tab);
		assertTrue(rider.toString(), rider.containsAll(List.of("Team | Estela Racing", "Nationality | Switzerland", "Born | 2002-04-04")));
		assertFalse(rider.toString(), rider.toString().contains("Bib") || rider.toString().contains("classification"));
	}
}
