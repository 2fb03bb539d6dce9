package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourStandingsFragment;
import com.welnetra.mobile.library.R;

/**
 * The Results tab of a one-day race with intermediate jerseys: the race's standings.
 */
public class OneDayStandingsActivity extends BaseFragmentActivity {

	public OneDayStandingsActivity() {
		super(R.string.main_page_title_results, TourStandingsFragment.class);
	}
}
