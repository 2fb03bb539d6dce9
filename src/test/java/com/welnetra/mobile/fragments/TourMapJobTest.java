/*
 * Checks the tour map tab: the app is launched, the tab is switched on, and the test waits up to
 * 20000 ms for the map to carry markers. It then counts three route lines and, for each marker
 * whose title equals a stage's localized name, records "title | snippet" and checks the pin sits
 * near that stage's route. Markers with any other title are skipped. The helper measures a
 * position's distance to the nearest route point by linear scan.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.views.TourMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourMapJobTest {
	/**
	 * J20: with the Tour map tab turned on, the map shows once every stage's route has loaded, with
	 * the routes drawn and one pin per stage (stage name, description and length).
	 */
	@Test
	public void tourMapHasOnePinPerStage() throws Exception {
		MainTabsActivity main = RaceApp.launch(2).get();
		Tracker.getInstance().setIncludeTourMapTab(true);

		Activity tab = Screens.tab(main, "tour_map");
		TourMapView view = Screens.find(tab.getWindow().getDecorView(), TourMapView.class);
		// getMap is checked for null first because the map can be absent until it is ready.
		RaceApp.runUntil(() -> view.getMap() != null && view.getMap().getMarkers().size() > 0, 20000);
		GoogleMap map = view.getMap();
		assertEquals(3, map.getPolylines().size());

		List<String> pins = new ArrayList<>();
		// The pins list follows the map's marker order, so the expected list below also fixes the
		// order stages' pins were added.
		for (Marker marker : map.getMarkers())
			for (Stage stage : Tracker.getInstance().tour.stages)
				if (marker.getTitle().equals(StringHelper.localizedStageName(stage))) {
					pins.add(marker.getTitle() + " | " + marker.getSnippet());
					// on the stage's own route (route points lie about a kilometre apart)
					assertTrue(marker.getTitle(), nearestMiles(stage.course.getRoute(), marker.getPosition()) < 1);
				}
		assertEquals(Arrays.asList("Annecy - Aix-les-Bains | A flat opening stage around the lakes, made for the sprinters. · 134.8 km",
				"Chambery - Le Revard | The queen stage: Col du Granier and a summit finish on Le Revard. · 82.8 km",
				"Aix-les-Bains - Aix-les-Bains (ITT) | A rolling individual time trial that decides the race. · 30.1 km"), pins);
	}

	/**
	 * Wraps the position in a CoursePoint and keeps the smallest distanceTo over every route
	 * point; an empty route gives Double.MAX_VALUE, so the caller's below-1 check fails.
	 */
	private static double nearestMiles(CoursePoint[] route, LatLng position) {
		CoursePoint at = new CoursePoint();
		at.latitude = position.latitude;
		at.longitude = position.longitude;
		double nearest = Double.MAX_VALUE;
		for (CoursePoint point : route) nearest = Math.min(nearest, point.distanceTo(at));
		return nearest;
	}
}
