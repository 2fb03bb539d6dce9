package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsLoader;
import com.welnetra.mobile.model.GpsReport;
import com.welnetra.mobile.model.GpsReportGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.ProfileView;
import com.welnetra.mobile.views.StageMapView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live tab's profile and map on stage 2. */
@RunWith(RobolectricTestRunner.class)
public class LiveProfileMapTest {
	/**
	 * J11: the live profile labels the climbs, the sprint and the finish with their distances and
	 * the groups on the road; tapping the break on it lists its riders. The live map puts the same
	 * markers and the groups on the route, also those without a position of their own when the
	 * route loads after an old fix.
	 */
	@Test
	public void profileAndMapShowMarkersAndGroups() throws Exception {
		LiveTabActivity live = LiveScreens.launch(1);
		Fragment profile = LiveScreens.tap(live, "Profile");
		assertTrue(profile instanceof LiveProfileFragment);
		View inner = ((HorizontalScrollView) Screens.find(profile.getView(), ProfileView.class).getChildAt(0)).getChildAt(0);
		RaceApp.runUntil(() -> drawnAnnotations(inner).size() >= 9, 10000);		// route and groups in
		List<BaseAnnotation> annotations = drawnAnnotations(inner);
		List<String> labels = new ArrayList<>();
		for (BaseAnnotation annotation : annotations) labels.add(annotation.labelView.text);
		String shown = String.join("|", labels);
		assertTrue(shown, shown.startsWith("Chambery|Col de Couz · Km 9.8|Col du Granier · Km 34.0|Saint-Pierre-d'Albigny · Km 55.6|Le Revard · Km 82.8|Le Revard · Km 82.8|"));
		assertTrue(shown, shown.matches(".*\\|Gruppetto · \\+9:23\\|Peloton · \\+4:35\\|Break · [0-9.]+ km to go"));

		BaseAnnotation.View breakIcon = annotations.get(annotations.size() - 1).imageView;
		tap(inner, breakIcon.x + breakIcon.width / 2, breakIcon.y + breakIcon.height / 2);
		Fragment riders = LiveScreens.settle(live);
		assertTrue(riders instanceof RidersWithJerseysFragment);
		String ridersShown = Screens.text(riders.getView());
		assertTrue(ridersShown, ridersShown.startsWith("Pietro Galli\n#12 · Alpina Racing\n+2:06\nDiego Herrera\n#43 · Denmore Racing\n+2:33\nIker Etxeberria\n"));

		Fragment map = LiveScreens.tap(live, "Map");
		assertTrue(map instanceof LiveStageMapFragment);
		StageMapView mapView = Screens.find(map.getView(), StageMapView.class);
		RaceApp.runUntil(() -> titles(mapView).contains("Gruppetto"), 10000);
		List<String> markers = titles(mapView);
		assertEquals("[Chambery, Col de Couz, Col du Granier, Saint-Pierre-d'Albigny, Le Revard, Le Revard, Break, Peloton, Gruppetto]", markers.toString());

		// A fix over five minutes old where only the lead has a position, the route loading after
		// it: the other groups still land on the route at their distances.
		Stage stage = Tracker.getInstance().tour.todaysStage;
		stage.course.unloadData();
		GpsReport report = new GpsReport();
		report.timestamp = System.currentTimeMillis() - 600000;
		for (String name : new String[] {"break", "chasers", "peloton"}) {
			GpsReportGroup group = new GpsReportGroup();
			group.name = name;
			group.distance = 40 - 2 * report.groups.size();
			report.groups.add(group);
		}
		report.groups.get(0).latitude = 45.61234;
		report.groups.get(0).longitude = 6.21234;
		stage.riderGroupsLoaded(GpsLoader.riderGroupsFromGpsReport(stage, report));
		stage.course.getRoute();
		assertTrue(RaceApp.runUntil(() -> stage.course.routeIsLoaded() && titles(mapView).contains("Chasers"), 10000));
		for (Marker marker : mapView.getMap().getMarkers()) {
			int at = Arrays.asList("Break", "Chasers", "Peloton").indexOf(marker.getTitle());
			CoursePoint on = stage.course.coursePointAtDistance(40 - 2 * at);
			if (at > 0) assertEquals(marker.getTitle(), new LatLng(on.latitude, on.longitude), marker.getPosition());
		}
	}

	/** Draws the profile as the screen would and gives its annotations in drawing order. */
	@SuppressWarnings("unchecked")
	private static List<BaseAnnotation> drawnAnnotations(View inner) {
		Screens.layout(inner);
		inner.draw(new Canvas(Bitmap.createBitmap(inner.getWidth(), inner.getHeight(), Bitmap.Config.ARGB_8888)));
		try {
			Field field = inner.getClass().getDeclaredField("annotations");
			field.setAccessible(true);
			return (List<BaseAnnotation>) field.get(inner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The titles of the map's markers, in the order they were put on it. */
	private static List<String> titles(StageMapView map) {
		List<String> titles = new ArrayList<>();
		if (map.getMap() == null) return titles;
		for (Marker marker : map.getMap().getMarkers())
			if (marker.getTitle() != null && marker.getTitle().length() > 0) titles.add(marker.getTitle());
		return titles;
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(up);
	}
}
