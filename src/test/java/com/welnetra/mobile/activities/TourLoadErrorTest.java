package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.views.TitleBarView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourLoadErrorTest {
	/** J3 error path: a listed tour whose data the server does not have gives "Unable to load this race", and OK goes back to the last tour. */
	@Test
	public void unloadableTourFromTheListFallsBackToTheLastTour() throws Exception {
		MainTabsActivity activity = RaceApp.launch(1).get();
		// the app's copy of the tour list gains a tour with no data on the server
		Path tours = Paths.get(NetUtils.filePathForBundleFile("bundle://tours.xml"));
		String list = new String(Files.readAllBytes(tours), StandardCharsets.UTF_8);
		Files.write(tours, list.replace("</tours>", "<tour><id>599</id><name>Lost Race</name><startTime>1717232400000</startTime>"
				+ "<finishTime>1717232400000</finishTime><timezone>120</timezone><numStages>1</numStages></tour></tours>").getBytes(StandardCharsets.UTF_8));

		((TitleBarView) activity.findViewById(R.id.sponsored_fragment_layout_title_bar_view)).getBackFrame().performClick();
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 10000));
		AlertDialog races = Screens.alert();
		assertEquals("Lost Race|Bauges Classic|Tour of the Three Lakes", Screens.dialogRows(races));
		shadowOf(races).clickOnItem(0);
		assertTrue(RaceApp.runUntil(() -> Screens.alert() != null, 30000));
		AlertDialog error = Screens.alert();
		assertEquals("Unable to load this race from the race list.", shadowOf(error).getMessage().toString());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(RaceApp.runUntil(() -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.stages.size() == 3, 30000));
		assertEquals(501, Tracker.getInstance().tour.tour_id);
		// (the sample dates are in the past; the stage simulation of the first start is not applied again)
		Screens.waitFor(activity, "The 2024 Tour of the Three Lakes is over.");
		assertTrue(String.join("|", Screens.tabs(activity.getTabWidget())), String.join("|", Screens.tabs(activity.getTabWidget())).startsWith("Live|Standings|Stages"));
	}
}
