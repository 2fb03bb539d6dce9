package com.raltalin.ondemand.login;

import static com.raltalin.ondemand.login.LoginScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.welnetra.mobile.RaceApp;
import com.welnetra.mobile.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Confirming a new account by the link mailed to it, against the login stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerifyAccountTest {
	private static final String LINK = "https://tourtracker.example/account/verify?verification_code=";

	@Before
	public void setUp() throws Exception {
		LoginScreens.setUp();
	}

	/**
	 * J33: signing in to an unconfirmed account opens the verify screen; it mails the code again on
	 * request, refuses to sign in before the account is confirmed, and once the mailed link reaches
	 * it the account is confirmed and signed in, and the login screen returns the session.
	 */
	@Test
	public void confirmTheAccountByTheMailedLink() {
		RaceApp.login.addAccount("finn@example.com", "secret7", "FinnO", "Male", "1988-12-31", false);
		LoginActivity login = signIn("finn@example.com", "secret7");
		ActivityController<VerifyActivity> controller = launchStarted(login, VerifyActivity.class);
		VerifyActivity verify = controller.get();
		assertEquals("We sent a confirmation email to finn@example.com.", text(verify, R.id.lbl_email_heading));

		int mails = RaceApp.login.verificationMailsSent("finn@example.com");
		tap(verify, R.id.btn_resend);
		waitFor(() -> "We sent the confirmation email to finn@example.com again.".equals(Screens.dialogMessage()));
		assertEquals(mails + 1, RaceApp.login.verificationMailsSent("finn@example.com"));

		tap(verify, "Sign in");
		waitFor(() -> verify.getString(R.string.sbslogin_please_check_email).equals(Screens.dialogMessage()));
		assertFalse(verify.isFinishing());

		Intent link = link(LINK + RaceApp.login.verificationCode("finn@example.com"));
		assertEquals(VerifyActivity.class.getName(), link.getComponent().getClassName());
		controller.newIntent(link);
		waitFor(verify::isFinishing);
		assertTrue(RaceApp.login.isVerified("finn@example.com"));
		assertEquals("Your account has been verified.", status(verify));
		returnResult(login, verify);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("finn@example.com", RaceApp.login.sessionEmail(
				shadowOf(login).getResultIntent().getStringExtra("com.raltalin.ondemand.login.LoginActivity.access_token")));
	}

	/**
	 * The link opened on its own (no sign-in waiting): a wrong code is refused and leaves the
	 * account unconfirmed, the right one confirms it; either way OK just closes the screen, with
	 * no sign-in attempted (there are no credentials to sign in with), also for a second link.
	 */
	@Test
	public void linkOpenedOnItsOwnConfirmsOnlyTheRightCode() throws Exception {
		RaceApp.login.addAccount("gina@example.com", "secret7", "GinaL", "Female", "1991-12-31", false);
		ActivityController<VerifyActivity> first = Robolectric.buildActivity(VerifyActivity.class, link(LINK + "0000")).setup();
		VerifyActivity wrong = first.get();
		waitFor(() -> status(wrong).length() > 0);
		assertEquals("This verification code is not valid.", status(wrong));
		assertEquals(View.GONE, wrong.findViewById(R.id.layout_top).getVisibility());
		assertFalse(RaceApp.login.isVerified("gina@example.com"));

		VerifyActivity right = open(VerifyActivity.class, link(LINK + RaceApp.login.verificationCode("gina@example.com")));
		waitFor(() -> status(right).length() > 0);
		assertEquals("Your account has been verified.", status(right));
		assertTrue(RaceApp.login.isVerified("gina@example.com"));
		Dialog shown = dialog(right).getDialog();
		shown.findViewById(R.id.btn_ok).performClick();
		RaceApp.runUntil(() -> false, 1000);
		assertTrue(right.isFinishing());
		assertFalse(shown.isShowing());
		assertSame("no other dialog (no sign-in error)", shown, ShadowDialog.getLatestDialog());

		// a second link reaching the first screen is handled the same way
		RaceApp.login.addAccount("hugo@example.com", "secret7", "HugoM", "Male", "1990-12-31", false);
		first.newIntent(link(LINK + RaceApp.login.verificationCode("hugo@example.com")));
		waitFor(() -> RaceApp.login.isVerified("hugo@example.com"));
		Dialog again = dialog(wrong).getDialog();
		again.findViewById(R.id.btn_ok).performClick();
		RaceApp.runUntil(() -> false, 1000);
		assertTrue(wrong.isFinishing());
		assertSame("no sign-in error", again, ShadowDialog.getLatestDialog());
	}

	private static AccountValidationDialog dialog(VerifyActivity verify) {
		Screens.idle();
		return (AccountValidationDialog) verify.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof AccountValidationDialog).reduce((a, b) -> b).get();
	}

	/** The validation dialog's status line. */
	private static String status(VerifyActivity verify) {
		return ((android.widget.TextView) dialog(verify).getDialog().findViewById(R.id.lbl_status)).getText().toString();
	}
}
