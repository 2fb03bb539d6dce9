package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.UserDefaults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the launch-time tour pick (J2): ToursManager.loadTours/toursLoaded on a tours list with dates around now. */
@RunWith(RobolectricTestRunner.class)
public class ToursManagerTest {
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;
	private final long now = System.currentTimeMillis();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A live tour wins (the one with most stages); the last tour is reopened within its window, not after it;
	 * between a finished tour and the next one the finished one stays until halfway between them, at most
	 * two days after its finish.
	 */
	@Test
	public void launchPicksByLiveThenLastTourThenDate() throws Exception {
		String finishedYesterday = tour(1, now - 3 * DAY, now - DAY, 3);
		String inTenDays = tour(2, now + 10 * DAY, now + 12 * DAY, 3);
		// finished tour, next one far away: kept until two days after its finish (not the next tour at once)
		assertEquals(1, pick(finishedYesterday, inTenDays));
		// halfway between a finish 42 h ago and a start in 36 h has passed: the next tour
		assertEquals(2, pick(tour(1, now - 4 * DAY, now - 42 * HOUR, 3), tour(2, now + 36 * HOUR, now + 3 * DAY, 1)));
		// live tours beat the date choice; of two live tours the one with more stages
		assertEquals(4, pick(finishedYesterday, inTenDays, tour(3, now - HOUR, now + HOUR, 1), tour(4, now - DAY, now + DAY, 5)));

		// the last tour, used an hour ago, is reopened by its id alone
		UserDefaults.getInstance().setLong("lastTourID", 77);
		UserDefaults.getInstance().setLong("lastTimeUsed", now - HOUR);
		assertEquals(77, pick(finishedYesterday, inTenDays));
		// ... but not 30 hours later (the window is 24 hours)
		UserDefaults.getInstance().setLong("lastTimeUsed", now - 30 * HOUR);
		assertEquals(1, pick(finishedYesterday, inTenDays));
	}

	private static String tour(long id, long start, long finish, int stages) {
		return "<tour><id>" + id + "</id><name>Tour " + id + "</name><startTime>" + start + "</startTime><finishTime>" + finish
				+ "</finishTime><timezone>0</timezone><numStages>" + stages + "</numStages></tour>";
	}

	/** The tour id the launch-time load of this tours list selects. */
	private long pick(String... tours) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tours>" + String.join("", tours) + "</tours>").getBytes(StandardCharsets.UTF_8));
		List<Tour> selected = new ArrayList<>();
		ToursManager manager = new ToursManager(null);
		manager.addEventListener(ToursManager.TourSelected, event -> selected.add((Tour) event.data));
		manager.loadTours(null, "", "file://" + file.getPath());
		assertTrue(RaceApp.runUntil(() -> !selected.isEmpty(), 10000));
		return selected.get(0).tour_id;
	}
}
