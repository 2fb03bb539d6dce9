package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {
	/**
	 * J19: with a feed URL the News tab shows the feed's items (news/rss.xml), newest first with
	 * their dates; without one it opens the HTML news page; with a social URL and the Social tab
	 * turned on, that tab opens the social page.
	 */
	@Test
	public void newsFeedHtmlPageAndSocialPage() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		MainTabsActivity main = RaceApp.launch(2).get();
		Tracker.getInstance().setIncludeSocialTab(true);

		Activity news = Screens.tab(main, "atom_news");
		WebView page = Screens.find(news.getWindow().getDecorView(), WebView.class);
		RaceApp.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000);
		assertEquals(Arrays.asList("Moreau wins the Tour of the Three Lakes | Thursday, July 4, 4:00 PM UTC",
				"De Vries fastest against the clock | Thursday, July 4, 3:00 PM UTC", "Moreau takes Le Revard and the lead | Wednesday, July 3, 2:30 PM UTC",
				"Peeters wins the opening sprint | Tuesday, July 2, 3:00 PM UTC"), items(shadowOf(page).getLastLoadDataWithBaseURL().data));

		Activity social = Screens.tab(main, "social");
		WebView socialPage = Screens.find(social.getWindow().getDecorView(), WebView.class);
		assertEquals(RaceApp.base + "/social/index.html", shadowOf(socialPage).getLastLoadedUrl());

		// the feed gone, News off and on again in Customize tabs: the tab is the HTML news page
		Tracker.getInstance().getDebugParams().setValue("main_tab_atom_url", "");
		Tracker.getInstance().setIncludeNewsTab(false);
		Tracker.getInstance().setIncludeNewsTab(true);
		Activity htmlNews = Screens.tab(main, "html_news");
		WebView newsPage = Screens.find(htmlNews.getWindow().getDecorView(), WebView.class);
		assertEquals(RaceApp.base + "/news/index.html", shadowOf(newsPage).getLastLoadedUrl());
	}

	/** The news page's items as "title | date" (the date line is left out when there is none). */
	static List<String> items(String html) {
		List<String> items = new ArrayList<>();
		Matcher m = Pattern.compile("<b>(.*?)</b>(?:</a>)?</span>(?:<br/><i>(.*?)</i>)?").matcher(html);
		while (m.find()) items.add(m.group(2) != null ? m.group(1) + " | " + m.group(2) : m.group(1));
		return items;
	}
}
