/*
 * Dialog with a single email field and an okay button whose tap is forwarded to a listener the
 * caller supplies. setEmail can prefill the field, and getEmail reads it back.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class FantasyEmailDialog extends Dialog {
    private View.OnClickListener onLoginListener;

    public FantasyEmailDialog(Activity activity) {
        super(activity);

        setContentView(R.layout.fantasy_email_layout);
        setTitle(R.string.fantasy_dialog_restore_title);

        Button button = (Button)findViewById(R.id.okayButton);
        // The tap only forwards to the listener set through setOkayListener and never dismisses
        // the dialog, so the caller decides when to close it. Without a listener the tap does
        // nothing.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(onLoginListener != null)
                    onLoginListener.onClick(view);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setOkayListener(View.OnClickListener listener) {
        onLoginListener = listener;
    }

    public String getEmail() {
        EditText editText = (EditText)findViewById(R.id.email);
        return editText.getText().toString();
    }

    public void setEmail(String text) {
        EditText editText = (EditText)findViewById(R.id.email);
        editText.setText(text);
    }
}
