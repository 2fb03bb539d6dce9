package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnetra.mobile.library.R;

/**
 * Asks for a redeem code. OK only forwards to the redeem listener, which reads the code and
 * dismisses the dialog. Cancel just dismisses it.
 */
public class RedeemCodeDialog extends Dialog {
    private View.OnClickListener onRedeemListener;

    public RedeemCodeDialog(Activity activity) {
        super(activity);

        setContentView(R.layout.redeem_code_dialog_layout);

        // Clicks before setRedeemListener is called are ignored.
        Button okayButton = (Button)findViewById(R.id.redeem_code_okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(onRedeemListener != null)
                    onRedeemListener.onClick(view);
            }
        });

        Button cancelButton = (Button)findViewById(R.id.redeem_code_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setRedeemListener(View.OnClickListener listener) {
        onRedeemListener = listener;
    }

    /**
     * Raw text, trimmed, possibly empty.
     */
    public String getCode() {
        EditText editText = (EditText)findViewById(R.id.redeem_code);
        return editText.getText().toString().trim();
    }
}
