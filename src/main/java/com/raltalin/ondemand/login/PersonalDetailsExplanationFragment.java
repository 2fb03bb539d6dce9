/*
 * Shows, as a bottom sheet, why personal details are collected, along with feedback and FAQ texts.
 * onCreateDialog supplies the BottomSheetDialog container and onCreateView fills it. Each HTML
 * string resource becomes styled, tappable text in one shared link colour, and the close button
 * dismisses the dialog.
 */
package com.raltalin.ondemand.login;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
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

public class PersonalDetailsExplanationFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personaldetails, container, false);

        TextView lblDetail = view.findViewById(R.id.lbl_detail);
        TextView lblFeedback = view.findViewById(R.id.lbl_feedback);
        TextView lblFAQs = view.findViewById(R.id.lbl_faqs);
        int linkColor = ContextCompat.getColor(lblFeedback.getContext(), R.color.sbslogin_detail_text);

        // Html.fromHtml turns the resource markup into spans, and LinkMovementMethod is needed for
        // any links in them to respond to taps; hyphenation is turned off for this text only.
        lblDetail.setText(Html.fromHtml(getString(R.string.personal_details_explanation)));
        lblDetail.setMovementMethod(LinkMovementMethod.getInstance());
        lblDetail.setLinkTextColor(linkColor);
        lblDetail.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);

        lblFeedback.setText(Html.fromHtml(getString(R.string.sbslogin_send_feedback)));
        lblFeedback.setMovementMethod(LinkMovementMethod.getInstance());
        lblFeedback.setLinkTextColor(linkColor);

        lblFAQs.setText(Html.fromHtml(getString(R.string.sbslogin_help_faqs)));
        lblFAQs.setMovementMethod(LinkMovementMethod.getInstance());
        lblFAQs.setLinkTextColor(linkColor);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupPressed(v);
            }
        });
        return view;
    }

    public void closePopupPressed(View view) {
        // Dismisses through getDialog, so it relies on the fragment being shown as a dialog.
        getDialog().dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Replacing the default dialog with a BottomSheetDialog in this style makes the inflated
        // view appear as a sheet rising from the bottom.
        return new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
    }
}
