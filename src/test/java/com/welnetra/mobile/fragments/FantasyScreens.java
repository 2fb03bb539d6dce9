package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import org.robolectric.shadows.ShadowDialog;

/** Test support for the fantasy tests: the fantasy star on a rider's screen, buttons, toasts and alerts. */
final class FantasyScreens {
	private FantasyScreens() {
	}

	/** From a riders list on top of tab, opens the rider's screen, taps its fantasy star and goes back. */
	static void tapStar(MainTabsActivity main, Activity tab, String riderName) throws InterruptedException {
		JobScreens.tapRow(JobScreens.list(JobScreens.top(tab).getView()), riderName);
		JobScreens.top(tab).getView().findViewById(R.id.rider_item_fantasy).performClick();
		RaceApp.runUntil(() -> false, 200);
		main.onBackPressed();
		RaceApp.runUntil(() -> false, 200);
	}

	/** The text of the app's toast. */
	static String toast(MainTabsActivity main) {
		return String.join(" ", JobScreens.texts(main.getToastView()));
	}

	/** Taps the button with this text. */
	static void tapButton(View view, String text) throws InterruptedException {
		Button button = button(view, text);
		if (button == null) throw new AssertionError("no button " + text + " in " + JobScreens.texts(view));
		button.performClick();
		RaceApp.runUntil(() -> false, 200);
	}

	static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The message of the alert that comes up after dialog (waits for the server's answer), and closes it. */
	static String alertAfter(Dialog dialog) throws InterruptedException {
		RaceApp.runUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog alert = ShadowDialog.getLatestDialog();
		String message = ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString();
		alert.dismiss();
		return message;
	}
}
