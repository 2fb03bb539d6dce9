package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FantasyStandingsTest {
	/**
	 * J21 standings pages (results/fantasy.xml, the season's apps/tracker/2024/xml/fantasy.xml):
	 * official standings leave unofficial teams out and number the rest in order, the unofficial
	 * ones rank every team; popular riders come most picked first; the scoring page is the bundled one.
	 */
	@Test
	public void standingsPopularRidersAndScoring() throws Exception {
		MainTabsActivity main = RaceApp.launch(2).get();
		Activity fantasy = Screens.tab(main, "fantasy");
		assertEquals(Arrays.asList("1 | Lake Riders | France | 447 pts", "2 | Granier Goats | United States | 357 pts", "3 | Valley Boys | Italy | 350 pts",
				"4 | Aussie Wheels | Australia | 349 pts", "5 | Sprint Kings | Belgium | 199 pts"), open(main, fantasy, "Standings"));
		List<String> unofficial = Arrays.asList("1 | Lake Riders | France | 447 pts", "2 | Late Entry | Great Britain | 421 pts",
				"3 | Granier Goats | United States | 357 pts", "4 | Valley Boys | Italy | 350 pts", "5 | Aussie Wheels | Australia | 349 pts",
				"6 | Sprint Kings | Belgium | 199 pts");
		assertEquals(unofficial, open(main, fantasy, "Unofficial standings"));
		assertEquals(unofficial, open(main, fantasy, "Season standings"));
		List<String> popular = open(main, fantasy, "Popular riders");
		assertEquals(Arrays.asList("Julien Moreau | #31 · Cavira Pro Team | 5 teams", "Sander de Vries | #23 · Brezza Cycling | 4 teams"), popular.subList(0, 2));
		assertEquals("Sean Walsh | #42 · Denmore Racing | 1 team", popular.get(popular.size() - 1));

		Screens.tapRow(fantasy, "Scoring");
		String url = shadowOf(Screens.find(Screens.top(fantasy).getView(), WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.matches("file://.*/extras/scoring\\.html\\?accent_color=[0-9A-Fa-f]{6}&dark_mode=false"));
		File page = new File(url.substring("file://".length(), url.indexOf('?')));
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<h1>Scoring</h1>"));
	}

	/** Taps a row of the fantasy list and gives the rows of the page it opens, then goes back. */
	private static List<String> open(MainTabsActivity main, Activity fantasy, String row) throws InterruptedException {
		Screens.tapRow(fantasy, row);
		List<String> rows = Screens.rows(fantasy);
		Screens.back(main);
		return rows;
	}
}
