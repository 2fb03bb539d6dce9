/*
 * Validates an account code with the API client and shows the server's reply in a small dialog.
 * newInstance puts the code into the arguments, onCreate reads it back, and onCreateView starts
 * the request and switches from a "validating" panel to a "validated" panel when a result or an
 * error arrives. Unless the reply's status is "error", a local broadcast tells other parts of the
 * app that the account is validated. The OK button runs an optional callback and then closes the
 * dialog.
 */
package com.raltalin.ondemand.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AccountValidationDialog extends DialogFragment {
    private View mLayoutValidating;
    private View mLayoutValidated;
    private SBSApiClient mApiClient;
    private Runnable mOnSuccess;
    private String mCode = "";
    private Disposable mDisposable;

    /**
     * The value is stored under "sbslogin.code", the same key onCreate reads, so it survives when
     * the fragment is recreated.
     */
    public static AccountValidationDialog newInstance(String status) {
        AccountValidationDialog dialog = new AccountValidationDialog();
        Bundle bundle = new Bundle();
        bundle.putString("sbslogin.code", status);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApiClient = ApiProvider.getSBSApiClient();

        if (getArguments() != null) {
            mCode = getArguments().getString("sbslogin.code");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sbslogin_layout_validate, container, false);
        mLayoutValidating = view.findViewById(R.id.layout_validating);
        mLayoutValidated = view.findViewById(R.id.layout_validated);
        // The callback runs before the dismiss call, and it runs whether validation succeeded,
        // failed or could not connect.
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            if (mOnSuccess != null) {
                mOnSuccess.run();
            }
            getDialog().dismiss();
        });
        mLayoutValidating.setVisibility(View.VISIBLE);
        mLayoutValidated.setVisibility(View.GONE);

        TextView lblStatus = view.findViewById(R.id.lbl_status);
        // The request starts again each time the view is created, and observeOn moves the result
        // onto the main thread so that the views can be changed safely.
        mDisposable = mApiClient
                .validateAccount(mCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    mLayoutValidating.setVisibility(View.GONE);
                    mLayoutValidated.setVisibility(View.VISIBLE);
                    // String.valueOf turns a missing "message" into the text "null" instead of
                    // throwing an exception.
                    lblStatus.setText(String.valueOf(result.get("message")));
                    // A missing status counts as success: only the exact value "error" stops the
                    // broadcast.
                    if (!"error".equals(result.get("status"))){
                        // Notify listeners that the account has been validated
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("sbslogin.broadcast.accountvalidated"));
                    }
                }, error -> {
                    mLayoutValidating.setVisibility(View.GONE);
                    mLayoutValidated.setVisibility(View.VISIBLE);
                    lblStatus.setText(getString(R.string.could_not_connect));
                });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops a late reply from touching views that no longer exist.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * The callback is kept only in a field and not in the arguments, so it has to be set again
     * after the fragment is recreated.
     */
    public void setOnSuccess(Runnable onSuccess) {
        mOnSuccess = onSuccess;
    }
}
