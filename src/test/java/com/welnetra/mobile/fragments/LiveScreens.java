package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/** The Live tab as users reach it for the Live-tab tests: launch, tap a sub-tab, read the screen, tap a row. */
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
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tourtracker.example/app/" + path)));
		RaceApp.runUntil(() -> false, 1000);
	}

	static LiveTabActivity liveOrNull() {
		Activity activity = main.getLocalActivityManager().getCurrentActivity();
		return activity instanceof LiveTabActivity ? (LiveTabActivity) activity : null;
	}

	/** Labels of the Live tab's sub-tabs. */
	static List<String> tabLabels(LiveTabActivity live) {
		List<String> labels = new ArrayList<>();
		if (live == null) return labels;
		TabWidget widget = live.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) labels.add(texts(widget.getChildTabViewAt(i)).trim());
		return labels;
	}

	/** Taps the sub-tab with this label and runs the app until its fragment is on screen. */
	static Fragment tap(LiveTabActivity live, String label) throws Exception {
		List<String> labels = tabLabels(live);
		int index = labels.indexOf(label);
		assertTrue(label + " not in " + labels, index >= 0);
		live.getTabWidget().getChildTabViewAt(index).performClick();
		return settle(live);
	}

	/** Runs the main looper a while (fetches answer) and gives the fragment on screen. */
	static Fragment settle(LiveTabActivity live) throws Exception {
		RaceApp.runUntil(() -> false, 1500);
		return live.getSupportFragmentManager().findFragmentById(com.welnetra.mobile.library.R.id.fragment_container) != null
				? top(live) : null;
	}

	static Fragment top(LiveTabActivity live) {
		Fragment shown = null;
		for (Fragment f : live.getSupportFragmentManager().getFragments()) if (f.isAdded() && !f.isDetached() && f.getView() != null) shown = f;
		return shown;
	}

	/** Runs the main looper until done holds (at most 10 s). */
	static void until(java.util.function.BooleanSupplier done) throws Exception {
		RaceApp.runUntil(done, 10000);
	}

	/** Runs the main looper until the shown texts of view contain every one of want. */
	static String waitFor(View view, long timeoutMs, String... want) throws Exception {
		RaceApp.runUntil(() -> {
			String t = texts(view);
			for (String w : want) if (!t.contains(w)) return false;
			return true;
		}, timeoutMs);
		return texts(view);
	}

	/** The visible texts under view, one a line (list rows as laid out). */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		layout(view);
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
	}

	/** Lays the view out on a phone-sized screen, so a list makes its rows. */
	static void layout(View view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/** Taps the tab with this label in the first TabWidget under root (a screen's own tab strip) and runs the app a while. */
	static void tapInnerTab(View root, String label) throws Exception {
		TabWidget widget = find(root, TabWidget.class);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < widget.getTabCount(); i++) labels.add(texts(widget.getChildTabViewAt(i)).trim());
		assertTrue(label + " not in " + labels, labels.contains(label));
		widget.getChildTabViewAt(labels.indexOf(label)).performClick();
		RaceApp.runUntil(() -> false, 500);
	}

	/** The first view of type cls under root that is shown, or null. */
	static <T extends View> T find(View root, Class<T> cls) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps row position of the list and runs the app until the pushed screen shows. */
	static Fragment tapRow(LiveTabActivity live, ListView list, int position) throws Exception {
		layout(list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		return settle(live);
	}
}
