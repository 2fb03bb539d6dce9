package com.welnetra.mobile.model;

import static com.welnetra.mobile.model.RaceData.bibs;
import static com.welnetra.mobile.model.RaceData.gaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The results family: standings, stage results and provisional results through their loaders, and the virtual standings (J7, J14). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandingsLoaderTest {
	/** GC after stage 1 without positions (ranked by time), KOM with positions out of feed order, teams, 13 out of the race. */
	private static final String STANDINGS = "<results number=\"1\" timestamp=\"1000\"><overall>"
			+ "<standings><rider bib=\"31\" time=\"36030000\"/><rider bib=\"11\" time=\"36000000\"/><rider bib=\"12\" time=\"36100000\"/>"
			+ "<rider bib=\"35\" time=\"36000000\"/><rider bib=\"32\" time=\"36200000\"/></standings>"
			+ "<kom><rider bib=\"12\" points=\"3\" position=\"2\"/><rider bib=\"35\" points=\"5\" position=\"1\"/></kom>"
			+ "<teams><team code=\"CVR\" time=\"108230000\"/><team code=\"ALP\" time=\"108100000\"/></teams>"
			+ "<dnf><rider bib=\"13\" stage=\"1\" reason=\"crash\"/></dnf>"
			+ "</overall><stages><stage bib=\"11\" time=\"15000000\"/></stages></results>";

	private Tour tour;
	/**
	 * A new loader per test; load points its template at the STANDINGS file.
	 */
	private StandingsLoader standingsLoader = new StandingsLoader();

	@Before
	public void load() throws Exception {
		RaceData.setUp();
		tour = RaceData.loadTour().tour;
		standingsLoader.tour = tour;
		standingsLoader.template = RaceData.write("tours/9/standings.xml", STANDINGS);
		// Asked once before any standings arrive; its result is discarded.
		tour.getStandings();
		// The test, not a listener, hands the loaded standings to the tour.
		tour.standingsLoaded((Standings) RaceData.loaded(standingsLoader, StandingsLoader.StandingsLoaded, standingsLoader::loadStandings));
	}

	/** GC by time with equal times in feed order, positions and gaps; points ordered by position; leaders, abandons, stage wins; older standings ignored. */
	@Test
	public void standingsRankRidersAndSetLeaders() throws Exception {
		Standings standings = tour.getStandings();
		// 11 and 35 tie at 36000000 and keep feed order (11 first); then come 31 at 36030000, 12
		// at 36100000 and 32 at 36200000.
		assertEquals("11 35 31 12 32", bibs(standings.gcLeaders));
		// Gaps to the leader's 36000000: 30000 for 31, 100000 for 12, 200000 for 32.
		assertEquals(List.of(0L, 0L, 30000L, 100000L, 200000L), gaps(standings.gcLeaders));
		assertTrue(standings.gcLeaders.get(1).isSameTime);
		assertFalse(standings.gcLeaders.get(2).isSameTime);
		// KOM follows position, not feed order, and its gap is in points: 5 − 3 = 2.
		assertEquals("35 12", bibs(standings.komLeaders));
		assertEquals(2, standings.komLeaders.get(1).gap);
		// ALP at 108100000 leads CVR at 108230000 by 130000.
		assertEquals("ALP", standings.teamLeaders.get(0).team.code);
		assertEquals(130000, standings.teamLeaders.get(1).gap);

		assertEquals("11", tour.gcLeader.bib);
		assertEquals(2, tour.getRiderByBib("35").position);
		assertEquals(100000, tour.getRiderByBib("12").timeGap);
		assertEquals("35", tour.komLeader.bib);
		assertEquals("ALP", tour.teamLeader.code);
		Rider ruiz = tour.getRiderByBib("13");
		// The dnf entry names bib 13 while the teams file has 013, yet both resolve to the same
		// rider; stage 1 becomes index 0.
		assertEquals(List.of(ruiz), tour.dnf);
		// Six riders less the one out.
		assertEquals(5, tour.ridersStillRacing);
		assertEquals("crash", ruiz.dnfReason);
		assertEquals(0, ruiz.dnfStageIndex);
		// The stages block names the stage 1 winner, who counts toward ALP's stage wins.
		assertEquals("11", tour.stages.get(0).stageWinner.rider.bib);
		assertEquals(1, tour.getTeamByCode("ALP").stageWins);

		// standings not newer than those held are dropped
		List<?> later = RaceData.events(standingsLoader, StandingsLoader.StandingsLoaded, 0, () -> {});
		// The rewritten file's timestamp is 900, below the 1000 already held.
		RaceData.write("tours/9/standings.xml", STANDINGS.replace("1000", "900"));
		standingsLoader.loadStandings();
		RaceData.settle();
		// later was taken with a count of 0, so events returned at once and the list only gathers
		// what arrives afterwards.
		assertEquals(0, later.size());
	}

	/** Virtual GC while stage 2 is raced: group time gaps added to the GC times, a group never less than one ahead of it; none while the leader is in no group. */
	@Test
	public void virtualStandingsFollowTheGroupsOnTheRoad() throws Exception {
		// Moves the model clock into stage 2's day, so updateTodaysStage makes it today's stage
		// and GPS for stage 92 applies.
		RaceData.setNow(1720008000000L);			// stage 2 is today
		tour.updateTodaysStage();
		GpsLoader gpsLoader = new GpsLoader();
		gpsLoader.tour = tour;
		gpsLoader.template = "bundle://tours/9/gps.xml";
		// Passes the GPS groups to the stage; the tour's VirtualStandingsLoaded awaited below
		// follows from this.
		gpsLoader.addEventListener(GpsLoader.GpsLoaded, e -> ((StageEvent) e).stage.riderGroupsLoaded((ArrayList<RiderGroup>) e.data));

		RaceData.write("tours/9/gps.xml", "<gps stage=\"92\"><group name=\"break\" distance=\"42.5\" bibs=\"12\"/>"
				+ "<group name=\"peloton\" distance=\"40.5\" gap=\"150\"/><group name=\"gruppetto\" distance=\"38\" gap=\"100\" bibs=\"32\"/></gps>");
		RaceData.events(tour, Tour.VirtualStandingsLoaded, 1, gpsLoader::start);
		ArrayList<Result> virtual = tour.virtualStandings.gcLeaders;
		assertEquals("12 11 35 31 32", bibs(virtual));
		// 12 in the break keeps its 36100000 and leads; the peloton's 150000 puts 11 and 35 at
		// 36150000 (gap 50000) and 31 at 36180000 (80000); the gruppetto reports 100 s but rides
		// behind the peloton, so it takes 150000 too: 36200000 + 150000 − 36100000 = 250000.
		assertEquals(List.of(0L, 50000L, 50000L, 80000L, 250000L), gaps(virtual));
		assertTrue(virtual.get(2).isSameTime);
		// The standings held stay as they were.
		assertEquals("11 35 31 12 32", bibs(tour.getStandings().gcLeaders));

		RaceData.write("tours/9/gps.xml", "<gps stage=\"92\"><group name=\"break\" distance=\"42.5\" bibs=\"12\"/>"
				+ "<group name=\"chase\" distance=\"41\" bibs=\"31,35\"/></gps>");
		RaceData.events(tour, Tour.VirtualStandingsLoaded, 1, gpsLoader::start);
		// 11, the GC leader, is in neither group, so the virtual GC is empty.
		assertEquals(0, tour.virtualStandings.gcLeaders.size());
	}

	/** Stage results fill the climbs, the sprint and the finish in course order; provisional results are taken only when newer and for a known stage. */
	@Test
	public void stageAndProvisionalResults() throws Exception {
		Stage stage1 = tour.stages.get(0);
		ResultsLoader resultsLoader = new ResultsLoader();
		resultsLoader.tour = tour;
		// The written file's URL becomes the template, with stage1 swapped for the placeholder.
		resultsLoader.template = RaceData.write("tours/9/stage1results.xml", "<results version=\"2\">"
				+ "<stage><rider bib=\"11\" time=\"15000000\"/><rider bib=\"35\" time=\"15000000\"/><rider bib=\"31\" time=\"15030000\"/></stage>"
				+ "<kom><marker><rider bib=\"35\" points=\"3\"/><rider bib=\"12\" points=\"2\"/></marker><marker><rider bib=\"12\" points=\"5\"/></marker>"
				+ "<marker><rider bib=\"31\" points=\"10\"/></marker></kom><sprint><marker><rider bib=\"12\" points=\"20\"/></marker></sprint></results>")
				.replace("stage1", "stage$STAGE_NUMBER$");
		stage1.resultsLoaded((Results) RaceData.loaded(resultsLoader, ResultsLoader.ResultsLoaded, () -> resultsLoader.loadResults(stage1)));
		// 11 and 35 tie at 15000000 and keep feed order; 31 is 15030000 − 15000000 = 30000 behind.
		assertEquals("11 35 31", bibs(stage1.getResults().stageWinners));
		assertEquals(30000, stage1.getResults().stageWinners.get(2).gap);
		Course course = stage1.course;
		// The three kom markers go, in course order, to Col A at 30, Col B at 60 and the finish at
		// 100.
		assertEquals("35 12", bibs(course.getClimbByIndex(0).results));
		assertEquals("12", bibs(course.getClimbByIndex(1).results));
		assertEquals("31", bibs(course.finish.results));
		assertEquals(20, course.getSprintByIndex(0).results.get(0).value);
		assertEquals(100, stage1.distanceCovered, 0);

		ProvisionalResultsLoader provisionalLoader = new ProvisionalResultsLoader();
		provisionalLoader.tour = tour;
		provisionalLoader.template = "bundle://tours/9/provisional.xml";
		// Here a listener hands each provisional answer to the tour, so loaded counts every event
		// sent.
		provisionalLoader.addEventListener(ProvisionalResultsLoader.ProvisionalResultsLoaded, e -> tour.provisionalResultsLoaded((ProvisionalResults) e.data));
		List<?> loaded = RaceData.events(provisionalLoader, ProvisionalResultsLoader.ProvisionalResultsLoaded, 0, () -> {});
		tour.getProvisionalResults();
		String provisional = "<results number=\"2\" timestamp=\"2000\"><stage><rider bib=\"31\" time=\"9065000\"/><rider bib=\"11\" time=\"9073000\"/></stage>"
				+ "<overall><standings><rider bib=\"31\" time=\"45095000\"/><rider bib=\"11\" time=\"45073000\"/></standings></overall></results>";
		// The first answer is taken; the second, at 1500, is older than the 2000 held; the third
		// is newer but names stage 7, which the tour lacks, so only one event is sent.
		for (String answer : new String[] { provisional, provisional.replace("2000", "1500"), provisional.replace("number=\"2\" timestamp=\"2000\"", "number=\"7\" timestamp=\"3000\"") }) {
			RaceData.write("tours/9/provisional.xml", answer);
			provisionalLoader.loadResults();
			RaceData.settle();
		}
		assertEquals(1, loaded.size());
		ProvisionalResults results = tour.getProvisionalResults();
		// Stage number 2 resolves to the tour's second stage.
		assertSame(tour.stages.get(1), results.stage);
		assertEquals("31 11", bibs(results.stageWinners));
		// 31 wins the stage, yet 11 at 45073000 leads the GC over 31 at 45095000 by 22000.
		assertEquals("11 31", bibs(results.gcLeaders));
		assertEquals(22000, results.gcLeaders.get(1).gap);
	}

	/** A replay of a later stage drops the standings held, also in a tour whose first stage does not count. */
	@Test
	public void replayOfAnotherStageDropsTheStandingsHeld() {
		// The replay time lies one hour after stage 3 starts, so the standings held after stage 1
		// no longer apply.
		tour.firstStageDoesNotCount = true;
		tour.setReplayTime(tour.stages.get(2).startTime + 3600000L);
		assertEquals(0, tour.getStandings().gcLeaders.size());
	}
}
