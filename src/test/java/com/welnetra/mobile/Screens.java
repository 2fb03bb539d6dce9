package com.welnetra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.activities.BaseFragmentActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tests' one way to drive and read the app's screens as a user does: wait for the app, read
 * what a view tree shows, tap tabs, list rows, buttons and back, read dialogs. Area helpers
 * (LiveScreens, FantasyScreens, LoginScreens, RaceData) build on these.
 */
public final class Screens {
	private Screens() {
	}

	/** Runs what is queued on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app a short while with the clock moved on, so what a tap or back sets off (delayed work too) is done. */
	public static void settle() {
		run(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		run(100);
	}

	private static void run(long ms) {
		waitUntil(() -> false, ms);
	}

	private static boolean waitUntil(BooleanSupplier done, long timeoutMs) {
		try {
			return RaceApp.runUntil(done, timeoutMs);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the app until done holds; fails if it does not within timeoutMs. */
	public static void waitFor(BooleanSupplier done, long timeoutMs) {
		if (!waitUntil(done, timeoutMs)) throw new AssertionError("timed out");
	}

	/** Runs the app until view shows every one of want; gives what it shows, or fails with it. */
	public static String waitFor(View view, long timeoutMs, String... want) {
		if (!waitUntil(() -> {
			String shown = text(view);
			for (String w : want) if (!shown.contains(w)) return false;
			return true;
		}, timeoutMs)) throw new AssertionError("not all of " + List.of(want) + " on the screen:\n" + text(view));
		return text(view);
	}

	/** Runs the app until the activity's window shows every one of want (at most 10 s); gives what it shows. */
	public static String waitFor(Activity activity, String... want) {
		return waitFor(activity.getWindow().getDecorView(), 10000, want);
	}

	/** The texts a view tree shows (visible, non-empty TextViews, in order). */
	public static List<String> texts(View view) {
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

	/** What view shows on a phone-sized screen (its window laid out, so lists make their rows): its texts, one a line. */
	public static String text(View view) {
		if (view == null) return "";
		layout(view);
		StringBuilder out = new StringBuilder();
		for (String text : texts(view)) out.append(text).append('\n');
		return out.toString();
	}

	/** What the activity's window shows (for the main activity: the current tab's screen included). */
	public static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** Lays the window of view out on a phone-sized screen (1080x1920). */
	public static void layout(View view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/** The views of a kind in a view tree, in order. */
	public static <T> List<T> findAll(View view, Class<T> kind) {
		List<T> out = new ArrayList<>();
		if (kind.isInstance(view)) out.add(kind.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(findAll(((ViewGroup) view).getChildAt(i), kind));
		return out;
	}

	/** The first view of a kind in a view tree, or null. */
	public static <T> T find(View view, Class<T> kind) {
		List<T> all = findAll(view, kind);
		return all.isEmpty() ? null : all.get(0);
	}

	/** The shown view whose own text is text, or null. */
	public static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the row, button or checkbox that shows text, as a user taps it (the nearest view that takes taps). */
	public static void tap(View screen, String text) {
		View view = find(screen, text);
		if (view == null) throw new AssertionError("nothing shows " + text + " in " + texts(screen));
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		settle();
	}

	/** The back key, as activity gets it. */
	public static void back(Activity activity) {
		activity.onBackPressed();
		settle();
	}

	/** The titles of a tab strip's tabs. */
	public static List<String> tabs(TabWidget widget) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < widget.getTabCount(); i++) titles.add(String.join("", texts(widget.getChildTabViewAt(i))).trim());
		return titles;
	}

	/** Taps the tab whose title is title (the caller waits for what it opens). */
	public static void tapTab(TabWidget widget, String title) {
		List<String> titles = tabs(widget);
		if (!titles.contains(title)) throw new AssertionError("no tab " + title + " in " + titles);
		widget.getChildTabViewAt(titles.indexOf(title)).performClick();
	}

	/** Opens the main tab with this tag and gives the tab's activity once its first screen is up. */
	public static Activity tab(MainTabsActivity main, String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		waitUntil(() -> main.getLocalActivityManager().getActivity(tag) != null, 5000);
		settle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The screen on top of a tab's activity: the last fragment pushed that has a view (else its own fragment). */
	public static Fragment top(Activity tab) {
		idle();
		Fragment shown = null;
		for (Fragment f : ((FragmentActivity) tab).getSupportFragmentManager().getFragments())
			if (f.isAdded() && !f.isDetached() && f.getView() != null) shown = f;
		return shown != null || !(tab instanceof BaseFragmentActivity) ? shown : ((BaseFragmentActivity) tab).fragment;
	}

	/** The first list in a view tree (view itself if it is one). */
	public static ListView list(View view) {
		return find(view, ListView.class);
	}

	/** The rows of a list as shown: the texts of each row view the adapter makes, joined by " | ". */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(String.join(" | ", texts(adapter.getView(i, null, list))));
		return out;
	}

	/** The rows of the list of the screen on top of a tab. */
	public static List<String> rows(Activity tab) {
		return rows(list(top(tab).getView()));
	}

	/** Taps the row at position, as a user taps it. */
	public static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Taps the first row of the first list under view whose texts contain text. */
	public static void tapRow(View view, String text) {
		ListView list = list(view);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				tapRow(list, i);
				return;
			}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** Taps the first row of the screen on top of a tab whose texts contain text. */
	public static void tapRow(Activity tab, String text) {
		tapRow(top(tab).getView(), text);
	}

	/** More, Stage videos, The queen stage, in the More tab's activity more: the list of stage 2's clips. */
	public static ListView stage2Videos(Activity more) {
		ListView extras = list(more.getWindow().getDecorView());
		waitUntil(() -> rows(extras).contains("Stage videos"), 10000);
		tapRow(extras, "Stage videos");
		tapRow(more, "The queen stage");
		return list(top(more).getView());
	}

	/** The alert dialog shown last, if it is showing, else null. */
	public static AlertDialog alert() {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts of the dialog shown last, if it is showing, else null. */
	public static List<String> dialogTexts() {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null;
	}

	/** The message of a dialog. */
	public static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The message of the dialog shown last, or null before any. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : message(dialog);
	}

	/** The titles of a list dialog's items, "|"-separated. */
	public static String dialogRows(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) rows.add(((BaseArrayAdapterItem) adapter.getItem(i)).title);
		return String.join("|", rows);
	}

	/** Takes the screens started so far from both queues (a start goes into both). */
	public static void forgetStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult() != null) {
		}
	}

	/** The app's link to path (e.g. /app/riders), as a browser or a mail opens it. */
	public static Intent link(String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://tourtracker.example" + path));
	}
}
