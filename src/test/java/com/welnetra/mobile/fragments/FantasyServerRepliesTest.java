package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.NetUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FantasyServerRepliesTest {
	/**
	 * J21 against the stand-in's fantasy API, on an emulator (which offers picking and unregistering):
	 * registering an e-mail that another device registered is refused, restoring an unknown e-mail
	 * finds no team, restoring the other device's e-mail brings its team here as my team, and
	 * unregistering removes it from the server.
	 */
	@Test
	public void registrationRepliesRestoreAndUnregister() throws Exception {
		ShadowBuild.setModel("sdk_gphone64_x86_64");
		RaceApp.startServers();
		String team = RaceApp.base + "/welnetra/fantasy/restoreteam?tour_id=501&email=fan@example.com&key=k";
		assertTrue(NetUtils.slurpURL(RaceApp.base + "/welnetra/fantasy/registerteam?tour_id=501&email=fan@example.com&name=Granier%20Goats"
				+ "&riderbibs=11,14,52,22,25,34,35&nationality=FRA&key=k&freeTrial=false", 5).contains("success"));
		MainTabsActivity main = RaceApp.launch(2).get();

		Activity fantasy = JobScreens.tab(main, "fantasy");
		JobScreens.tapRow(JobScreens.list(fantasy.getWindow().getDecorView()), "How to play");
		View intro = JobScreens.top(fantasy).getView();
		FantasyScreens.tapButton(intro, "Pick your riders");
		FantasyScreens.alertAfter(null);
		FantasyScreens.tapButton(intro, "Register my team");
		assertEquals("This team is already registered.", FantasyScreens.alertAfter(fill(R.id.teamname, "Lakeside Legends", R.id.email, "fan@example.com")));

		FantasyScreens.tapButton(intro, "Restore my team");
		assertEquals("No team was found for this email address.", FantasyScreens.alertAfter(fill(R.id.email, "nobody@example.com", 0, null)));
		FantasyScreens.tapButton(intro, "Restore my team");
		assertEquals("Your team has been restored.", FantasyScreens.alertAfter(fill(R.id.email, "fan@example.com", 0, null)));
		main.onBackPressed();
		JobScreens.tapRow(JobScreens.list(JobScreens.top(fantasy).getView()), "My fantasy team");
		assertEquals(Arrays.asList("Granier Goats", "Marco Valenti", "Jonas Berg", "Iker Etxeberria", "Arne Claes", "Thomas Hughes", "Kasper Lund", "Mathis Girard"),
				names(JobScreens.top(fantasy).getView()));

		main.onBackPressed();
		JobScreens.tapRow(JobScreens.list(JobScreens.top(fantasy).getView()), "How to play");
		FantasyScreens.tapButton(JobScreens.top(fantasy).getView(), "Unregister my team");
		assertTrue(RaceApp.runUntil(() -> NetUtils.slurpURL(team, 5).contains("team_does_not_exist"), 5000));
		assertTrue(FantasyScreens.button(JobScreens.top(fantasy).getView(), "Register my team").isEnabled());
	}

	/** Fills in the form that is open and sends it. */
	private static Dialog fill(int field, String text, int field2, String text2) throws InterruptedException {
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(field)).setText(text);
		if (text2 != null) ((EditText) form.findViewById(field2)).setText(text2);
		form.findViewById(R.id.okayButton).performClick();
		return form;
	}

	/** The team name and the riders' names on the my-team screen. */
	private static java.util.List<String> names(View screen) {
		java.util.List<String> names = new java.util.ArrayList<>();
		names.add(JobScreens.texts(screen).get(0));
		for (String row : JobScreens.rows(JobScreens.list(screen))) names.add(row.split(" \\| ")[0]);
		return names;
	}
}
