package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourPickTest {
	/** J2: at the first launch the app reads the tour list (both past) and loads the newest tour that has started, and remembers it. */
	@Test
	public void launchLoadsTheNewestStartedTourOfTheList() throws Exception {
		RaceApp.launch(-1);

		List<Long> listed = new ArrayList<>();
		for (Tour tour : Tracker.getInstance().toursOldToNew) listed.add(tour.tour_id);
		assertEquals(List.of(502L, 501L), listed);
		assertEquals(501, Tracker.getInstance().tour.tour_id);
		assertEquals("Tour of the Three Lakes", Tracker.getInstance().tour.name);
		assertEquals(501, UserDefaults.getInstance().getLong("lastTourID", 0));
	}
}
