package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

/**
 * The videos of today's stage (or the first stage) in the Live tab.
 */
public class LiveVideosFragment extends VideosFragment
{
	public LiveVideosFragment() {
		super();
		// Page views are reported under the name "Videos".
		pageViewNameOverride = "Videos";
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
