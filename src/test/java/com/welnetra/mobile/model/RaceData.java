package com.welnetra.mobile.model;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The model tests' own small race, written as bundle:// files in the files folder and read through
 * the app's loaders. Two teams of three, three stages in timezone +120: stage 1 on 2024-07-02,
 * stage 2 on 07-03, a rest day, stage 3 (a time trial with two split markers) on 07-05.
 */
final class RaceData {
	static final String TOUR = "<tour><id>9</id><name>Test Tour</name><timezone>120</timezone><stages>"
			+ stage(91, 1, 1719914400000L, "stage", "<length>100</length><finish><distance>100</distance></finish>"
					+ "<climbs><climb><name>Col A</name><distance>30</distance></climb><climb><name>Col B</name><distance>60</distance></climb></climbs>"
					+ "<sprints><sprint><name>Town</name><distance>45</distance></sprint></sprints>")
			+ stage(92, 2, 1719999000000L, "stage", "<length>100</length><finish><distance>100</distance></finish>"
					+ "<climbs><climb><name>Col C</name><distance>80</distance></climb></climbs>")
			+ stage(93, 3, 1720177200000L, "time-trial", "<length>20</length>"
					+ "<splits><split><distance>7</distance></split><split><distance>12.6</distance></split></splits>")
			+ "</stages></tour>";

	static final String TEAMS = "<teams>"
			+ "<team code=\"ALP\" name=\"Alpina\"><riders><rider bib=\"11\" name=\"Marco VALENTI\"/><rider bib=\"12\" name=\"Pietro GALLI\"/>"
			+ "<rider bib=\"013\" name=\"Tomas RUIZ\"/></riders></team>"
			+ "<team code=\"CVR\" name=\"Cavira\"><riders><rider bib=\"31\" name=\"Julien MOREAU\"/><rider bib=\"32\" name=\"Hugo LAMBERT\"/>"
			+ "<rider bib=\"35\" name=\"Mathis GIRARD\"/></riders></team></teams>";

	private static String stage(long id, int number, long start, String type, String course) {
		return "<stage><id>" + id + "</id><number>" + number + "</number><startTime>" + start + "</startTime><timezone>120</timezone>"
				+ "<type>" + type + "</type><course>" + course + "</course></stage>";
	}

	/** The app's settings for local files, as BaseApplication sets them at start. */
	static void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		UserDefaults.context = context;
		ResourceUtils.context = context;
		NetUtils.PLATFORM_BUNDLE = NetUtils.PLATFORM_DOCUMENTS = context.getFilesDir().getAbsolutePath() + "/";
	}

	/** Writes a test file and gives its bundle:// URL. */
	static String write(String name, String xml) throws Exception {
		File file = new File(NetUtils.PLATFORM_BUNDLE + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		return "bundle://" + name;
	}

	/** Runs start, then the main looper until the dispatcher has sent count events of type. */
	static List<Event> events(EventDispatcher dispatcher, String type, int count, Runnable start) throws Exception {
		List<Event> got = new ArrayList<>();
		dispatcher.addEventListener(type, got::add);
		start.run();
		assertTrue(type + " not sent", RaceApp.runUntil(() -> got.size() >= count, 10000));
		return got;
	}

	/** Runs the main looper until no fetch is under way and every answer has been handled. */
	static void settle() throws InterruptedException {
		int quiet = 0;
		for (long end = System.currentTimeMillis() + 10000; quiet < 3 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			Screens.idle();
			quiet = (XMLLoader.loadingCount == 0) ? quiet + 1 : 0;
		}
	}

	/** The data of the first event of type sent after start. */
	static Object loaded(EventDispatcher dispatcher, String type, Runnable start) throws Exception {
		return events(dispatcher, type, 1, start).get(0).data;
	}

	static List<Event> tourLoaded;

	/** Loads the test tour and its teams through TourLoader. */
	static TourLoader loadTour() throws Exception {
		TourLoader loader = new TourLoader();
		write("tours/9/tour.xml", TOUR);
		loader.tourTemplate = "bundle://tours/$TOUR_ID$/tour.xml";
		loader.teamsTemplate = write("tours/9/teams.xml", TEAMS);
		loader.stageTemplate = "bundle://tours/$TOUR_ID$/stage$STAGE_NUMBER$.xml";
		tourLoaded = events(loader, TourLoader.Loaded, 1, () -> loader.loadWithTourID(9));
		return loader;
	}

	/** The bibs of results or time-trial rows (without leading zeros), in order, space-separated. */
	static String bibs(List<?> rows) {
		StringBuilder sb = new StringBuilder();
		for (Object row : rows) sb.append(sb.length() > 0 ? " " : "").append(row instanceof Result ? ((Result) row).rider.bibWithoutZeros : ((TimeTrialResult) row).rider.bibWithoutZeros);
		return sb.toString();
	}

	/** The gaps of results, in order. */
	static List<Long> gaps(List<Result> results) {
		List<Long> gaps = new ArrayList<>();
		for (Result result : results) gaps.add(result.gap);
		return gaps;
	}

	/** Moves the model's clock (Tour.getNow) to the given time. */
	static void setNow(long time) {
		Tour.days = Tour.hours = 0;
		Tour.minutes = Math.round((time - System.currentTimeMillis()) / 60000.0);
	}
}
