package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stage list and a stage's details (J15), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class StagesJobTest {

	/** J15: Stages tab → stage 2 → Intermediates lists its climbs and sprint in course order → Col du Granier (cat 1) → its results, Herrera first. */
	@Test
	public void stageListToTheClimbsOfAStage() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		Activity tab = Screens.tab(main, "stages");
		assertEquals(3, Screens.rows(tab).size());

		Screens.tapRow(tab, "2 | The queen stage");
		Screens.tapRow(tab, "Intermediates");
		List<String> markers = new ArrayList<>();
		for (String row : Screens.rows(tab)) markers.add(row.split(" \\| ")[0]);
		assertEquals(List.of("Chambery", "Col de Couz", "Col du Granier", "Saint-Pierre-d'Albigny", "Le Revard", "Le Revard"), markers);

		Screens.tapRow(tab, "Col du Granier");
		List<String> climb = Screens.rows(tab);
		assertTrue(climb.toString(), climb.containsAll(List.of("Category | 1", "Length | 15.0 km", "Distance | Km 34.0")));
		Screens.tapRow(tab, "Results");
		assertEquals("1 | Diego Herrera | #43 · Denmore Racing | 10 pts", Screens.rows(tab).get(0));
	}
}
