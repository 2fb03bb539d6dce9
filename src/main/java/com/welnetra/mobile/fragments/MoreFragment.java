package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;

import java.lang.reflect.Method;

/**
 * The More tab: the extras list of config.extraTabsURL (extra_tabs_android.xml, or the regional
 * file), read first from the bundled copy. A listed class that has a static
 * makeAvailableInMoreTab() is shown only while that returns true.
 */
public class MoreFragment extends ExtrasFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which starts loading the list.
		localFilename = Config.sExtraTabsFilename;

		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getRemoteURL() {
		return Tracker.getInstance().config.extraTabsURL;
	}

	@Override
	protected boolean classIsSupported(String clazz) {
		try {
			Method method = Class.forName(clazz).getMethod("makeAvailableInMoreTab");
			return (Boolean) method.invoke(null);
		}
		catch (NoSuchMethodException e) {
			// Classes without the method are always listed.
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
