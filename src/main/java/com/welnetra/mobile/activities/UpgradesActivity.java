package com.welnetra.mobile.activities;

import com.welnetra.mobile.fragments.SubscriptionsFragment;
import com.welnetra.mobile.library.R;

/**
 * The Upgrade tab (drawer only): the subscriptions.
 */
public class UpgradesActivity extends BaseFragmentActivity {

	public UpgradesActivity() {
		super(R.string.title_upgrade, SubscriptionsFragment.class);
	}
}
