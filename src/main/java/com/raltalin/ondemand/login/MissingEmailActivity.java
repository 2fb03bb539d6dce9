/*
 * Collects an email address after a social sign-in that returned none, then either finishes with
 * an access token or switches to a merge mode that asks for the existing account's password.
 * nextClicked validates the email and branches on showingCollectPassword. On the first pass,
 * checkSocialLogin checks that the email is free, registers the social account with it and
 * completes login. If the email is taken, showPasswordCapture sets the flag and reshapes the
 * screen, so the next press runs showTraditionalLogin, which signs in with the password, links the
 * social account and completes login. Verification is handed to VerifyActivity with request code
 * 0, and onActivityResult passes its outcome back to this activity's caller. Every Rx subscription
 * is kept in mDisposables and cleared in onDestroy.
 */
package com.raltalin.ondemand.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.PatternsCompat;

import com.raltalin.ondemand.login.data.model.ValidationRequiredException;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.AbstractMap;

public class MissingEmailActivity extends LoginBaseActivity {

    /**
     * Builds the launch intent; onCreate reads the token and provider back under these same extra
     * keys, and both are sent with the social API calls.
     */
    public static Intent newIntent(final Context context, final String accessToken, final String social) {
        final Intent intent = new Intent(context, MissingEmailActivity.class);
        intent.putExtra("accesstoken", accessToken);
        intent.putExtra("social", social);
        return intent;
    }

    /**
     * Signals inside the Rx chain that the email already belongs to an account, so the error
     * handler switches to password capture instead of showing a generic error.
     */
    private class NeedToSignInException extends Exception {
        NeedToSignInException() {
            super("Existing account, need to merge");
        }
    }

