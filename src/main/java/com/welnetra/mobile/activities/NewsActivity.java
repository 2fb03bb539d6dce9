package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.MainTabNewsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

/**
 * The News tab when there is no Atom feed: the HTML news page of param main_tab_news_url.
 */
public class NewsActivity extends BaseFragmentActivity {

	public static boolean hasURL() {
		return MainTabNewsFragment.hasURL();
	}

	public NewsActivity() {
		super(R.string.main_page_title_news, MainTabNewsFragment.class);

		// The param page title replaces the default one, as it does in the drawer.
		String pageTitle = Tracker.getInstance().getParamStringForKey(Tracker.MainTabNewsPageTitle, "");
		if (pageTitle.length() > 0) {
			setTitleFromConstructor(pageTitle);
		}
	}
}
