/*
 * Gives the Fantasy tab its title string and FantasyCyclingFragment as content, both passed to
 * BaseFragmentActivity's constructor.
 */
package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.FantasyCyclingFragment;
import com.welnetra.mobile.library.R;

/**
 * The Fantasy tab: the fantasy game.
 */
public class FantasyActivity extends BaseFragmentActivity {

	public FantasyActivity() {
		super(R.string.main_page_title_fantasy, FantasyCyclingFragment.class);
	}
}
