package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;

/**
 * One description, a gap, then an image button that shares the app from the current activity,
 * and one that adds the tour to the calendar.
 */
public class ShareFragment extends ScrollingInfoFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "ShareViewController";
    }

    @Override
    protected void addViews() {
        addTextView(R.string.share_description);
        // 40 units, scaled by density, between the text and the button.
        addSpacer(40);
        addImageButton(R.drawable.share_share, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().shareTheApp(getActivity());
            }
        });
        // The tour's dates can be added to the user's calendar from the same page.
        addSpacer(40);
        addImageButton(R.drawable.share_calendar, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().shareCalendar(getActivity());
            }
        });
    }


}
