/*
 * Lets a user set a new password using a reset code taken from the "code" query parameter of the
 * URI that launched the activity. The password field validates its input with passwordValid, and
 * the reset button is enabled only while the text passes. resetPassword sends the code and the new
 * password, covers the screen with a progress overlay until the call ends, and then shows either a
 * success dialog that closes the activity or an error on the field.
 */
package com.raltalin.ondemand.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ChangePasswordActivity extends LoginBaseActivity {
    private SBSApiClient mApiClient = ApiProvider.getSBSApiClient();
    private Disposable mChangePassword;
    private String mResetCode;
    private SBSInputField txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        txtPassword = findViewById(R.id.txt_password);

        try {
            // If the intent has no data, the exception is caught below. finish() only schedules
            // the close, so the rest of onCreate still runs.
            mResetCode = getIntent().getData().getQueryParameter("code");
            if (mResetCode == null) {
                Log.e("ChangePassword", "No code passed in");
                finish();
            }
        } catch (Exception e) {
            Log.e("ChangePassword", "No code passed in " + e.getLocalizedMessage());
            finish();
        }

        // The validator and the button listener share passwordValid, so the error hint and the
        // button state follow the same rule.
        txtPassword.setValidator((String pass) -> {
            return passwordValid(pass);
        }, getString(R.string.minimum_char_password));

        // The button starts out disabled because the field starts out empty, which fails the
        // length check.
        findViewById(R.id.btn_reset_password).setEnabled(false);
        txtPassword.setListener(new SBSInputField.Listener() {
            @Override
            public void onTextChanged(String text) {
                findViewById(R.id.btn_reset_password).setEnabled(passwordValid(text));
            }

            @Override
            public void actionClicked() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The call is disposed only if it was started and is still running, so a late reply cannot
        // touch this activity after it is destroyed.
        if (mChangePassword != null && !mChangePassword.isDisposed()) {
            mChangePassword.dispose();
        }
    }

    public void close(View view) {
        finish();
    }

    public void resetPassword(View view) {
        mChangePassword = mApiClient
                .changePassword(mResetCode, txtPassword.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
                })
                .doFinally(() -> {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    findViewById(R.id.progress_overlay).setVisibility(View.GONE);

                })
                .subscribe(
                        (d) -> {
                            // The "status" entry is cast straight to boolean; a false value keeps
                            // the user on this screen with an error on the field.
                            if ((boolean) d.get("status")) {
                                new AlertDialog.Builder(ChangePasswordActivity.this)
                                        .setTitle(getString(R.string.success))
                                        .setMessage(getString(R.string.password_has_been_changed))
                                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .create().show();
                            } else {
                                txtPassword.setError(getString(R.string.error_try_again));
                            }
                        },
                        (Throwable e) -> {
                            txtPassword.setError(getString(R.string.error_try_again));
                        });
    }


    /**
     * A password is valid if it has at least five characters and at least one digit. For example,
     * "abcd1" passes, "abcdef" fails because it has no digit, and "ab1" fails because it is too
     * short.
     */
    private boolean passwordValid(String password) {
        if (password == null) {
            return false;
        }
        return password.length() >= 5 && password.matches(".*\\d+.*");
    }
}