    private SBSInputField txtEmail;
    private SBSInputField txtPassword;
    private Button btnNext;
    private TextView lblHeading;
    private TextView lblBody;
    private TextView lblToolbar;
    private Button btnCancel;
    /**
     * False until showPasswordCapture runs; decides whether nextClicked starts the social
     * registration or the password sign-in and link.
     */
    private boolean showingCollectPassword = false;
    private ProgressBar mProgressBar;
    private View mProgressOverlay;
    String mAccessToken;
    String mSocialProvider;
    private SBSApiClient mApiClient;
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missing_email);

        lblHeading = findViewById(R.id.lbl_heading);
        lblBody = findViewById(R.id.lbl_body);
        txtEmail = findViewById(R.id.txt_email);
        txtPassword = findViewById(R.id.txt_password);
        btnNext = findViewById(R.id.btn_next);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressOverlay = findViewById(R.id.progress_overlay);
        lblToolbar = findViewById(R.id.lbl_toolbar);
        btnCancel = findViewById(R.id.btn_cancel);

        // The password field, body text and cancel button belong to merge mode and stay hidden
        // until showPasswordCapture reveals them.
        lblBody.setVisibility(View.GONE);
        txtPassword.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);

        mAccessToken = getIntent().getStringExtra("accesstoken");
        mSocialProvider = getIntent().getStringExtra("social");

        final Button btnWhy = findViewById(R.id.btn_why);
        btnWhy.setPaintFlags(btnWhy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        txtPassword.setListener(new SBSInputField.Listener() {
            @Override public void onTextChanged(String text) {

            }

            // The password field's action opens the forgot-password screen for users who must
            // merge but do not remember their password.
            @Override public void actionClicked() {
                Intent intent = ForgotPasswordActivity.newIntent(MissingEmailActivity.this);
                startActivity(intent);
            }
        });

        // An email is valid only when it is non-empty and the whole string matches the email
        // pattern; nextClicked reads the result through getValid, and the message is what the
        // field shows on failure.
        txtEmail.setValidator((Function<String, Boolean>) text -> !TextUtils.isEmpty(text) && PatternsCompat.AUTOLINK_EMAIL_ADDRESS.matcher(text).matches(), "Please enter a valid email address");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is used by both verification launches. On success the token
        // VerifyActivity returns is forwarded unchanged, and in every case this screen closes so
        // the caller receives the outcome.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                final Intent resultIntent = new Intent();
                resultIntent.putExtra("accesstoken", intent.getStringExtra("accesstoken"));
                setResult(Activity.RESULT_OK, resultIntent);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        mDisposables.clear();
        super.onDestroy();
    }

    public void closePressed(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void nextClicked(View view) {
        final String email = txtEmail.getText().toString();
        final String password = txtPassword.getText().toString();

        // Stops before any network call when the email fails the validator, and forces the field
        // into its error state.
        if (!txtEmail.getValid()) {
            txtEmail.clearFocus();
            txtEmail.updateUI(false);
            return;
        }

        // Fetched on every press and kept in a field because the Rx lambdas of both flows call it
        // later.
        mApiClient = ApiProvider.getSBSApiClient();

        // In merge mode the email field is disabled, so email here is the same address that was
        // found to be taken.
        if (showingCollectPassword) {
            showTraditionalLogin(email, password);
        } else {
            checkSocialLogin(email);
        }

    }

    @SuppressLint("CheckResult")
    private void checkSocialLogin(final String email) {

        // Only the bare progress bar is shown here, not the overlay. The button is disabled to
        // block a second request while one is in flight.
        mProgressBar.setVisibility(View.VISIBLE);
        btnNext.setEnabled(false);

        // An availability of true means no account owns the email yet, so the social account is
        // registered with it. False becomes NeedToSignInException, which skips the later steps and
        // goes straight to the error handler.
        final Single<AbstractMap<String, Object>> tokenSingle =
                mApiClient.checkAvailability("email", email)
                .flatMap(new Function<Boolean, SingleSource<AbstractMap<String, Object>>>() {
                    @Override
                    public SingleSource<AbstractMap<String, Object>> apply(Boolean available) {
                        if (available) {
                            return mApiClient.socialProcess(mAccessToken, mSocialProvider, email);
                        } else {
                            return Single.error(new NeedToSignInException());
                        }
                    }
                });

        final Single<String> loginSingle = tokenSingle.flatMap(new Function<AbstractMap<String, Object>, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(AbstractMap<String, Object> result) {
                // The registration result is a map whose access_token entry is cast to String and
                // fed into the shared login completion, which emits the final token.
                return LoginHelper.getCompleteLoginSingle(mApiClient, Single.just((String) result.get("access_token")), email);
            }
        });
        // Results are moved to the main thread because both callbacks touch views and finish the
        // activity.
        mDisposables.add(loginSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String token) {
                        final Intent resultIntent = new Intent();
                        resultIntent.putExtra("accesstoken", token);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e("MISSING_EMAIL_ACTIVITY", "Error processing account: " + throwable.getMessage());
                        // The progress bar stays visible only on the validation path; the merge
                        // path hides it through showPasswordCapture, other failures hide it here.
                        if (throwable instanceof NeedToSignInException) {
                            // show text boxes for traditional merge
                            showPasswordCapture();
                        } else if (throwable instanceof ValidationRequiredException) {
                            // The server asked for verification, so VerifyActivity gets the email
                            // and login token from the exception plus this screen's social
                            // credentials. Its result comes back through onActivityResult.
                            ValidationRequiredException validationRequiredException = (ValidationRequiredException) throwable;
                            Intent intent = VerifyActivity.newSocialIntent(MissingEmailActivity.this, validationRequiredException.email, mAccessToken, mSocialProvider, validationRequiredException.loginToken);
                            startActivityForResult(intent, 0);
                        } else {
                            showLoading(false);
                            txtEmail.setError(getString(R.string.error_try_again));
                        }
                        // Re-enabled on every error path so the user can retry or, in merge mode,
                        // press again to sign in.
                        btnNext.setEnabled(true);
                    }
                }));
    }

    @SuppressLint("CheckResult")
    public void showTraditionalLogin(final String email, final String password) {
        showLoading(true);
        btnNext.setEnabled(false);
        // Signs in with email and password, then links the social account to that login. A link
        // result of false becomes an error, so the password token is passed on only when the link
        // succeeded.
        final Single<String> linkSingle = LoginHelper.getTraditionalLoginSingle(mApiClient, email, password).flatMap(new Function<String, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(String accessToken) {
                return mApiClient.socialLink(mAccessToken, mSocialProvider, accessToken)
                        .flatMap(new Function<Boolean, SingleSource<? extends String>>() {
                            @Override
                            public SingleSource<String> apply(Boolean aBoolean) {
                                if (aBoolean) {
                                    return Single.just(accessToken);
                                } else {
                                    return Single.error(new UnknownError(getString(R.string.error_link_social_accounts)));
                                }
                            }
                        });
            }
        });

        // The linked account's token goes through the same login completion as the social path,
        // along with the email.
        final Single<String> loginSingle = linkSingle.flatMap(new Function<String, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(String accessToken) {
                return LoginHelper.getCompleteLoginSingle(mApiClient, Single.just(accessToken), email);
            }
        });

        mDisposables.add(loginSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String token) {
                        final Intent resultIntent = new Intent();
                        resultIntent.putExtra("accesstoken", token);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Verification here uses a different VerifyActivity layout that needs only
                        // the login token and email, not the social credentials.
                        if (throwable instanceof ValidationRequiredException) {
                            ValidationRequiredException validationRequiredException = (ValidationRequiredException) throwable;
                            Intent intent = VerifyActivity.newSecondLayoutIntent(MissingEmailActivity.this, validationRequiredException.loginToken, validationRequiredException.email);
                            startActivityForResult(intent, 0);
                        } else {
                            Log.e("MISSING_EMAIL_ACTIVITY", "Error linking accounts: " + throwable.getMessage());
                            showLoading(false);
                            btnNext.setEnabled(true);
                            // Any other failure, including a failed link, is reported on the
                            // password field as incorrect details.
                            txtPassword.setError(getString(R.string.incorrect_details));
                        }
                    }
                }));
    }

    public void whyPressed(View view) {
        new AccountExplanationFragment().show(getSupportFragmentManager(), null);
    }

    /**
     * Shows or hides the progress bar and overlay together; on show both are brought to the front
     * so the overlay covers the form and the bar sits above it.
     */
    private void showLoading(final boolean show) {
        final int visibility = show ? View.VISIBLE : View.GONE;
        mProgressBar.setVisibility(visibility);
        mProgressOverlay.setVisibility(visibility);
        if (show) {
            mProgressOverlay.bringToFront();
            mProgressBar.bringToFront();
        }
    }

    /**
     * Switches the screen to merge mode. The flag makes the next press call showTraditionalLogin,
     * the email is locked to the address that was taken, and the resend layout collapses to zero
     * height.
     */
    private void showPasswordCapture() {
        showLoading(false);
        showingCollectPassword = true;
        lblHeading.setText(getString(R.string.account_sbs_already_exist));
        lblBody.setVisibility(View.VISIBLE);
        txtPassword.setVisibility(View.VISIBLE);
        btnNext.setText(getString(R.string.sign_in));
        lblToolbar.setText(getString(R.string.merge_account));
        btnCancel.setVisibility(View.VISIBLE);
        txtEmail.getEditText().setEnabled(false);
        findViewById(R.id.layout_resend).getLayoutParams().height = 0;
    }
}
