/*
 * A screen shown after sign-up telling the user a verification email was sent, and then signing
 * them in. Three intent factories choose the credentials it holds: email and password, a login
 * token with the second layout, or social credentials with a token. Sign-in turns the token,
 * password or social details into a login Single, completes it, and returns the access token as
 * RESULT_OK. A verify deep link opens a validation dialog, and a local "account validated"
 * broadcast triggers sign-in. Incomplete profiles go to ProfileUpdateActivity under request code
 * 0, whose result is forwarded.
 */
package com.raltalin.ondemand.login;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltalin.ondemand.login.data.model.ProfileIncompleteException;
import com.raltalin.ondemand.login.data.model.ValidationRequiredException;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class VerifyActivity extends LoginBaseActivity {

	/**
	 * Credentials read from the intent extras; any of them may be null depending on which factory
	 * built the intent.
	 */
	private String mEmail;
	private String mPassword;
	private String mSocial;
	private String mSocialProvider;
	private String mLoginToken;
	private View mProgressBar;
	private View mProgressOverlay;
	private Disposable mResendDisposable;
	private Disposable mSignInDisposable;

	public static Intent newIntent(Context parent, String email, String password) {
		Intent intent = new Intent(parent, VerifyActivity.class);
		intent.putExtra("email", email);
		intent.putExtra("password", password);

		return intent;
	}

	public static Intent newSecondLayoutIntent(Context parent, String loginToken, String email) {
		Intent intent = new Intent(parent, VerifyActivity.class);
		intent.putExtra("layout2", true);
		intent.putExtra("email", email);
		intent.putExtra("logintoken", loginToken);

		return intent;
	}

	public static Intent newSocialIntent(Context parent, String email, String social, String socialProvider, String loginToken) {
		Intent intent = new Intent(parent, VerifyActivity.class);
		intent.putExtra("email", email);
		intent.putExtra("social", social);
		intent.putExtra("socialprovider", socialProvider);
		intent.putExtra("logintoken", loginToken);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Activities built by newSecondLayoutIntent use the alternate layout; the rest default to
        // the first.
        setContentView(getIntent().getBooleanExtra("layout2", false) ? R.layout.activity_verify2 : R.layout.activity_verify);

		mEmail = getIntent().getStringExtra("email");
		mPassword = getIntent().getStringExtra("password");
		mSocial = getIntent().getStringExtra("social");
		mSocialProvider = getIntent().getStringExtra("socialprovider");
		mLoginToken = getIntent().getStringExtra("logintoken");
		mProgressBar = findViewById(R.id.progress_bar);
		mProgressOverlay = findViewById(R.id.progress_overlay);
		// Must follow the two lookups above, since showLoading uses both views; it hides the
		// overlay at start.
		showLoading(false);

		String emailSentToText = getString(R.string.confirmation_email_sent, mEmail);
		TextView lblEmailHeading = findViewById(R.id.lbl_email_heading);
		lblEmailHeading.setText(emailSentToText);

		String verifyBody = getString(R.string.sbslogin_verify_body);
		TextView lblContact = findViewById(R.id.lbl_contact);

		lblContact.setText(Html.fromHtml(verifyBody));
		lblContact.setMovementMethod(LinkMovementMethod.getInstance());
		lblContact.setLinkTextColor(ContextCompat.getColor(lblContact.getContext(), R.color.sbslogin_detail_text));

		Button btnResend = findViewById(R.id.btn_resend);
		btnResend.setPaintFlags(btnResend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Registered here and unregistered in onDestroy, so validation broadcasts are heard only
		// while this screen exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("sbslogin.broadcast.accountvalidated"));

		// Opened from a link: the normal email-sent content is hidden and only the validation
		// dialog matters. The resend block is null-checked because not every layout has it.
		if (getIntent() != null && getIntent().getData() != null) {
			handleDeeplink(getIntent().getData(), false);

			findViewById(R.id.layout_top).setVisibility(View.GONE);
			findViewById(R.id.layout_bottom).setVisibility(View.GONE);
			View btnLayout = findViewById(R.id.layout_resend);
			if (btnLayout != null) {
				btnLayout.setVisibility(View.GONE);
			}
		}

		LoginAnalytics.trackActionLogin("createAccountSuccess", "email",
				getString(R.string.language), "create-account",
				"complete", "", "create-account:complete", "anonymous");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is used only for the ProfileUpdateActivity launch in signInClicked; its
		// token becomes this screen's result.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				finishWithToken(intent.getStringExtra("accesstoken"));
			}
			else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Passing true here lets a successful validation sign in when credentials exist, whereas
		// the onCreate path always just finishes.
		if (intent != null && intent.getData() != null) {
			handleDeeplink(intent.getData(), true);
		}
	}

	@Override
	protected void onDestroy() {
		// Disposing both subscriptions stops their callbacks from touching views or dialogs after
		// destruction.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		if (mResendDisposable != null) {
			mResendDisposable.dispose();
		}
		if (mSignInDisposable != null) {
			mSignInDisposable.dispose();
		}
		super.onDestroy();
	}

	public void closePressed(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * A login token is preferred over the email address. Both outcomes show a dialog and hide the
	 * loading overlay.
	 */
	@SuppressLint("CheckResult")
	public void resendValidation(View view)
	{
		showLoading(true);

		SBSApiClient client = ApiProvider.getSBSApiClient();

		Single<?> single;
		if (mLoginToken != null) {
			single = client.resendVerificationWithToken(mLoginToken);
		} else {
			single = client.resendVerification(mEmail);
		}

		mResendDisposable = single.observeOn(AndroidSchedulers.mainThread()).subscribe((r) -> {
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.done))
					.setMessage(getString(R.string.resent_email_validation, mEmail))
					.setPositiveButton(getString(android.R.string.ok), null)
					.create();
			if (dlg != null) { dlg.show(); }

			showLoading(false);
		}, (e) -> {
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.sorry))
					.setMessage(getString(R.string.resending_email_error_try_again))
					.setPositiveButton(getString(android.R.string.ok), null)
					.create();
			if (dlg != null) { dlg.show(); }

			showLoading(false);
		});
	}

	/**
	 * Precedence is token, then password, then social. A token is wrapped with Single.just and
	 * goes straight to the completion step.
	 */
	public void signInClicked(View view) {
		SBSApiClient client = ApiProvider.getSBSApiClient();

		Single<String> loginSingle;
		if (mLoginToken != null) {
			loginSingle = Single.just(mLoginToken);
		} else if (mPassword != null) {
			loginSingle = LoginHelper.getTraditionalLoginSingle(client, mEmail, mPassword);
		} else {
			loginSingle = LoginHelper.getSocialLoginSingle(client, mSocial, mSocialProvider);
		}

		LoginHelper
			.getCompleteLoginSingle(client, loginSingle, mEmail)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new SingleObserver<String>() {
				@Override
				public void onSubscribe(Disposable d) {
					// The disposable is stored here for onDestroy, and loading starts only once
					// the request is subscribed.
					mSignInDisposable = d;
					showLoading(true);
				}

				@Override
				public void onSuccess(String accessToken) {
					finishWithToken(accessToken);
				}

				@Override
				public void onError(Throwable e) {
					// Loading is hidden before any branch, so the profile-update path also leaves
					// the overlay off.
					showLoading(false);

					String title = getString(R.string.unknown_error);
					String msg;

					if (e instanceof ValidationRequiredException) {
						title = getString(R.string.your_account_has_not_been_validated);
						msg = getString(R.string.sbslogin_please_check_email);
					}
					else if (e instanceof ProfileIncompleteException) {
						Intent intent = ProfileUpdateActivity.newIntent(VerifyActivity.this,
							((ProfileIncompleteException) e).getAccessToken(),
                            ((ProfileIncompleteException) e).getMissing());

						startActivityForResult(intent, 0);
						// Returns early: no dialog and no failure analytics for this case, since
						// the update screen takes over.
						return;
					}
					else {
						msg = getString(R.string.error_try_again);
					}

					final AlertDialog dlg = new AlertDialog.Builder(VerifyActivity.this)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(getString(android.R.string.ok), null)
						.create();
					dlg.show();

					// Logged for both unvalidated-account and generic failures, always with the
					// not-validated label.
					LoginAnalytics.trackActionLogin("loginFailed", "email",
							getString(R.string.language), "create-account",
							"validate-account", getString(R.string.your_account_has_not_been_validated),
							"create-account:validate-account", "anonymous");
				}
			});
	}

	/**
	 * Returns the token under "accesstoken", the same key onActivityResult reads from
	 * ProfileUpdateActivity.
	 */
	private void finishWithToken(String accessToken) {
		Intent intent = new Intent();
		intent.putExtra("accesstoken", accessToken);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void handleDeeplink(Uri uri, boolean newIntent) {
		// Only paths beginning with "account" then "verify", e.g.
		// /account/verify?verification_code=X, open the dialog; every other link is ignored. The
		// code is passed as read, or as null if the parameter is absent.
		ArrayList<String> pathSegs = new ArrayList<>(uri.getPathSegments());
		if (pathSegs.size() > 1) {
			if (pathSegs.get(0).equals("account")) {
				if (pathSegs.get(1).equals("verify")) {
					AccountValidationDialog dialog = AccountValidationDialog.newInstance(uri.getQueryParameter("verification_code"));
					dialog.setOnSuccess(() -> {
                        if (newIntent && (mLoginToken != null || mPassword != null || mSocial != null)) {
                            signInClicked(null);
                        } else {
                            finish();
                        }
                    });
					dialog.show(getSupportFragmentManager(), null);
				}
			}
		}
	}

	/**
	 * Checks the action as well as the credentials before signing in.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Opened by the link alone there are no credentials; the dialog's success handler finishes.
			if ("sbslogin.broadcast.accountvalidated".equals(intent.getAction()) && (mLoginToken != null || mPassword != null || mSocial != null)) {
				signInClicked(null);
			}
		}
	};

	private void showLoading(boolean show) {
		// The bar and overlay always switch together, and GONE removes them from layout rather
		// than just hiding them.
		int visibility = show ? View.VISIBLE : View.GONE;
		mProgressBar.setVisibility(visibility);
		mProgressOverlay.setVisibility(visibility);
	}
}
