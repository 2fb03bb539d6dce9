package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/** J4: tapping a tab brings up its section: Standings shows the classification, Riders its menu (teams, stage wins ...). */
	@Test
	public void tappingATabShowsItsSection() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();

		Screens.tapTab(activity.getTabWidget(), "Standings");
		Screens.waitFor(activity, "General classification\nJulien Moreau");
		assertEquals("standings", activity.getTabHost().getCurrentTabTag());
		assertTrue(BaseApplication.getInstance().getCurrentActivity() instanceof StandingsActivity);

		Screens.tapTab(activity.getTabWidget(), "Riders");
		Screens.waitFor(activity, "Stage wins by team");
		assertEquals("riders", activity.getTabHost().getCurrentTabTag());
		String screen = Screens.text(activity);
		assertTrue(screen, screen.startsWith("Riders\nTeams\nStage wins by team"));
		assertTrue(screen, !screen.contains("General classification"));
	}
}
