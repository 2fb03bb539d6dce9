package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

/**
 * The profile of today's stage (or the first stage) in the Live tab, where live coverage can be paused.
 */
public class LiveProfileFragment extends ProfileFragment
{
	public LiveProfileFragment() {
		super();
		// Page views are reported under the name "Profile".
		pageViewNameOverride = "Profile";
		includePauseLiveCoverage = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setDefaultTitle(R.string.main_page_title_live);
		IStageClientUtils.useTodaysStageOrFirst(this, true);
	}

	@Override
	public void onDestroy()
	{
		// Mirrors the true call in onCreate with false, so the two calls stay paired.
		IStageClientUtils.useTodaysStageOrFirst(this, false);

		super.onDestroy();
	}
}
