/*
 * Map screen under the live title that reports a page view on every showing and includes the
 * pause-live-coverage option. It turns useTodaysStageOrFirst on at creation and off in onDestroy,
 * before the base teardown.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

public class LiveMapFragment extends MapFragment
{	
	public LiveMapFragment() {
		super();
		onlyReportPageViewOnce = false;
		setDefaultTitle(R.string.main_page_title_live);
		pageViewNameOverride = "Map";
		includePauseLiveCoverage = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IStageClientUtils.useTodaysStageOrFirst(this, true);
	}
	
	@Override
	public void onDestroy()
	{
		IStageClientUtils.useTodaysStageOrFirst(this, false);
		
		super.onDestroy();
	}
}
