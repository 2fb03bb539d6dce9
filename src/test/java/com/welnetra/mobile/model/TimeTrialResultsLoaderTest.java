package com.welnetra.mobile.model;

import static com.welnetra.mobile.model.RaceData.bibs;
import static com.welnetra.mobile.model.RaceData.gaps;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Time-trial times through TimeTrialResultsLoader into today's stage 3, and the virtual GC they give (J9, J14). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeTrialResultsLoaderTest {
	private static final long T = 1720177200000L;		// first start, 07-05 13:00 CEST
	private static final String START_LIST = "<startlist>" + start(31, 10) + start(35, 0) + start(11, 8) + start(12, 2) + start(32, 4) + start(13, 6) + "</startlist>";
	private static final String SPLITS = "<split distance=\"7.00\">" + times("31:840 11:830 12:870 35:880 32:800 13:900") + "</split>"
			+ "<split>" + times("31:1500 11:1450 12:1560 35:1580 32:1400 13:1600") + "</split>";
	private static final String FINISH = times("35:2400 12:2350 32:2300 13:2450");

	private Tour tour;
	private Stage stage3;
	private final TimeTrialResultsLoader loader = new TimeTrialResultsLoader();

	private static String start(int bib, int minutes) {
		return "<rider bib=\"" + bib + "\" startTime=\"" + (T + minutes * 60000L) + "\"/>";
	}

	/** "bib:seconds ..." as rows in ms. */
	private static String times(String rows) {
		StringBuilder sb = new StringBuilder();
		for (String row : rows.split(" ")) sb.append("<rider bib=\"").append(row.split(":")[0]).append("\" time=\"").append(Long.parseLong(row.split(":")[1]) * 1000).append("\"/>");
		return sb.toString();
	}

	@Before
	public void load() throws Exception {
		RaceData.setUp();
		tour = RaceData.loadTour().tour;
		RaceData.setNow(T + 3600000);				// stage 3 is today
		tour.updateTodaysStage();
		stage3 = tour.todaysStage;
		loader.tour = tour;
		loader.template = "bundle://tours/$TOUR_ID$/stage$STAGE_NUMBER$tt.xml";
		// as Tracker joins them
		loader.addEventListener(TimeTrialResultsLoader.TimeTrialResultsLoaded, e -> ((StageEvent) e).stage.timeTrialResultsLoaded((TimeTrialResults) e.data));
	}

	private TimeTrialResults load(int version, String finish) throws Exception {
		RaceData.write("tours/9/stage3tt.xml", "<timetrial version=\"" + version + "\">" + START_LIST + SPLITS + "<finish>" + finish + "</finish></timetrial>");
		return (TimeTrialResults) RaceData.loaded(loader, TimeTrialResultsLoader.TimeTrialResultsLoaded, () -> loader.loadTimeTrialResults(stage3));
	}

	/** Start list in start order; splits (distance from the feed or the course's split marker) and finish fastest first with gaps and speeds; recent finishers latest first; riders on course. */
	@Test
	public void startListSplitsAndFinish() throws Exception {
		TimeTrialResults results = load(3, FINISH);
		assertEquals("35 12 32 13 11 31", bibs(results.startList));
		assertEquals(3, results.startedCount(T + 5 * 60000));
		assertEquals(7.0, results.splits.get(0).distance, 0);
		assertEquals(12.6, results.splits.get(1).distance, 0);
		TimeTrialSplit split1 = results.splits.get(0);
		assertEquals("32 11 31 12 35 13", bibs(split1.results));
		assertEquals(30000, split1.results.get(1).timeGap);
		assertEquals(31.5, split1.results.get(0).averageSpeed, 1e-9);
		assertEquals("32 12 35 13", bibs(results.finishTimes));
		assertEquals(List.of(1L, 2L, 3L, 4L), positions(results.finishTimes));
		assertEquals(150000, results.finishTimes.get(3).timeGap);
		assertEquals(20 / (2300000 / 3600000.0), results.finishTimes.get(0).averageSpeed, 1e-9);
		assertEquals("13 32 12 35", bibs(results.recentFinishTimes));

		// on the stage: starters long gone leave the start list; those started without a finish are on course
		TimeTrialResults shown = stage3.getTimeTrialResults();
		assertEquals(0, shown.startList.size());
		assertEquals("11 31", bibs(shown.getDataForTypeAndIndex(TimeTrialResults.ON_COURSE, 0)));
		assertEquals("31 13 11 12 32 35", bibs(shown.getDataForTypeAndIndex(TimeTrialResults.RECENT_SPLIT_TIMES, 1)));
		assertEquals("32", stage3.course.getSplitByIndex(1).splitResults.get(0).rider.bib);
	}

	/** Virtual GC in the time trial: GC times plus the finish times once the top riders all have one, else plus the last split they all reached. */
	@Test
	public void virtualGcFromFinishOrLastSplit() throws Exception {
		StandingsLoader standingsLoader = new StandingsLoader();
		standingsLoader.tour = tour;
		standingsLoader.template = RaceData.write("tours/9/standings.xml", "<results number=\"2\"><overall><standings>"
				+ "<rider bib=\"31\" time=\"45000000\"/><rider bib=\"11\" time=\"45020000\"/><rider bib=\"12\" time=\"45100000\"/>"
				+ "<rider bib=\"35\" time=\"45200000\"/><rider bib=\"32\" time=\"45300000\"/><rider bib=\"13\" time=\"45400000\"/></standings></overall></results>");
		tour.getStandings();
		tour.standingsLoaded((Standings) RaceData.loaded(standingsLoader, StandingsLoader.StandingsLoaded, standingsLoader::loadStandings));

		List<?> virtualLoaded = RaceData.events(tour, Tour.VirtualStandingsLoaded, 0, () -> {});
		load(3, FINISH);
		RaceData.settle();
		assertEquals(1, virtualLoaded.size());
		ArrayList<Result> virtual = tour.virtualStandings.gcLeaders;
		assertEquals("11 31 12 32 35 13", bibs(virtual));		// from the 12.6-mile split
		assertEquals(List.of(0L, 30000L, 190000L, 230000L, 310000L, 530000L), gaps(virtual));

		load(4, FINISH + times("11:2290 31:2320"));
		RaceData.settle();
		assertEquals(2, virtualLoaded.size());
		assertEquals("11 31 12 35 32 13", bibs(virtual));		// from the finish
		assertEquals(List.of(0L, 10000L, 140000L, 290000L, 290000L, 540000L), gaps(virtual));
	}

	private static List<Long> positions(List<TimeTrialResult> rows) {
		List<Long> positions = new ArrayList<>();
		for (TimeTrialResult row : rows) positions.add(row.position);
		return positions;
	}
}
