package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.MainTabAtomsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

/**
 * The News tab when there is an Atom feed (param or style main_tab_atom_url).
 */
public class NewsAtomActivity extends BaseFragmentActivity {

	public static boolean hasURL() {
		return MainTabAtomsFragment.hasURL();
	}

	public NewsAtomActivity() {
		super(R.string.main_page_title_news, MainTabAtomsFragment.class);

		// The param page title replaces the default one, as it does in the drawer.
		String pageTitle = Tracker.getInstance().getParamStringForKey(Tracker.MainTabNewsPageTitle, "");
		if (pageTitle.length() > 0) {
			setTitleFromConstructor(pageTitle);
		}
	}
}
