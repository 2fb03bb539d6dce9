package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;

/**
 * Opened in place of a screen that needs the pro subscription. It says what is needed, and a tap
 * opens the upgrade screen. It takes whatever data the paid screen would have received and shows
 * none of it.
 */
public class SubscriptionRequiredFragment extends CenteredMessageFragment {

	public SubscriptionRequiredFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "SubscriptionRequiredViewController";
		setMessage(getResourceString(getMessageResourceId()) + "\n\n" + getResourceString(R.string.subscription_buy_to_get_feature));
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateContentView(inflater, container, savedInstanceState);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgrades();
			}
		});
		return view;
	}

	/**
	 * The message naming the subscription that is needed.
	 */
	protected int getMessageResourceId() {
		return R.string.subscription_coming_soon_message;
	}

	private void showUpgrades() {
		SubscriptionsFragment fragment = new SubscriptionsFragment();
		fragment.setTitle(getResourceString(R.string.title_upgrade));
		pushFragment(fragment);
	}
}
