package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;

import org.robolectric.shadows.ShadowDialog;

/** Test support for the fantasy tests: the fantasy star on a rider's screen, the toast, the team forms and their alerts. */
final class FantasyScreens {
	private FantasyScreens() {
	}

	/** From a riders list on top of tab, opens the rider's screen, taps its fantasy star and goes back. */
	static void tapStar(MainTabsActivity main, Activity tab, String riderName) {
		Screens.tapRow(tab, riderName);
		Screens.top(tab).getView().findViewById(R.id.rider_item_fantasy).performClick();
		Screens.settle();
		Screens.back(main);
	}

	/** The text of the app's toast. */
	static String toast(MainTabsActivity main) {
		return String.join(" ", Screens.texts(main.getToastView()));
	}

	/** Fills in the open team form (register: team name and e-mail; restore: e-mail only, teamName null) and sends it. */
	static Dialog send(String teamName, String email) {
		Dialog form = ShadowDialog.getLatestDialog();
		if (teamName != null) ((EditText) form.findViewById(R.id.teamname)).setText(teamName);
		((EditText) form.findViewById(R.id.email)).setText(email);
		form.findViewById(R.id.okayButton).performClick();
		return form;
	}

	/** The message of the alert that comes up after dialog (waits for the server's answer), and closes it. */
	static String alertAfter(Dialog dialog) throws InterruptedException {
		RaceApp.runUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog alert = ShadowDialog.getLatestDialog();
		String message = Screens.message(alert);
		alert.dismiss();
		return message;
	}
}
