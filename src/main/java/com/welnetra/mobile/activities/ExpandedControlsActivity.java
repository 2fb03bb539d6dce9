package com.welnetra.mobile.activities;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The expanded controller opened while a video is cast (BaseVideoFragment.showExpandedCastControls):
 * the cast framework's controls for the current session's media.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
