package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.BaseFragmentActivity;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.util.ArrayList;
import java.util.List;

/** Test support for the jobs' tests here: taps a main tab, reads what a screen shows, taps a list row. */
final class JobScreens {
	private JobScreens() {
	}

	/** Taps the main tab with this tag and returns the tab's activity once it has been created. */
	static Activity tab(MainTabsActivity main, String tag) throws InterruptedException {
		main.getTabHost().setCurrentTabByTag(tag);
		RaceApp.runUntil(() -> main.getLocalActivityManager().getActivity(tag) != null, 5000);
		RaceApp.runUntil(() -> false, 300);
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The fragment on top of a tab activity's container (the last one pushed). */
	static Fragment top(Activity activity) {
		FragmentActivity fa = (FragmentActivity) activity;
		Fragment shown = null;
		for (Fragment f : fa.getSupportFragmentManager().getFragments())
			if (f.isAdded() && f.getView() != null) shown = f;
		return shown != null ? shown : ((BaseFragmentActivity) activity).fragment;
	}

	/** The texts a view tree shows (visible TextViews, in order). */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The rows of a list as shown: the texts of each row view the adapter makes. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	/** Taps the first row of the list whose texts contain text, as a user would. */
	static void tapRow(ListView list, String text) throws InterruptedException {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				RaceApp.runUntil(() -> false, 300);
				return;
			}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** The first ListView in a view tree. */
	static ListView list(View view) {
		return find(view, ListView.class);
	}

	/** The first view of a kind in a view tree. */
	static <T> T find(View view, Class<T> kind) {
		if (kind.isInstance(view)) return kind.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), kind);
				if (found != null) return found;
			}
		return null;
	}
}
