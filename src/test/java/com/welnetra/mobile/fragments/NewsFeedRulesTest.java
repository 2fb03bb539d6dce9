/*
 * Writes an RSS feed into a temporary folder, serves it with a RaceDataServer, points the News
 * tab's feed URL at it through the debug params, and launches the app on a French-locale device.
 * The HTML handed to the tab's WebView is reduced by NewsJobTest.items to "title | date" strings
 * and compared with the expected list.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.model.Tracker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.RaceDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class NewsFeedRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * J19 feed rules, on a French phone: RFC 822 dates (English names) in GMT, AEST and numeric
	 * offsets are shown in local time, an unreadable or missing date leaves the date line out,
	 * items without a title or a description are left out, HTML entities in the feed are decoded.
	 */
	@Test
	public void feedItemsAndDates() throws Exception {
		// With UTC as the default zone, every local time is fixed: 14:30 at +0200 shows as 12:30
		// PM, and 18:20 AEST, ten hours ahead, shows as 8:20 AM.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		File feed = new File(folder.getRoot(), "news/feed.xml");
		feed.getParentFile().mkdirs();
		// There is one item per rule: three readable date forms, an unreadable date, a missing
		// date with entity-encoded text, an empty title and a missing description. The last two
		// are expected to be left out.
		Files.write(feed.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>t</title>"
				+ "<lastBuildDate>Thu, 04 Jul 2024 16:00:00 GMT</lastBuildDate>"
				+ "<item><title>In GMT</title><description>d</description><pubDate>Thu, 04 Jul 2024 16:00:00 GMT</pubDate><link>http://127.0.0.1/a</link></item>"
				+ "<item><title>In AEST</title><description>d</description><pubDate>Mon, 22 Sep 2014 18:20:00 AEST</pubDate></item>"
				+ "<item><title>With an offset</title><description>d</description><pubDate>Wed, 03 Jul 2024 14:30:00 +0200</pubDate></item>"
				+ "<item><title>Unreadable date</title><description>d</description><pubDate>yesterday</pubDate></item>"
				+ "<item><title>Herrera &amp;amp; Galli&amp;#39;s break</title><description>d</description></item>"
				+ "<item><title></title><description>no title</description></item>"
				+ "<item><title>No description</title></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		RaceDataServer feeds = new RaceDataServer(folder.getRoot());
		RaceApp.startServers();
		// start(0) gives back the port the server listens on, which goes into the feed URL.
		Tracker.getInstance().getDebugParams().setValue("main_tab_atom_url", "http://127.0.0.1:" + feeds.start(0) + "/news/feed.xml");
		MainTabsActivity main = RaceApp.launch(2).get();

		Activity news = Screens.tab(main, "atom_news");
		WebView page = Screens.find(news.getWindow().getDecorView(), WebView.class);
		// The page counts as built once the WebView has been given HTML through
		// loadDataWithBaseURL; the server is stopped only after that.
		RaceApp.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000);
		feeds.stop();
		// Day and month names follow the French locale, while the time keeps its 12-hour form with
		// AM/PM.
		assertEquals(Arrays.asList("In GMT | jeudi, juillet 4, 4:00 PM UTC", "In AEST | lundi, septembre 22, 8:20 AM UTC",
				"With an offset | mercredi, juillet 3, 12:30 PM UTC", "Unreadable date", "Herrera &amp; Galli&#39;s break"),
				NewsJobTest.items(shadowOf(page).getLastLoadDataWithBaseURL().data));
	}
}
