package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/** The Live tab as users reach it for the Live-tab tests: launch, a link, its sub-tabs, the screen on top of it. */
final class LiveScreens {
	static MainTabsActivity main;
	static ActivityController<MainTabsActivity> controller;

	/** Starts the app with stageIndex as today's stage; gives the Live tab's activity. */
	static LiveTabActivity launch(int stageIndex) throws Exception {
		controller = RaceApp.launch(stageIndex);
		main = controller.get();
		return live();
	}

	static LiveTabActivity live() throws Exception {
		RaceApp.runUntil(() -> main.getLocalActivityManager().getCurrentActivity() instanceof LiveTabActivity, 10000);
		Activity activity = main.getLocalActivityManager().getCurrentActivity();
		assertTrue("Live tab shown: " + activity, activity instanceof LiveTabActivity);
		return (LiveTabActivity) activity;
	}

	/** Opens a deep link https://tourtracker.example/app/<path> in the running app and runs it a while. */
	static void openLink(String path) throws Exception {
		controller.newIntent(Screens.link("/app/" + path));
		RaceApp.runUntil(() -> false, 1000);
	}

	static LiveTabActivity liveOrNull() {
		Activity activity = main.getLocalActivityManager().getCurrentActivity();
		return activity instanceof LiveTabActivity ? (LiveTabActivity) activity : null;
	}

	/** Labels of the Live tab's sub-tabs. */
	static List<String> tabLabels(LiveTabActivity live) {
		return live == null ? new ArrayList<>() : Screens.tabs(live.getTabWidget());
	}

	/** Taps the sub-tab with this label and runs the app until its fragment is on screen. */
	static Fragment tap(LiveTabActivity live, String label) throws Exception {
		Screens.tapTab(live.getTabWidget(), label);
		return settle(live);
	}

	/** Runs the main looper a while (fetches answer) and gives the fragment on screen. */
	static Fragment settle(LiveTabActivity live) throws Exception {
		RaceApp.runUntil(() -> false, 1500);
		return live.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null ? Screens.top(live) : null;
	}

	/** Taps the tab with this label in the first TabWidget under root (a screen's own tab strip) and runs the app a while. */
	static void tapInnerTab(View root, String label) throws Exception {
		Screens.tapTab(Screens.find(root, TabWidget.class), label);
		RaceApp.runUntil(() -> false, 500);
	}

	/** Taps row position of the list and runs the app until the pushed screen shows. */
	static Fragment tapRow(LiveTabActivity live, ListView list, int position) throws Exception {
		Screens.layout(list);
		Screens.tapRow(list, position);
		return settle(live);
	}
}
