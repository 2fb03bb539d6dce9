package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TeamsListFragment;
import com.welnetra.mobile.library.R;

/**
 * The Riders tab: the teams and the riders menu.
 */
public class RidersActivity extends BaseFragmentActivity {

	public RidersActivity() {
		super(R.string.main_page_title_riders, TeamsListFragment.class);
	}
}
