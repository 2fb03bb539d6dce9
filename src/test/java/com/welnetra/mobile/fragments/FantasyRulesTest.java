/*
 * Checks the fantasy team limits through the UI. Each star tap on the Riders tab reports its
 * outcome in the toast, which star compares with the expected text. The introduction's Register
 * button is then tried with an incomplete team, a short name and a malformed e-mail. register
 * fills the form, waits for the alert that replaces it, reads the message and presses OK, so each
 * later attempt refills the reopened form. A final server query shows that no team was stored.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.util.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FantasyRulesTest {
	/**
	 * J21 team rules: at most one GC rider, one sprinter and one climber (a removed rider frees the
	 * place), seven riders at most; registration refuses an incomplete team, a name shorter than
	 * three letters and a malformed e-mail before anything is sent.
	 */
	@Test
	public void teamLimitsAndRegistrationChecks() throws Exception {
		MainTabsActivity main = RaceApp.launch(2).get();
		Activity riders = Screens.tab(main, "riders");
		Screens.tapRow(riders.getWindow().getDecorView(), "Riders by bib");
		String typeFull = "Sorry, your team already has enough riders of this type.";
		// Worked count: seven places, so the first pick leaves 6.
		star(main, riders, "Julien Moreau", "Julien Moreau was added to your team. Pick 6 more riders.");
		// Refused right after Moreau and accepted once he is removed, so Valenti shares Moreau's
		// rider type. Peeters/Berg and Herrera/Galli form the same kind of pairs.
		star(main, riders, "Marco Valenti", typeFull);
		star(main, riders, "Jens Peeters", "Jens Peeters was added to your team. Pick 5 more riders.");
		star(main, riders, "Jonas Berg", typeFull);
		star(main, riders, "Diego Herrera", "Diego Herrera was added to your team. Pick 4 more riders.");
		star(main, riders, "Pietro Galli", typeFull);
		// Tapping the star of a picked rider removes him, which raises the count left from 4 back
		// to 5.
		star(main, riders, "Julien Moreau", "Julien Moreau was removed from your team. Pick 5 more riders.");
		star(main, riders, "Marco Valenti", "Marco Valenti was added to your team. Pick 4 more riders.");

		Activity fantasy = Screens.tab(main, "fantasy");
		Screens.tapRow(fantasy.getWindow().getDecorView(), "How to play");
		View intro = Screens.top(fantasy).getView();
		Screens.tap(intro, "Register my team");
		// The app refuses before any form opens, so there is no earlier dialog to compare against
		// and null is passed.
		assertEquals("Pick all your riders before you register.", FantasyScreens.alertAfter(null));

		Screens.tab(main, "riders");
		// Peeters, Herrera and Valenti plus these four make seven, a complete team.
		for (String name : new String[] {"Tomas Ruiz", "Elia Conti", "Arne Claes", "Kasper Lund"})
			FantasyScreens.tapStar(main, riders, name);
		// An eighth star is refused with the full-team message rather than the rider-type one.
		star(main, riders, "Mathis Girard", "Sorry, your team is full.");

		Screens.tab(main, "fantasy");
		// With the team complete, the button now opens the registration form.
		Screens.tap(intro, "Register my team");
		// "ab" has two letters, one short of the minimum of three.
		assertEquals("The team name is too short.", register("ab", "fan@example.com"));
		// Without an "@" the address is rejected locally.
		assertEquals("Please enter a valid email address.", register("Lakeside Legends", "fan.example.com"));
		// No "<team" in the reply proves that neither attempt reached the server.
		assertFalse(NetUtils.slurpURL(RaceApp.base + "/welnetra/fantasy/restoreteam?tour_id=501&email=fan@example.com&key=k", 5).contains("<team"));
	}

	private static void star(MainTabsActivity main, Activity riders, String name, String toast) throws InterruptedException {
		FantasyScreens.tapStar(main, riders, name);
		assertEquals(toast, FantasyScreens.toast(main));
	}

	/** Fills in the open registration form, sends it and gives the alert's message; its OK opens the form again. */
	private static String register(String name, String email) throws InterruptedException {
		Dialog form = FantasyScreens.send(name, email);
		// Sending replaces the form with an alert, so this waits until the latest dialog is no
		// longer the form.
		RaceApp.runUntil(() -> ShadowDialog.getLatestDialog() != form, 5000);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = Screens.message(alert);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the form time to reopen so it is the latest dialog when the next register call
		// fills it.
		RaceApp.runUntil(() -> false, 200);
		return message;
	}
}
