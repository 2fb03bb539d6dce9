package com.welnetra.mobile.fragments;

import com.welnetra.mobile.library.R;

/**
 * Opened in place of a screen that needs the team ("mega") subscription.
 */
public class MegaSubscriptionRequiredFragment extends SubscriptionRequiredFragment {

	public MegaSubscriptionRequiredFragment() {
	}

	@Override
	protected int getMessageResourceId() {
		return R.string.subscription_coming_soon_message_mega;
	}
}
