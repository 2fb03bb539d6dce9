/*
 * Shows the first wizard page, which has first-name and last-name fields. Each edit goes straight
 * to the host activity through OnFragmentInteractionListener. Local validators reject blank or
 * whitespace-only input. The fields are refilled from the host's stored values each time the view
 * is created, so a recreated page shows what was already typed.
 */
package com.raltalin.ondemand.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class CreateAccountStep1Fragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    static CreateAccountStep1Fragment newInstance() {
        CreateAccountStep1Fragment fragment = new CreateAccountStep1Fragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. Any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement CreateAccountStep1Fragment.OnFragmentInteractionListener"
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
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_create_account_step1, container, false);

        SBSInputField txtFirstname = rootView.findViewById(R.id.txt_firstname);
        SBSInputField txtLastname = rootView.findViewById(R.id.txt_lastname);

        txtFirstname.setListener(new SBSInputField.Listener() {
            @Override
            public void onTextChanged(String newText) {
                // Every keystroke is pushed to the activity, which also re-evaluates the Next
                // button.
                mListener.setFirstName(newText);
            }

            @Override
            public void actionClicked() {

            }
        });
        // isEmpty guards against null before whitespace is stripped. For example, "  " becomes ""
        // and is rejected, while " a " passes.
        txtFirstname.setValidator(text -> !TextUtils.isEmpty(text) && text.replaceAll("\\s+", "").length() > 0, getString(R.string.first_name_required));
        txtLastname.setListener(new SBSInputField.Listener() {
            @Override
            public void onTextChanged(String newText) {
                mListener.setLastName(newText);
            }

            @Override
            public void actionClicked() {

            }
        });
        txtLastname.setValidator(text -> !TextUtils.isEmpty(text) && text.replaceAll("\\s+", "").length() > 0, getString(R.string.last_name_required));

        // Tapping empty space on the page hides the keyboard through the activity.
        rootView.setOnClickListener((view) -> mListener.hideKeyboard());
        // Restores the stored values into the fields.
        txtFirstname.setText(mListener.getFirstName());
        txtLastname.setText(mListener.getLastName());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so no callback reaches a detached activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        String getFirstName();
        String getLastName();
        void hideKeyboard();
        void setFirstName(String text);
        void setLastName(String text);
    }
}
