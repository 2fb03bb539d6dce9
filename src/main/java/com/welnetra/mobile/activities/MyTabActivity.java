package com.welnetra.mobile.activities;

import android.app.ActivityGroup;
import android.widget.TabWidget;

import com.welnetra.mobile.views.MyTabHost;

/**
 * Hosts the main tabs, each of which runs its own activity (TabSpec.setContent(Intent)) through
 * the LocalActivityManager of this ActivityGroup. The content view must hold a MyTabHost with the
 * id android:id/tabhost, which holds android:id/tabs and android:id/tabcontent. Until such a
 * content view is set, getTabHost and getTabWidget return null.
 */
@SuppressWarnings("deprecation")
public class MyTabActivity extends ActivityGroup {

	private MyTabHost tabHost;

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		tabHost = (MyTabHost) findViewById(android.R.id.tabhost);

		// The tab activities are started and paused by this activity's LocalActivityManager.
		if (tabHost != null) {
			tabHost.setup(getLocalActivityManager());
		}
	}

	public MyTabHost getTabHost() {
		return tabHost;
	}

	public TabWidget getTabWidget() {
		return tabHost != null ? tabHost.getTabWidget() : null;
	}
}
