/*
 * Launches the app and waits for a rider name from the live screen to appear. It then checks that
 * the splash container is gone, the tab titles and their order, and texts of the live tab read
 * from the whole window.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** J1: from the launcher the splash gives way to the tabs of the sample tour, Live first, showing stage 2's race situation. */
	@Test
	public void startShowsTheLiveTabOfTheSampleTour() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();
		// Waits up to 10 s, so the checks below run only once the live screen has its content.
		Screens.waitFor(activity, "Pietro Galli");

		assertEquals(View.GONE, activity.findViewById(R.id.main_tabs_layout_splash_container).getVisibility());
		assertEquals("Live|Standings|Stages|Riders|Videos|Fantasy|News|More", String.join("|", Screens.tabs(activity.getTabWidget())));
		assertEquals("live", activity.getTabHost().getCurrentTabTag());
		String screen = Screens.text(activity);
		assertTrue(screen, screen.contains("The queen stage: Col du Granier and a summit finish on Le Revard."));
		assertTrue(screen, screen.contains("#12 Pietro Galli (ALP)"));
	}
}
