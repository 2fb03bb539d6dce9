package com.welnetra.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** The tour family: tour, teams and stage routes through TourLoader, and today's stage (J1, J7, J11, J15, J16). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TourLoaderTest {
	private TourLoader loader;
	private Tour tour;

	@Before
	public void load() throws Exception {
		RaceData.setUp();
		loader = RaceData.loadTour();
		tour = loader.tour;
	}

	/** Stages in feed order, riders from teams.xml with their team, markers in course order, the route measured (with its distance adjustments) and markers put on it. */
	@Test
	public void tourTeamsAndRouteLoad() throws Exception {
		assertEquals(9, tour.tour_id);
		assertEquals(3, tour.stages.size());
		Stage stage1 = tour.stages.get(0);
		assertEquals(3, tour.getStageByNumber("3").getKeyNumber());
		assertTrue(tour.getStageByIndex(2).isTimeTrial());
		assertEquals(6, tour.riders.size());
		Rider ruiz = tour.getRiderByBib("13");
		assertEquals("Tomas Ruiz", ruiz.fullName);
		assertSame(tour.getTeamByCode("ALP"), ruiz.team);
		assertEquals(6, tour.ridersStillRacing);
		// climbs and the sprint between them, the finish last
		assertEquals("Col A|Town|Col B|Finish", names(stage1.course));

		// the route: metres become feet, distances add up along it, markers without a position go on it
		RaceData.write("tours/9/stage1.xml", "<stage><course><route><coordinates>6.0,45.0,100 6.0,45.5,300 6.0,46.0,200</coordinates></route></course></stage>");
		CoursePoint[] route = (CoursePoint[]) RaceData.loaded(loader, TourLoader.RouteLoaded, () -> loader.routeRequested(stage1));
		assertEquals(328.084, route[0].elevation, 0.001);
		stage1.course.setRoute(route);					// as Tracker joins them
		double leg = route[0].distanceTo(route[1]);
		assertEquals(34.5, leg, 0.5);
		assertEquals(leg + route[1].distanceTo(route[2]), route[2].distance, 1e-9);
		assertEquals(100, stage1.course.length, 0);
		assertSame(route[0], stage1.course.start.location);
		CoursePoint colA = stage1.course.climbs.get(0).location;
		assertEquals(45.0 + 0.5 * 30 / leg, colA.latitude, 1e-9);
		assertEquals((100 + 200 * 30 / leg) * 3.2808399, colA.elevation, 1e-6);
		assertEquals(46.0, stage1.course.finish.location.latitude, 1e-9);

		// a distance adjustment applies from its distance on: 1 for the first two legs (to 69), then 2
		RaceData.write("tours/9/stage3.xml", "<stage><course><route><distanceAdjustments>0,1 40,2</distanceAdjustments>"
				+ "<coordinates>6.0,45.0,100 6.0,45.5,300 6.0,46.0,200 6.0,46.5,200</coordinates></route></course></stage>");
		Stage stage3 = tour.stages.get(2);
		CoursePoint[] adjusted = (CoursePoint[]) RaceData.loaded(loader, TourLoader.RouteLoaded, () -> loader.routeRequested(stage3));
		stage3.course.setRoute(adjusted);
		assertEquals(4 * leg, adjusted[3].distance, 1e-6);

		// a route of one point is empty
		RaceData.write("tours/9/stage2.xml", "<stage><course><route><coordinates>6.0,45.0,100</coordinates></route></course></stage>");
		assertEquals(1, RaceData.events(loader, TourLoader.RouteEmpty, 1, () -> loader.routeRequested(tour.stages.get(1))).size());
		// Loaded was announced once, though tour and teams came in apart
		assertEquals(1, RaceData.tourLoaded.size());
	}

	/** A course's bounds and a marker given without elevations, and an empty teams element in the tour, still give the tour with the riders of teams.xml. */
	@Test
	public void tourLoadsWithPartsMissing() throws Exception {
		RaceData.write("tours/9/tour.xml", RaceData.TOUR.replace("<length>20</length>", "<length>20</length><bounds>6.0,45.0 6.5,46.0</bounds>")
				.replace("<name>Col A</name>", "<name>Col A</name><coordinates>6.0,45.2</coordinates>").replace("</stages>", "</stages><teams></teams>"));
		TourLoader again = new TourLoader();
		again.tourTemplate = loader.tourTemplate;
		again.teamsTemplate = loader.teamsTemplate;
		List<Integer> riders = new ArrayList<>();
		again.addEventListener(TourLoader.Loaded, event -> riders.add(again.tour.riders.size()));
		RaceData.events(again, TourLoader.Loaded, 1, () -> again.loadWithTourID(9));
		RaceData.settle();
		assertEquals(List.of(6), riders);
	}

	/** Today's stage is the stage whose day (in the race's timezone, +120) holds now; rest days and the ends of the tour. */
	@Test
	public void todaysStageFollowsTheRaceDay() {
		Stage stage1 = tour.stages.get(0), stage2 = tour.stages.get(1), stage3 = tour.stages.get(2);

		RaceData.setNow(1719955800000L);			// 07-02 21:30 UTC = 23:30 CEST
		tour.updateTodaysStage();
		assertSame(stage1, tour.todaysStage);
		assertTrue(tour.isLive);
		assertNull(tour.previousStage);
		assertSame(stage2, tour.nextStage);

		RaceData.setNow(1719959400000L);			// 07-02 22:30 UTC = 07-03 00:30 CEST
		tour.updateTodaysStage();
		assertSame(stage2, tour.todaysStage);
		assertSame(stage1, tour.previousStage);
		assertSame(stage3, tour.nextStage);

		RaceData.setNow(1720087200000L);			// 07-04: rest day
		tour.updateTodaysStage();
		assertNull(tour.todaysStage);
		assertTrue(tour.isRestDay);
		assertSame(stage2, tour.previousStage);
		assertSame(stage3, tour.nextStage);

		RaceData.setNow(1720260000000L);			// 07-06: over
		tour.updateTodaysStage();
		assertTrue(tour.isOver);
		assertFalse(tour.isLive);
		assertSame(stage3, tour.previousStage);
		assertNull(tour.nextStage);

		RaceData.setNow(1719828000000L);			// 07-01: not started
		tour.updateTodaysStage();
		assertFalse(tour.hasStarted);
		assertSame(stage1, tour.nextStage);
	}

	private static String names(Course course) {
		StringBuilder sb = new StringBuilder();
		for (CourseMarker marker : course.markers) sb.append(sb.length() > 0 ? "|" : "").append(marker.name);
		return sb.toString();
	}
}
