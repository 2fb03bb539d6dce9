package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

/**
 * The map of today's stage (or the first stage) in the Live tab, where live coverage can be paused.
 */
public class LiveStageMapFragment extends StageMapFragment
{
	public LiveStageMapFragment() {
		super();
		// Page views are reported under the name "Map".
		pageViewNameOverride = "Map";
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
