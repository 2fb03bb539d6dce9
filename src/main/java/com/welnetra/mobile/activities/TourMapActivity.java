package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourMapFragment;
import com.welnetra.mobile.library.R;

/**
 * The Tour Map tab: the map of all stages.
 */
public class TourMapActivity extends BaseFragmentActivity {

	public TourMapActivity() {
		super(R.string.main_tab_title_tour_map, TourMapFragment.class);
	}
}
