/*
 * Supplies the atoms base class with its URL and query string from tracker parameters, so the news
 * tab content is set remotely.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

public class MainTabAtomsFragment extends AtomsFragment
{
	public static boolean hasURL()
	{
		// The tab has nothing to load only when both the tracker parameter and the style fallback
		// are empty.
		return getDefaultURL().length() > 0;
	}
	
	private static String getDefaultURL()
	{
		return Tracker.getInstance().getParamStringForKey("main_tab_atom_url", StyleManager.instance.valueForKeyWithDefault("main_tab_atom_url", ""));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate runs, so the override is already in place for the base
		// setup.
		pageViewNameOverride = "News";
		
		super.onCreate(savedInstanceState);
	}

	@java.lang.Override
	protected String getURL()
	{
		return getDefaultURL();
	}

	@Override
	protected String getQueryString()
	{
		return Tracker.getInstance().getParamStringForKey("main_tab_atom_query_string", "");
	}
}
