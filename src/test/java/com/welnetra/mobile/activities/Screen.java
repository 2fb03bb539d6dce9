package com.welnetra.mobile.activities;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test support for the start and navigation tests (J1-J6): what the main screen shows. */
public final class Screen {
	/** The visible texts under view, one a line. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** What the whole window of the main activity shows (the current tab's screen included). */
	public static String text(MainTabsActivity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** Runs the app until its window shows text; fails with what it shows otherwise. */
	public static void waitFor(MainTabsActivity activity, String text) throws InterruptedException {
		if (!RaceApp.runUntil(() -> text(activity).contains(text), 10000))
			throw new AssertionError("no \"" + text + "\" on the screen:\n" + text(activity));
	}

	/** The titles of the tab bar, "|"-separated. */
	public static String tabs(MainTabsActivity activity) {
		TabWidget widget = activity.getTabWidget();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < widget.getTabCount(); i++)
			titles.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
		return String.join("|", titles);
	}

	/** Taps the tab whose title is title. */
	public static void tapTab(MainTabsActivity activity, String title) {
		TabWidget widget = activity.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
			if (title.equals(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString())) {
				widget.getChildTabViewAt(i).performClick();
				return;
			}
		throw new AssertionError("no tab " + title + " in " + tabs(activity));
	}

	/** The newest alert dialog if it is still showing, else null. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The rows of a list dialog, "|"-separated. */
	public static String rows(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) rows.add(((BaseArrayAdapterItem) adapter.getItem(i)).title);
		return String.join("|", rows);
	}

	/** The drawer's rows (titles; "-" for a separator), "|"-separated. */
	public static String drawerRows(MainTabsActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			String title = ((MainTabsActivity.NavDrawerItem) adapter.getItem(i)).title;
			rows.add(title != null ? title : "-");
		}
		return String.join("|", rows);
	}

	/** Lets the drawer slide to rest (it moves only as frames are drawn), then tells whether it is open. */
	public static boolean drawerOpen(MainTabsActivity activity) {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		View list = activity.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(list);
	}

	/** The first list under view, or null. */
	public static ListView list(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = list(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		return null;
	}

	/** Taps the row of the first list under view whose texts contain text. */
	public static void tapRow(View view, String text) throws InterruptedException {
		ListView list = list(view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String row = text(list.getAdapter().getView(i, null, list));
			rows.add(row);
			if (row.contains(text)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				RaceApp.runUntil(() -> false, 300);
				return;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows);
	}
}
