package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.PurchaseManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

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
		RaceApp.startServers();
		String team = RaceApp.base + "/welnetra/fantasy/restoreteam?tour_id=501&email=fan@example.com&key=k";
		assertTrue(NetUtils.slurpURL(RaceApp.base + "/welnetra/fantasy/registerteam?tour_id=501&email=fan@example.com&name=Granier%20Goats"
				+ "&riderbibs=11,14,52,22,25,34,35&nationality=FRA&key=k&freeTrial=false", 5).contains("success"));
		MainTabsActivity main = RaceApp.launch(2).get();
		// The emulator only once the app has started, so PurchaseManager did not take it for one.
		ShadowBuild.setModel("sdk_gphone64_x86_64");
		assertFalse(PurchaseManager.sSimulated);

		Activity fantasy = Screens.tab(main, "fantasy");
		Screens.tapRow(fantasy.getWindow().getDecorView(), "How to play");
		View intro = Screens.top(fantasy).getView();
		Screens.tap(intro, "Pick your riders");
		FantasyScreens.alertAfter(null);
		Screens.tap(intro, "Register my team");
		assertEquals("This team is already registered.", FantasyScreens.alertAfter(FantasyScreens.send("Lakeside Legends", "fan@example.com")));

		Screens.tap(intro, "Restore my team");
		assertEquals("No team was found for this email address.", FantasyScreens.alertAfter(FantasyScreens.send(null, "nobody@example.com")));
		Screens.tap(intro, "Restore my team");
		assertEquals("Your team has been restored.", FantasyScreens.alertAfter(FantasyScreens.send(null, "fan@example.com")));
		Screens.back(main);
		Screens.tapRow(fantasy, "My fantasy team");
		assertEquals(Arrays.asList("Granier Goats", "Marco Valenti", "Jonas Berg", "Iker Etxeberria", "Arne Claes", "Thomas Hughes", "Kasper Lund", "Mathis Girard"),
				names(Screens.top(fantasy).getView()));

		Screens.back(main);
		Screens.tapRow(fantasy, "How to play");
		Screens.tap(Screens.top(fantasy).getView(), "Unregister my team");
		assertTrue(RaceApp.runUntil(() -> NetUtils.slurpURL(team, 5).contains("team_does_not_exist"), 5000));
		assertTrue(Screens.find(Screens.top(fantasy).getView(), "Register my team").isEnabled());
	}

	/** The team name and the riders' names on the my-team screen. */
	private static java.util.List<String> names(View screen) {
		java.util.List<String> names = new java.util.ArrayList<>();
		names.add(Screens.texts(screen).get(0));
		for (String row : Screens.rows(Screens.list(screen))) names.add(row.split(" \\| ")[0]);
		return names;
	}
}
