/*
 * Shows the second wizard page, which collects email, password and display name. The password is
 * forwarded on every change. Email and display name go through debounced streams that ask the
 * server whether the value is available, and only then report it to the host activity. Each stream
 * waits for 500 ms of quiet typing. It shows a spinner on the field, runs the check on the io
 * scheduler, and returns to the main thread to show the result. The subscriptions live in a
 * CompositeDisposable that is cleared whenever the view is torn down.
 */
package com.raltalin.ondemand.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.util.PatternsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CreateAccountStep2Fragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Holds both availability subscriptions so they stop together when the view goes away.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    private final SBSApiClient mSBSApiClient = ApiProvider.getSBSApiClient();

    static CreateAccountStep2Fragment newInstance() {
        CreateAccountStep2Fragment fragment = new CreateAccountStep2Fragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement CreateAccountStep2Fragment.OnFragmentInteractionListener"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_account_step2, container, false);

        SBSInputField txtEmail = rootView.findViewById(R.id.txt_email);
        EditText editEmail = txtEmail.getEditText();
        // Combining TYPE_CLASS_TEXT with the email variation gives an email-style keyboard.
        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        SBSInputField txtPassword = rootView.findViewById(R.id.txt_password);
        EditText editPassword = txtPassword.getEditText();
        // The password variation masks the typed characters.
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        SBSInputField txtDisplayName = rootView.findViewById(R.id.txt_displayname);
        EditText editDisplayname = txtDisplayName.getEditText();
        // The email pipeline checks only text that passes emailValid. switchMap drops a pending
        // check when newer text arrives, so a late reply for old text is not applied. Inner errors
        // are logged, shown on the field as a connection error and replaced by an empty stream, so
        // the outer stream survives and later typing is still checked.
        mCompositeDisposable.add(
                RxEditText
                        .textChanges(editEmail)
                        .debounce(500, TimeUnit.MILLISECONDS)
                        .filter(this::emailValid)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(b->txtEmail.setInProgress(true))
                        .observeOn(Schedulers.io())
                        .switchMap(s->mSBSApiClient.checkAvailability("email", s).toObservable().map(b -> new Pair<>(s, b)).doOnError(e -> Log.e("CreateAccount", "email accept: " + e.getMessage())).observeOn(AndroidSchedulers.mainThread()).doOnError(e -> { txtEmail.setInProgress(false); txtEmail.setError(getString(R.string.could_not_connect)); }).onErrorResumeNext(Observable.empty()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                p -> {
                                    txtEmail.setInProgress(false);
                                    // The boolean in the pair is the server's availability answer.
                                    // The string is the text that was checked.
                                    if (p.second) {
                                        txtEmail.setError(null);
                                        // This stores the checked value rather than the field
                                        // at reply time. A taken address stores null, so the
                                        // activity holds no email.
                                        mListener.setEmail(p.first);
                                    } else {
                                        int errorText = R.string.email_already_taken;
                                        txtEmail.setError(getString(errorText));
                                        mListener.setEmail(null);

                                        // A taken email is reported to analytics, with the error
                                        // text included.
                                        LoginAnalytics.trackActionLogin(
                                                "createAccountFailed",
                                                "email",
                                                getString(R.string.language),
                                                "create-account",
                                                "create-account",
                                                getString(errorText),
                                                "create-account:step-2",
                                                "anonymous"
                                        );
                                    }
                                },
                                e -> Log.e("CreateAccount", "email accept: " + e.getMessage())
                        )
        );
        // The display-name pipeline filters only empty text before calling the server. The format
        // rule is applied after the reply. Error handling matches the email stream.
        mCompositeDisposable.add(
                RxEditText
                        .textChanges(editDisplayname)
                        .debounce(500, TimeUnit.MILLISECONDS)
                        .filter(s -> s.length() > 0)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(b -> txtDisplayName.setInProgress(true))
                        .observeOn(Schedulers.io())
                        .switchMap(s -> mSBSApiClient.checkAvailability("username", s).toObservable().map(b -> new Pair<>(s, b)).doOnError(e -> Log.e("CreateAccount", "username accept: " + e.getMessage())).observeOn(AndroidSchedulers.mainThread()).doOnError(e -> { txtDisplayName.setInProgress(false); txtDisplayName.setError(getString(R.string.could_not_connect)); }).onErrorResumeNext(Observable.empty()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                p -> {
                                    txtDisplayName.setInProgress(false);
                                    // For example, "ab" gets the format error even if the server
                                    // says it is free. In that case the activity's stored name is
                                    // left unchanged.
                                    if (displayNameValid(p.first)) {
                                        if (p.second) {
                                            txtDisplayName.setError(null);
                                            mListener.setDisplayName(p.first);
                                        } else {
                                            txtDisplayName.setError(getString(R.string.display_name_already_taken));
                                            mListener.setDisplayName(null);
                                        }
                                    } else {
                                        txtDisplayName.setError(getString(R.string.enter_valid_display_name_details));
                                    }
                                },
                                e -> Log.e("CreateAccount", "username accept: " + e.getMessage())
                        )
        );

        // The password is forwarded on every change without waiting. passwordValid only drives the
        // field's own error display.
        txtPassword.setListener(new SBSInputField.Listener() {
            @Override
            public void onTextChanged(String newText) {
                mListener.setPassword(newText);
            }

            @Override
            public void actionClicked() {

            }
        });

        // Pressing down or next from the password field moves focus to the wizard's Next button.
        editPassword.setNextFocusDownId(R.id.btn_next);
        // Seeds the field with the stored name, or with a generated one if none is stored.
        editDisplayname.setText(mListener.getPregeneratedDisplayName());
        // Typed display names are not forwarded here. They reach the activity only through the
        // availability subscriber above.
        txtDisplayName.setListener(new SBSInputField.Listener() {
            @Override
            public void onTextChanged(String newText) {

            }

            @Override
            public void actionClicked() {
                // The field's action button opens the display name dialog, but only while a
                // fragment manager is available.
                DialogFragment displayNameFragment = new DisplayNameFragment();
                if (getFragmentManager() != null) {
                    displayNameFragment.show(getFragmentManager(), null);
                }
            }
        });

        txtEmail.setValidator(this::emailValid, getString(R.string.enter_valid_email));
        txtPassword.setValidator(this::passwordValid, getString(R.string.minimum_char_password));
        txtDisplayName.setValidator(this::displayNameValid, getString(R.string.enter_valid_display_name_details));
        rootView.setOnClickListener((view) -> mListener.hideKeyboard());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() leaves the composite usable, so the subscriptions added when the view is
        // recreated still work.
        mCompositeDisposable.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCompositeDisposable.clear();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the display name each time this page becomes visible. The generated name
        // depends on the names entered in step 1, and it gets a new random suffix whenever no name
        // is stored.
        if (isVisibleToUser) {
            SBSInputField txtDisplayName = requireView().findViewById(R.id.txt_displayname);
            EditText editDisplayName = txtDisplayName.getEditText();
            editDisplayName.setText(mListener.getPregeneratedDisplayName());
        }
    }

    private boolean displayNameValid(String s) {
        // Requires at least 3 characters, all ASCII letters, digits or underscores. For example,
        // "ab_1" passes, but "ab" and "a-b1" fail.
        return s.length() >= 3 && s.matches("[A-Z0-9a-z_]+");
    }

    /**
     * The suppression allows use of the AUTOLINK_EMAIL_ADDRESS pattern.
     */
    @SuppressLint("RestrictedApi")
    private boolean emailValid(String text) {
        // Null or empty text is rejected before the pattern is matched.
        return !TextUtils.isEmpty(text) && PatternsCompat.AUTOLINK_EMAIL_ADDRESS.matcher(text).matches();
    }

    private boolean passwordValid(String s) {
        // Requires at least 5 characters with at least one digit. For example, "abcd1" passes, but
        // "abcdef" fails.
        return s.length() >= 5 && s.matches(".*\\d+.*");
    }

    /**
     * Implemented by the host activity, which receives the email, password and display name and
     * generates the default display name.
     */
    public interface OnFragmentInteractionListener {
        String getPregeneratedDisplayName();
        void hideKeyboard();
        void setDisplayName(String text);
        void setEmail(String text);
        void setPassword(String text);
    }
}
