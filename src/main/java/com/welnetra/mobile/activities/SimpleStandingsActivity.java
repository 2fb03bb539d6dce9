package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SimpleStandingsFragment;
import com.welnetra.mobile.library.R;

/**
 * The Results tab of a one-day race without intermediate jerseys: the leaders or stage winners.
 */
public class SimpleStandingsActivity extends BaseFragmentActivity {

	public SimpleStandingsActivity() {
		super(R.string.main_page_title_results, SimpleStandingsFragment.class);
	}
}
