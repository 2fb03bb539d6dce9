/*
 * Dialog that collects a team name and, when needed, an email address. The okay tap is forwarded
 * to a listener the caller supplies, which reads the fields through the getters. Prefill setters
 * let callers show existing values.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

public class FantasyInfoDialog extends Dialog {
    private View.OnClickListener onLoginListener;

    public FantasyInfoDialog(Activity activity, boolean needsEmail) {
        super(activity);

        setContentView(R.layout.fantasy_dialog_layout);
        setTitle(R.string.fantasy_dialog_title);

        Button button = (Button)findViewById(R.id.okayButton);
        button.setOnClickListener(new View.OnClickListener() {
            // Forwards the tap without dismissing, so the dialog closes only when the caller
            // closes it. With no listener set the tap does nothing.
            public void onClick(View view) {
                if(onLoginListener != null)
                    onLoginListener.onClick(view);
            }
        });

        // GONE removes the field from the layout so it takes no space. The view still exists, so
        // getEmail and setEmail keep working on whatever it holds.
        if(!needsEmail) {
            findViewById(R.id.email).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setOkayListener(View.OnClickListener listener) {
        onLoginListener = listener;
    }

    public String getTeamName() {
        EditText editText = (EditText)findViewById(R.id.teamname);
        return editText.getText().toString();
    }

    public void setTeamName(String text) {
        EditText editText = (EditText)findViewById(R.id.teamname);
        editText.setText(text);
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
