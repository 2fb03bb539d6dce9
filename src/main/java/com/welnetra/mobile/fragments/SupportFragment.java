/*
 * Builds an info screen of two text blocks, each followed by an image button. One button has
 * BaseApplication send a support email and the other opens the rating page, both using the host
 * activity.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;

public class SupportFragment extends ScrollingInfoFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ShareViewController";
	}

	@Override
	protected void addViews() {

		addTextView(R.string.support_description);
		addSpacer(30);

		addImageButton(R.drawable.share_mail, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// getActivity() is read at click time, so it is the activity hosting the
						// fragment when the button is tapped.
						BaseApplication.getInstance().sendSupportEmail(
								getActivity());
					}
				});
		addSpacer(40);
		addTextView(R.string.rate_description);
		addSpacer(30);

		addImageButton(R.drawable.share_play, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						BaseApplication.getInstance().showRatingPage(
								getActivity());
					}
				});
	}
}
