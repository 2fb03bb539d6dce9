/*
 * A password-reset screen with two states: an input layout holding an email field and a reset
 * button, and a confirmation layout shown after the request succeeds. A text-change stream enables
 * the button only while the field holds non-whitespace. resetPassword sends the email through the
 * API client, covers the screen with a progress overlay until the request ends, and switches
 * layouts on success. A 400 response marks the field as an unknown user, and any other failure
 * opens a dialog. Both subscriptions are disposed in onDestroy, and pausing while the confirmation
 * shows finishes the activity.
 */
package com.raltalin.ondemand.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import retrofit2.HttpException;

public class ForgotPasswordActivity extends LoginBaseActivity {

    private ViewGroup layoutFirst;
    private ViewGroup layoutSecond;
    private Button btnResetPassword;
    private TextView lblSecondHeading;
    private SBSInputField mEmailInput;
    private Disposable mButtonEnabledDisposable;
    private Disposable mResetDisposable;

    public static Intent newIntent(Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        layoutFirst = findViewById(R.id.layout_first);
        layoutSecond = findViewById(R.id.layout_second);
        btnResetPassword = findViewById(R.id.btn_reset_password);
        lblSecondHeading = findViewById(R.id.lbl_second_layout_heading);


        Button btnBack = findViewById(R.id.btn_backtosign);
        // The underline flag is OR'd onto the existing flags so the other paint flags are kept.
        btnBack.setPaintFlags(btnBack.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);



        // Starts in the input state: the form and reset button are visible, and the confirmation
        // is hidden.
        showFirstLayout();

        String contactText = getString(R.string.sbslogin_verify_body);

        TextView lblContact = findViewById(R.id.lbl_contact);
        lblContact.setText(Html.fromHtml(contactText));
        lblContact.setMovementMethod(LinkMovementMethod.getInstance());
        lblContact.setLinkTextColor(ContextCompat.getColor(lblContact.getContext(), R.color.sbslogin_detail_text));

        mEmailInput = findViewById(R.id.txt_email);
        EditText mEmail = mEmailInput.getEditText();

        // The button starts disabled; from here on, the subscription below sets its enabled state.
        findViewById(R.id.btn_reset_password).setEnabled(false);

        mButtonEnabledDisposable = RxEditText.textChanges(mEmail)
                .map(s -> {
                    if (TextUtils.isEmpty(s)) {
                        return false;
                    }

                    return s.replaceAll("\\s+", "").length() > 0;
                })
                .subscribe(b -> findViewById(R.id.btn_reset_password).setEnabled(b));

        if (savedInstanceState == null) {
            // Track only on first creation, not on recreation
            LoginAnalytics.trackActionLogin("forgotPassword","", this.getString(R.string.language),
                    "password-retrieval","password-retrieval"
                    ,"","password-retrieval","anonymous");

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Once the confirmation is showing, any pause ends the activity, so the user does not come
        // back to a spent confirmation screen.
        if (layoutSecond.getVisibility() == View.VISIBLE) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing both streams stops their callbacks from touching views of a destroyed
        // activity.
        if (this.mButtonEnabledDisposable != null && !this.mButtonEnabledDisposable.isDisposed()) {
            this.mButtonEnabledDisposable.dispose();
        }
        if (mResetDisposable != null) {
            mResetDisposable.dispose();
        }
    }

    public void close(View view) {
        finish();
    }


    @SuppressLint("CheckResult")
    public void resetPassword(View view) {
        // Clears any earlier error before a new attempt.
        this.mEmailInput.setError(null);
        final SBSApiClient sbsApiClient = ApiProvider.getSBSApiClient();
        EditText email = ((SBSInputField) findViewById(R.id.txt_email)).getEditText();
        final String emailStr = email.getText().toString();

        // observeOn moves the success and error callbacks and doFinally onto the main thread,
        // since all of them update views.
        mResetDisposable = sbsApiClient.forgotPassword(emailStr)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
                })
                .doFinally(() -> {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.progress_overlay).setVisibility(View.GONE);
                }).subscribe(
                s -> {
                    Log.d("SBSLogin-ForgotPassword", "Password Reset");
                    showSecondLayout(emailStr);
                }
                , throwable -> {
                    Log.e("SBSLogin-ForgotPassword", "Error resetting password: " + throwable.getMessage());
                    // Only HTTP 400 is read as an unknown email, and the message is formatted with
                    // the address entered. Network errors and other status codes fall through to
                    // the generic dialog.
                    if (throwable instanceof HttpException && ((HttpException) throwable).code() == 400) {
                        this.mEmailInput.setError(getString(R.string.unknown_user, emailStr));
                        LoginAnalytics.trackActionLogin("forgotPassword","email", this.getString(R.string.language),
                                "password-retrieval","password-retrieval"
                                ,"User not found","password-retrieval","anonymous");
                    } else {
                        Dialog dialog = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.unknown_error))
                                .setMessage(getString(R.string.reset_password_error_try_again))
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .create();

                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
    }

    private void showFirstLayout() {
        layoutFirst.setVisibility(View.VISIBLE);
        layoutSecond.setVisibility(View.GONE);
        btnResetPassword.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the reset button so the form cannot be sent again from the confirmation. The heading
     * embeds the email that was submitted.
     */
    private void showSecondLayout(String email) {
        layoutFirst.setVisibility(View.GONE);
        layoutSecond.setVisibility(View.VISIBLE);
        btnResetPassword.setVisibility(View.GONE);
        String headingText = this.getString(R.string.reset_email_sent, email);
        lblSecondHeading.setText(headingText);
    }
}
