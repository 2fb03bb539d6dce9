/*
 * Shows a bottom-sheet dialog that explains accounts, built from three HTML string resources whose
 * links can be tapped. onCreateDialog supplies the BottomSheetDialog window, and onCreateView
 * fills its content from the fragment_accountexplanation layout. The close button's listener calls
 * closePopupPressed, which dismisses that same dialog.
 */
package com.raltalin.ondemand.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class AccountExplanationFragment extends AppCompatDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accountexplanation, container, false);

        TextView lblDetail = view.findViewById(R.id.lbl_detail);
        TextView lblFeedback = view.findViewById(R.id.lbl_feedback);
        TextView lblFaqs = view.findViewById(R.id.lbl_faqs);
        // One colour, read from the sbslogin_detail_text resource, is used for the links in all
        // three labels so that they look the same.
        int linkTextColor = ContextCompat.getColor(lblFeedback.getContext(), R.color.sbslogin_detail_text);

        // Html.fromHtml turns anchor tags in the string into link spans, but they only respond to
        // taps once LinkMovementMethod is set on the next line; each label repeats this pair of
        // steps.
        lblDetail.setText(Html.fromHtml(getString(R.string.sbslogin_account_explanation)));
        lblDetail.setMovementMethod(LinkMovementMethod.getInstance());
        lblDetail.setLinkTextColor(linkTextColor);
        // Hyphenation is turned off only for the detail label, so its long explanation wraps at
        // whole words.
        lblDetail.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

        lblFeedback.setText(Html.fromHtml(getString(R.string.sbslogin_send_feedback)));
        lblFeedback.setMovementMethod(LinkMovementMethod.getInstance());
        lblFeedback.setLinkTextColor(linkTextColor);

        lblFaqs.setText(Html.fromHtml(getString(R.string.sbslogin_help_faqs)));
        lblFaqs.setMovementMethod(LinkMovementMethod.getInstance());
        lblFaqs.setLinkTextColor(linkTextColor);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupPressed(v);
            }
        });
        return view;
    }

    public void closePopupPressed(View view) {
        // getDialog returns the BottomSheetDialog made in onCreateDialog, so dismissing it closes
        // the whole sheet.
        getDialog().dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Replacing the default dialog with a BottomSheetDialog makes the view from onCreateView
        // slide up from the bottom, styled by R.style.BottomSheetDialog.
        Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        return dialog;
    }
}
