/*
 * Switches sections through the tab strip and reads each from the host window's text. It then
 * pushes two screens under Riders, returns to Live and rotates the phone. After
 * configurationChange the host is read only through the controller, which gives the activity
 * current after the change.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.application.BaseApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * J4: tapping a tab brings up its section: Standings shows the classification, Riders its menu
	 * (teams, stage wins ...); with a team open under Riders and back on Live, turning the phone
	 * keeps the tabs, and they still switch.
	 */
	@Test
	public void tappingATabShowsItsSection() throws Exception {
		ActivityController<MainTabsActivity> controller = RaceApp.launch(1);
		MainTabsActivity activity = controller.get();

		Screens.tapTab(activity.getTabWidget(), "Standings");
		// The two texts must be adjacent in the joined text, so this checks the first name right
		// under the heading.
		Screens.waitFor(activity, "General classification\nJulien Moreau");
		assertEquals("standings", activity.getTabHost().getCurrentTabTag());
		assertTrue(BaseApplication.getInstance().getCurrentActivity() instanceof StandingsActivity);

		Screens.tapTab(activity.getTabWidget(), "Riders");
		Screens.waitFor(activity, "Stage wins by team");
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());
		String screen = Screens.text(activity);
		assertTrue(screen, screen.startsWith("Riders\nTeams\nStage wins by team"));
		assertTrue(screen, !screen.contains("General classification"));

		// tab() makes riders current by tag and returns its activity, whose top fragment tapRow
		// searches for rows.
		Activity riders = Screens.tab(activity, "riders");
		Screens.tapRow(riders, "Teams");
		Screens.tapRow(riders, "Alpina Racing");
		Screens.tapTab(activity.getTabWidget(), "Live");
		List<String> tabs = Screens.tabs(activity.getTabWidget());
		// Adds landscape to the qualifiers; configurationChange applies it, and settle lets the
		// tabs come back before they are compared.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		Screens.settle();
		assertEquals(tabs, Screens.tabs(controller.get().getTabWidget()));
		Screens.tapTab(controller.get().getTabWidget(), "Standings");
		Screens.waitFor(controller.get(), "General classification\nJulien Moreau");
	}
}
