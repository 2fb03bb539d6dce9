/*
 * Shows a bottom sheet that explains display names. onCreateDialog supplies a BottomSheetDialog
 * with a custom style, and onCreateView fills it with three HTML labels whose links are tappable
 * and share one colour, plus a close button that dismisses the sheet.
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

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class DisplayNameFragment extends AppCompatDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accountexplanation, container, false);

        TextView lblDetail = view.findViewById(R.id.lbl_detail);
        TextView lblFeedback = view.findViewById(R.id.lbl_feedback);
        TextView lblFaqs = view.findViewById(R.id.lbl_faqs);

        // Resolved once and reused by all three labels.
        int linkColor = ContextCompat.getColor(lblFeedback.getContext(), R.color.sbslogin_detail_text);

        lblDetail.setText(Html.fromHtml(getString(R.string.display_name_information)));
        // Anchor tags from the HTML respond to taps only with LinkMovementMethod; setLinkTextColor
        // changes only how they look.
        lblDetail.setMovementMethod(LinkMovementMethod.getInstance());
        lblDetail.setLinkTextColor(linkColor);
        lblDetail.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

        lblFeedback.setText(Html.fromHtml(getString(R.string.sbslogin_send_feedback)));
        lblFeedback.setMovementMethod(LinkMovementMethod.getInstance());
        lblFeedback.setLinkTextColor(linkColor);

        lblFaqs.setText(Html.fromHtml(getString(R.string.sbslogin_help_faqs)));
        lblFaqs.setMovementMethod(LinkMovementMethod.getInstance());
        lblFaqs.setLinkTextColor(linkColor);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupPressed(v);
            }
        });

        return view;
    }

    private void closePopupPressed(View v) {
        // Dismisses the BottomSheetDialog returned by onCreateDialog.
        this.getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the default dialog so the view from onCreateView is hosted in a sheet that
        // rises from the bottom of the screen.
        return new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
    }
}
