package com.welnetra.mobile.fragments;

import com.welnetra.mobile.library.R;

/**
 * Opened in place of a screen of a bonus race, which needs the team ("mega") subscription.
 */
public class MegaSubscriptionRequiredForBonusFragment extends MegaSubscriptionRequiredFragment {

	public MegaSubscriptionRequiredForBonusFragment() {
	}

	@Override
	protected int getMessageResourceId() {
		return R.string.subscription_coming_soon_message_bonus;
	}
}
