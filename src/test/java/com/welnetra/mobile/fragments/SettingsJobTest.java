/*
 * Drives the More tab's Settings screen in a launched app and checks that each change is both
 * stored and applied elsewhere. It first records the starting state (kilometre distances on the
 * live screen, the default tab bar), then unticks metric units and reads the flag back from
 * UserDefaults, then edits the tab choice and checks the tab widget, and finally returns to Live
 * to see miles. Every step shares one MainTabsActivity, so the order matters: the last check
 * relies on the earlier untick.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.util.UserDefaults;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	/**
	 * J24: More, Settings: unticking metric units is stored and the live screen turns to miles;
	 * Choose tabs (offered by param showCustomizeTabsButton) adds the tour map and social tabs and drops Fantasy.
	 */
	@Test
	public void settingsAreStoredAndApplied() throws Exception {
		MainTabsActivity main = RaceApp.launch(1).get();
		View live = main.getLocalActivityManager().getActivity("live").getWindow().getDecorView();
		assertTrue(String.join("|", Screens.texts(live)).contains("km to go"));
		assertEquals(Arrays.asList("Live", "Standings", "Stages", "Riders", "Videos", "Fantasy", "News", "More"), Screens.tabs(main.getTabWidget()));

		Activity more = Screens.tab(main, "more");
		Screens.tapRow(more.getWindow().getDecorView(), "Settings");
		View settings = Screens.top(more).getView();
		Screens.tap(settings, "Use metric units");
		// The default of true means a missing key would read as metric, so this passes only once
		// the tap has written false.
		assertFalse(UserDefaults.getInstance().getBoolean("metric", true));

		Screens.tap(settings, "Choose tabs");
		View choice = Screens.top(more).getView();
		assertEquals(Arrays.asList("Fantasy", "News", "Tour map", "Social", "UCI"), Screens.texts(choice));
		Screens.tap(choice, "Tour map");
		Screens.tap(choice, "Social");
		Screens.tap(choice, "Fantasy");
		// The tab labels differ from the choice rows ("Map" for "Tour map"), and the new tabs sit
		// before More.
		assertEquals(Arrays.asList("Live", "Standings", "Stages", "Riders", "Videos", "News", "Social", "Map", "More"), Screens.tabs(main.getTabWidget()));

		Screens.tab(main, "live");
		live = main.getLocalActivityManager().getActivity("live").getWindow().getDecorView();
		String shown = String.join("|", Screens.texts(live));
		// Checking that "km" is gone as well as " mi to go" present fails a screen showing both
		// units.
		assertTrue(shown, shown.contains(" mi to go") && !shown.contains("km"));
	}

}
