/*
 * Gives the Videos tab its title string and AllVideosFragment as content, both passed to
 * BaseFragmentActivity's constructor.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.AllVideosFragment;
import com.welnetra.mobile.library.R;

/**
 * The Videos tab: every stage's videos.
 */
public class VideosActivity extends BaseFragmentActivity {

	public VideosActivity() {
		super(R.string.main_page_title_videos, AllVideosFragment.class);
	}
}
