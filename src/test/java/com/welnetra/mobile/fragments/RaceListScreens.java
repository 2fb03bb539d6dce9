package com.welnetra.mobile.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.MainTabsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the standings, stages, riders and UCI tests: taps a main tab, reads the rows of
 * the screen on top of it as they are shown, and taps rows and back as users do.
 */
final class RaceListScreens {
	private RaceListScreens() {
	}

	/** Taps the main tab with this tag and returns the tab's activity once its first screen is up. */
	static Activity tab(MainTabsActivity main, String tag) throws InterruptedException {
		main.getTabHost().setCurrentTabByTag(tag);
		RaceApp.runUntil(() -> main.getLocalActivityManager().getActivity(tag) != null, 5000);
		idle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The screen on top of a tab: the last fragment pushed that has a view. */
	static Fragment top(Activity tab) {
		Fragment shown = null;
		for (Fragment f : ((FragmentActivity) tab).getSupportFragmentManager().getFragments())
			if (f.isAdded() && f.getView() != null) shown = f;
		return shown;
	}

	/** The rows of the top screen's list as shown: the texts of each row view, joined by " | ". */
	static List<String> rows(Activity tab) {
		ListView list = find(top(tab).getView(), ListView.class);
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.add(String.join(" | ", texts(adapter.getView(i, null, list))));
		return out;
	}

	/** Taps the first row of the top screen whose texts contain text, and returns the screen then on top. */
	static Fragment tap(Activity tab, String text) throws InterruptedException {
		List<String> rows = rows(tab);
		ListView list = find(top(tab).getView(), ListView.class);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return top(tab);
			}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** Back, as the user presses it. */
	static void back(MainTabsActivity main) throws InterruptedException {
		main.onBackPressed();
		idle();
	}

	/** Runs the main looper with the clock moved on, so the screens' delayed work (page views, loads) is done. */
	static void idle() throws InterruptedException {
		RaceApp.runUntil(() -> false, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		RaceApp.runUntil(() -> false, 100);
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

	/** The first view of a type in a view tree. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}
