package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.UciTeamsListFragment;
import com.welnetra.mobile.library.R;

/**
 * The UCI tab: UCI teams and riders.
 */
public class UciTeamsActivity extends BaseFragmentActivity {

	public UciTeamsActivity() {
		super(R.string.more_page_uci_teams_and_riders, UciTeamsListFragment.class);
	}
}
