package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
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

import org.robolectric.shadows.ShadowDialog;

/** Test support for the More-tab jobs (J22-J28): taps a tab or row, reads what a screen or dialog shows. */
final class MoreScreens {
	private MoreScreens() {
	}

	/** Taps the main tab with this tag and returns the tab's activity once it is up. */
	static Activity tab(MainTabsActivity main, String tag) throws InterruptedException {
		main.getTabHost().setCurrentTabByTag(tag);
		RaceApp.runUntil(() -> main.getLocalActivityManager().getActivity(tag) != null, 5000);
		RaceApp.runUntil(() -> false, 300);
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The fragment on top of a tab activity's container. */
	static Fragment top(Activity activity) {
		idle();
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

	/** The rows of a list as shown. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return out;
	}

	/** Taps the first row of the screen's list whose texts contain text. */
	static void tapRow(View screen, String text) throws InterruptedException {
		ListView list = list(screen);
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
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView l = list(((ViewGroup) view).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** The view whose own text is text, tapped as a user taps it (checkbox rows are tapped on their row). */
	static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), text);
				if (v != null) return v;
			}
		return null;
	}

	/** Taps the row or button that shows text, as a user taps it (the nearest view that takes taps). */
	static void tap(View screen, String text) throws InterruptedException {
		View v = find(screen, text);
		if (v == null) throw new AssertionError("nothing shows " + text + " in " + texts(screen));
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		RaceApp.runUntil(() -> false, 300);
	}

	/** Taps the Live tab's sub-tab with this label; gives the fragment then on screen. */
	static Fragment subTab(Activity live, String label) throws InterruptedException {
		android.widget.TabWidget widget = ((com.welnetra.mobile.activities.BaseTabActivity) live).getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < widget.getTabCount(); i++) labels.add(String.join("", texts(widget.getChildTabViewAt(i))).trim());
		int index = labels.indexOf(label);
		if (index < 0) throw new AssertionError(label + " not in " + labels);
		widget.getChildTabViewAt(index).performClick();
		RaceApp.runUntil(() -> false, 1500);
		return top(live);
	}

	/** The dialog shown last, if it is showing. */
	static android.app.AlertDialog alert() {
		idle();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Runs what is queued on the main looper. */
	static void idle() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The texts of the dialog shown last (null if none). */
	static List<String> dialog() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : null;
	}
}
