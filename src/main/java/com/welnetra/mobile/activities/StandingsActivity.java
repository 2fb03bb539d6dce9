package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourStandingsFragment;
import com.welnetra.mobile.library.R;

/**
 * The Standings tab: the tour's standings, for a tour with results and several stages.
 */
public class StandingsActivity extends BaseFragmentActivity {

	public StandingsActivity() {
		super(R.string.main_page_title_standings, TourStandingsFragment.class);
	}
}
