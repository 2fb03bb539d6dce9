package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tracker;

/**
 * The HTML news page of the News tab, at the URL that the param main_tab_news_url gives.
 */
public class MainTabNewsFragment extends WebViewFragment
{
	public static boolean hasURL()
	{
		// True only when the tracker parameter is a non-empty string.
		return getDefaultURL().length() > 0;
	}
	
	private static String getDefaultURL()
	{
		return Tracker.getInstance().getParamStringForKey(Tracker.MainTabNewsURL, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so it is already in place while the superclass runs.
		pageViewNameOverride = "News";
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getURL()
	{
		return getDefaultURL();
	}
}
