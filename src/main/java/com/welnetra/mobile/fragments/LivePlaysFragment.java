package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

/**
 * The commentary of today's stage (or the first stage) in the Live tab.
 */
public class LivePlaysFragment extends PlaysFragment
{
	public LivePlaysFragment() {
		super();
		// Page views are reported under the name "Commentary".
		pageViewNameOverride = "Commentary";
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
