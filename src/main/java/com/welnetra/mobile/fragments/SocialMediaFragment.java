package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;

/**
 * The social media page of the tour, shown in a web view.
 */
public class SocialMediaFragment extends WebViewFragment
{
	public static boolean hasURL()
	{
		// True only when the tracker parameter, or else the config default, is a non-empty string.
		return getDefaultURL().length() > 0;
	}

	private static String getDefaultURL()
	{
		// A tracker parameter takes precedence; the config value is only the fallback default.
		Config config = Tracker.getInstance().config;
		String configURL = (config != null && config.socialURL != null) ? config.socialURL : "";
		String url = Tracker.getInstance().getParamStringForKey(Tracker.SocialURLKey, configURL);
		return (url != null) ? url : "";
	}

	public SocialMediaFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		baseName = "SocialMediaViewController";
		pageViewNameOverride = "Social";
	}

	@java.lang.Override
	protected String getURL()
	{
		return getDefaultURL();
	}
}
