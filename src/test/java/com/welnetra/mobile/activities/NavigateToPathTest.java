package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.model.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigateToPathTest {
	private ActivityController<MainTabsActivity> app;

	/**
	 * J5 rules, on the running app: path heads map to the tabs this tour has (videos to the tour-videos tab when
	 * that param is set; stages/standings to details/results on a one-day race); a link into the current tour or
	 * an unknown one navigates here; a bad tour id is ignored; No to the switch keeps the tour; a notification's
	 * extras act at once; with the forced switch the tour loads without asking.
	 */
	@Test
	public void pathsPickTabsAndTourSwitchBranches() throws Exception {
		Tracker.getInstance().getDebugParams().setValue("show_tour_videos_in_videos_tab", "true");
		app = RaceApp.launch(1);

		assertEquals("tour_videos", open("/app/videos"));
		assertEquals("stages", open("/app/stages"));
		assertEquals("riders", open("/app/tour/501/riders"));
		assertEquals("standings", open("/app/tour/999/standings"));
		assertEquals("standings", open("/app/tour/x/live"));

		open("/app/tour/502/live");
		AlertDialog prompt = Screens.alert();
		assertEquals("Switch to Bauges Classic?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		RaceApp.runUntil(() -> false, 300);
		assertEquals(501, Tracker.getInstance().tour.tour_id);
		assertEquals("standings", tab());

		app.newIntent(new Intent().putExtra("message", "Galli attacks").putExtra("path", "/riders"));
		assertTrue(RaceApp.runUntil(() -> "riders".equals(tab()), 3000));
		assertEquals("riders", tab());

		Tracker.getInstance().getDebugParams().setValue("promptUserToSwitchTourFromNotification", "false");
		Tracker.getInstance().getDebugParams().setValue("forceUserToSwitchTourFromNotification", "true");
		app.newIntent(Screens.link("/app/tour/502/stages"));
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 502 && "details".equals(tab()), 30000));
		assertNull(Screens.alert());
		assertEquals(502, Tracker.getInstance().tour.tour_id);
		assertEquals("details", tab());
		assertEquals("results", open("/app/standings"));
	}

	/** Opens the link in the running app; the tab it then shows. */
	private String open(String path) throws InterruptedException {
		String before = tab();
		app.newIntent(Screens.link(path));
		RaceApp.runUntil(() -> !before.equals(tab()) || Screens.alert() != null, 1000);
		return tab();
	}

	private String tab() {
		return app.get().getTabHost().getCurrentTabTag();
	}
}
