package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live GPS: the fix of today's stage through GpsLoader into the stage's rider groups (J7, J8). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsLoaderTest {
	private TourLoader tourLoader;
	private Tour tour;
	private Stage stage2;
	private final GpsLoader gpsLoader = new GpsLoader();

	@Before
	public void load() throws Exception {
		RaceData.setUp();
		tourLoader = RaceData.loadTour();
		tour = tourLoader.tour;
		tour.getRiderByBib("13").dnfReported = true;		// out of the race
		RaceData.setNow(1720008000000L);					// stage 2 is today
		tour.updateTodaysStage();
		stage2 = tour.todaysStage;
		gpsLoader.tour = tour;
		gpsLoader.template = "bundle://tours/$TOUR_ID$/gps.xml";
		// as Tracker joins them
		gpsLoader.addEventListener(GpsLoader.GpsLoaded, e -> ((StageEvent) e).stage.riderGroupsLoaded((ArrayList<RiderGroup>) e.data));
	}

	private ArrayList<RiderGroup> fix(long time) throws Exception {
		RaceData.write("tours/9/gps.xml", "<gps stage=\"92\" time=\"" + time + "\"><group name=\"peloton\" distance=\"40.5\" gap=\"150\"/>"
				+ "<group name=\"break\" distance=\"42.5\" speed=\"25.5\" bibs=\"12,31\"/><group name=\"gruppetto\" distance=\"38.5\" bibs=\"35\"/></gps>");
		return (ArrayList<RiderGroup>) RaceData.loaded(gpsLoader, GpsLoader.GpsLoaded, gpsLoader::start);
	}

	/** Lead group first; distance to go, distance and time gaps (reported, or estimated from the course); the peloton takes every rider still racing in no other group. */
	@Test
	public void groupsGapsAndRiders() throws Exception {
		ArrayList<RiderGroup> groups = fix(0);
		assertEquals("break peloton gruppetto", names(groups));
		RiderGroup lead = groups.get(0), peloton = groups.get(1), gruppetto = groups.get(2);
		assertEquals(57.5, lead.distanceToGo, 1e-9);
		assertEquals(25.5, lead.location.speed, 0);
		assertEquals(0, lead.timeGap);
		assertEquals(2, lead.reportedRiderCount);
		assertEquals(2.0, peloton.distanceGap, 1e-9);
		assertEquals(150000, peloton.timeGap);
		assertEquals(4.0, gruppetto.distanceGap, 1e-9);
		assertEquals(720000, gruppetto.timeGap);		// 4 miles at 20 mph without a route
		assertEquals("12 31", bibs(lead.riders));
		assertEquals("11 32", bibs(peloton.riders));
		assertEquals("35", bibs(gruppetto.riders));

		// the stage: lead group, distance to go, next marker
		assertSame(stage2.getRiderGroup("break"), stage2.leadRiderGroup);
		assertTrue(stage2.leadRiderGroup.isLeadGroup);
		assertEquals(3, stage2.riderGroups.size());
		assertEquals(57.5, stage2.distanceToGo, 1e-9);
		assertEquals("Col C", stage2.nextMarker.name);
		assertEquals(37.5, stage2.nextMarkerDistance, 1e-9);

		// a fix of another stage is not today's
		List<?> more = RaceData.events(gpsLoader, GpsLoader.GpsLoaded, 0, () -> {});
		RaceData.write("tours/9/gps.xml", "<gps stage=\"91\"><group name=\"peloton\" distance=\"10\"/></gps>");
		gpsLoader.start();
		RaceData.settle();
		assertEquals(0, more.size());
		assertEquals(3, stage2.riderGroups.size());
	}

	/** With the route, groups sit on it; a fix older than now moves every group on for its age, at most 300 s of riding. */
	@Test
	public void oldFixMovesGroupsOnAlongTheRoute() throws Exception {
		RaceData.write("tours/9/stage2.xml", "<stage><course><route><coordinates>6.0,45.0,300 6.0,46.5,300</coordinates></route></course></stage>");
		stage2.course.setRoute((CoursePoint[]) RaceData.loaded(tourLoader, TourLoader.RouteLoaded, () -> tourLoader.routeRequested(stage2)));
		Stage.adjustRiderGroupsFromTimestamp = true;		// the params' default
		long fixTime = System.currentTimeMillis() - 600000;
		fix(fixTime);
		RiderGroup lead = stage2.leadRiderGroup, peloton = stage2.pelotonRiderGroup;
		double moved = lead.getDistance() - 42.5;
		assertTrue("moved " + moved, moved > 2.0 && moved < 2.1);		// 5 minutes at 24.2 mph on the flat
		assertEquals(fixTime + 300000, lead.getTimestamp());
		assertEquals(40.5 + moved, peloton.getDistance(), 1e-9);
		assertEquals(45.0 + 1.5 * lead.getDistance() / 100, lead.location.latitude, 1e-9);
		assertEquals(100 - lead.getDistance(), stage2.distanceToGo, 1e-9);
	}

	private static String names(List<RiderGroup> groups) {
		StringBuilder sb = new StringBuilder();
		for (RiderGroup group : groups) sb.append(sb.length() > 0 ? " " : "").append(group.name);
		return sb.toString();
	}

	private static String bibs(List<Rider> riders) {
		List<String> bibs = new ArrayList<>();
		for (Rider rider : riders) bibs.add(rider.bib);
		bibs.sort(null);
		return String.join(" ", bibs);
	}
}
