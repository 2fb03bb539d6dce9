/*
 * Pairs the Social tab title with SocialMediaFragment. It also passes on that fragment's hasURL
 * check, so callers can tell whether the tab has a page to show.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.library.R;

/**
 * The Social tab: the social media page.
 */
public class SocialMediaActivity extends BaseFragmentActivity {

	public static boolean hasURL() {
		return SocialMediaFragment.hasURL();
	}

	public SocialMediaActivity() {
		super(R.string.live_tab_title_social, SocialMediaFragment.class);
	}
}
