/*
 * Dialog that asks for a replay starting point as free text, with a prompt that depends on the
 * race type. The okay tap goes to a listener the caller sets, and the caller then reads the
 * entered text with getValue.
 */
package com.welnetra.mobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.StringUtils;

public class DistanceToGoDialog extends Dialog {
    /**
     * Holds the listener set through setOkayListener. A tap with none set does nothing, and the
     * tap handler never dismisses the dialog.
     */
    private View.OnClickListener onLoginListener;
    private boolean timeTrial = false;
    private boolean hasStartTimes = true;

    public DistanceToGoDialog(Activity activity, boolean timeTrial, boolean hasStartTimes) {
        super(activity);

        setContentView(R.layout.distance_to_go_layout);
        setTitle(R.string.replay_page_title);

        this.timeTrial = timeTrial;
        this.hasStartTimes = hasStartTimes;
        // updatePrompt runs only after both flags are assigned, because it reads them to build the
        // text.
        updatePrompt();

        Button button = (Button)findViewById(R.id.okayButton);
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

    /**
     * Time trials show time of day plus bib when start times exist, otherwise time of day alone.
     * Other races show time of day plus the metric or miles distance prompt, chosen by
     * StringUtils.metric.
     */
    public void updatePrompt() {
        String prompt;
        if(timeTrial)
            prompt = hasStartTimes ? StringUtils.getResourceString(R.string.stats_time_of_day) + " / " + StringUtils.getResourceString(R.string.rider_info_bib) : StringUtils.getResourceString(R.string.stats_time_of_day);
        else
            prompt = StringUtils.getResourceString(R.string.stats_time_of_day) + " / " + StringUtils.getResourceString(StringUtils.metric ? R.string.replay_start_distance_prompt : R.string.replay_start_distance_prompt_miles);
        ((TextView)findViewById(R.id.distance_to_go_prompt)).setText(prompt);
    }

    public String getValue() {
        EditText editText = (EditText)findViewById(R.id.distance_to_go);
        return editText.getText().toString();
    }

    public void setHint(String hint) {
        ((EditText)findViewById(R.id.distance_to_go)).setHint(hint);
    }

}
