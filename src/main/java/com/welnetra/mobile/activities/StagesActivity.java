package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.StageListFragment;
import com.welnetra.mobile.library.R;

/**
 * The Stages tab: the tour's stages, for a tour with several stages.
 */
public class StagesActivity extends BaseFragmentActivity {

	public StagesActivity() {
		super(R.string.main_page_title_stages, StageListFragment.class);
	}
}
