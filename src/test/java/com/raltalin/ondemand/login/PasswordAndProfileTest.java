package com.raltalin.ondemand.login;

import static com.raltalin.ondemand.login.LoginScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A forgotten password, changing it by the mailed link, and completing a profile, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndProfileTest {
	@Before
	public void setUp() throws Exception {
		LoginScreens.setUp();
	}

	/**
	 * J34 (passwords): "Forgot password?" on the login screen; an unknown address is reported, a
	 * known one is sent a reset link; the link opens the change password screen, which takes only
	 * a valid password; the new password signs in and the old one no longer does.
	 */
	@Test
	public void forgotPasswordThenChangeItByTheLink() {
		RaceApp.login.addAccount("gus@example.com", "secret7", "GusP", "Male", "1970-12-31", true);
		LoginActivity login = openLogin();
		Screens.forgetStarted();
		login.findViewById(R.id.txt_password).findViewById(R.id.btn_action).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Screens.forgetStarted();
		assertEquals(ForgotPasswordActivity.class.getName(), started.getComponent().getClassName());
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, started);
		assertFalse(forgot.findViewById(R.id.btn_reset_password).isEnabled());
		type(forgot, R.id.txt_email, "nobody@example.com");
		tap(forgot, R.id.btn_reset_password);
		waitFor(() -> error(forgot, R.id.txt_email).equals("No account was found for nobody@example.com."));
		type(forgot, R.id.txt_email, "gus@example.com");
		tap(forgot, R.id.btn_reset_password);
		waitFor(() -> forgot.findViewById(R.id.layout_second).getVisibility() == View.VISIBLE);
		assertEquals("We sent an email to gus@example.com with a link to reset your password.", text(forgot, R.id.lbl_second_layout_heading));

		ChangePasswordActivity change = open(ChangePasswordActivity.class,
				link("https://tourtracker.example/account/reset-password?code=" + RaceApp.login.resetCode("gus@example.com")));
		type(change, R.id.txt_password, "newpass");
		assertFalse("no digit", change.findViewById(R.id.btn_reset_password).isEnabled());
		type(change, R.id.txt_password, "newpass9");
		assertTrue(change.findViewById(R.id.btn_reset_password).isEnabled());
		tap(change, R.id.btn_reset_password);
		waitFor(() -> "Your password has been changed.".equals(Screens.dialogMessage()));

		assertEquals("Incorrect email address or password.", error(signIn("gus@example.com", "secret7"), R.id.txt_password));
		LoginActivity signedIn = signIn("gus@example.com", "newpass9");
		assertTrue(signedIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signedIn).getResultCode());
	}

	/**
	 * J34 (profile): signing in to an account without gender and year of birth opens the profile
	 * screen asking for both, which keeps one form and the year picked when recreated; "Done"
	 * waits for both, then updates the profile and signs in, and the login screen returns the
	 * session.
	 */
	@Test
	public void completeTheProfileToSignIn() {
		RaceApp.login.addAccount("hana@example.com", "secret7", "HanaB", null, null, true);
		LoginActivity login = signIn("hana@example.com", "secret7");
		ActivityController<ProfileUpdateActivity> controller = launchStarted(login, ProfileUpdateActivity.class);
		ProfileUpdateActivity first = controller.get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_gender).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.layout_birthyear).getVisibility());
		pick(first, R.id.btn_year, 30);
		String year = text(first, R.id.btn_year);
		// recreated (as when the screen turns), it keeps one form and the year picked
		ProfileUpdateActivity profile = controller.recreate().get();
		assertEquals(1, profile.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CreateAccountStep3Fragment).count());
		assertEquals(year, text(profile, R.id.btn_year));
		tap(profile, "Done");
		assertFalse("gender still missing", profile.isFinishing());
		pick(profile, R.id.btn_gender, 3);
		assertEquals("Prefer not to say", text(profile, R.id.btn_gender));
		tap(profile, "Done");
		waitFor(profile::isFinishing);
		returnResult(login, profile);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("hana@example.com", RaceApp.login.sessionEmail(
				shadowOf(login).getResultIntent().getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token")));
	}
}
