package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stage list and a stage's details (J15), from the start with stage 2 as today's stage. */
@RunWith(RobolectricTestRunner.class)
public class StagesJobTest {

	/**
	 * J15: the Live tab's weather icon opens today's weather; Stages tab → stage 2 → Schedule opens its page;
	 * Intermediates lists its climbs and sprint in course order → Col du Granier (cat 1) → its results, Herrera first.
	 */
	@Test
	public void stageListToTheClimbsOfAStage() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		LiveTabActivity live = (LiveTabActivity) main.getLocalActivityManager().getActivity("live");
		View weather = live.findViewById(R.id.race_situation_view_weather_image);
		assertTrue("weather icon loaded", RaceApp.runUntil(weather::isShown, 10000));
		weather.performClick();
		assertEquals(List.of("Conditions | Cloudy, showers on Le Revard", "Temperature | 19℃", "Humidity | 70%"), Screens.rows(Screens.list(LiveScreens.settle(live).getView())));

		Activity tab = Screens.tab(main, "stages");
		assertEquals(3, Screens.rows(tab).size());

		Screens.tapRow(tab, "2 | The queen stage");
		Screens.tapRow(tab, "Schedule");
		WebView schedule = Screens.find(Screens.top(tab).getView(), WebView.class);
		assertEquals(RaceApp.base + "/schedule/stage2.html", shadowOf(schedule).getLastLoadedUrl());
		Screens.back(main);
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
