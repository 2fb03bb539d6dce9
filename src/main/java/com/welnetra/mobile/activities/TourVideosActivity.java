package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.TourVideosFragment;
import com.welnetra.mobile.library.R;

/**
 * The Videos tab when param show_tour_videos_in_videos_tab is set: the tour videos.
 */
public class TourVideosActivity extends BaseFragmentActivity {

	public TourVideosActivity() {
		super(R.string.main_page_title_videos, TourVideosFragment.class);
	}
}
