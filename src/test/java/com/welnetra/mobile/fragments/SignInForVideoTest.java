package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.raltalin.ondemand.login.LoginActivity;
import com.raltalin.ondemand.login.LoginScreens;
import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.MainTabsActivity;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.SbsVideoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app asks for sign-in when a video needs it, and acts on the result. */
@RunWith(RobolectricTestRunner.class)
public class SignInForVideoTest {
	/**
	 * J35: with replays needing sign-in (the app's setting loginRequiredForVideoReplay), a stage's clip plays at once but its full replay asks for
	 * sign-in (Tracker.loginRequested): the login screen opens over the app; signing in there comes
	 * back through the app's activity result to the tracker (signed in, the session kept for the
	 * video service, LoginChanged) and the waiting replay plays. LogoutRequested signs out again.
	 */
	@Test
	public void replayWaitsForSignInThenPlays() throws Exception {
		RaceApp.startServers();
		RaceApp.login.addAccount("ivy@example.com", "secret7", "IvyM", "Female", "1993-12-31", true);
		LoginScreens.setUpFacebook();
		MainTabsActivity main = RaceApp.launch(2).get();
		Tracker tracker = Tracker.getInstance();

		Activity more = Screens.tab(main, "more");
		ListView videos = Screens.stage2Videos(more);
		Screens.forgetStarted();
		Screens.tapRow(videos, "Stage 2 in 3 minutes");
		assertEquals("Stage 2 in 3 minutes", shadowOf(more).getNextStartedActivity().getStringExtra(FullScreenVideoActivity.Title));
		Screens.forgetStarted();

		Screens.tapRow(videos, "Stage 2: the full race");
		Activity app = BaseApplication.getInstance().getActivity();
		ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertNotNull("no sign-in asked for", request);
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedActivityForResult());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		LoginScreens.submit(login, "ivy@example.com", "secret7");
		assertTrue(RaceApp.runUntil(login::isFinishing, 15000));
		Screens.forgetStarted();
		shadowOf(app).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		RaceApp.runUntil(() -> false, 300);

		assertTrue(tracker.getLoginSuccessful());
		assertEquals("ivy@example.com", RaceApp.login.sessionEmail(SbsVideoHelper.sbsSessionID));
		Intent play = shadowOf(app).getNextStartedActivity();
		assertNotNull("the replay didn't play", play);
		assertEquals("Stage 2: the full race", play.getStringExtra(FullScreenVideoActivity.Title));
		assertEquals("true", play.getStringExtra(FullScreenVideoActivity.IsReplay));

		tracker.logoutRequested();
		assertFalse(tracker.getLoginSuccessful());
		assertEquals("", SbsVideoHelper.sbsSessionID);
	}
}
