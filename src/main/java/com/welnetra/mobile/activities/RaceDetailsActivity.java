package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.StageDetailsFragment;
import com.welnetra.mobile.library.R;

/**
 * The Details tab of a one-day race: the details of its only stage, handed on as today's stage.
 */
public class RaceDetailsActivity extends BaseFragmentActivity {

	public RaceDetailsActivity() {
		super(R.string.main_page_title_details, StageDetailsFragment.class, true);
	}
}
