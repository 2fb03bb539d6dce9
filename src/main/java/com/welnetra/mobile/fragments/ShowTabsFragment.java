/*
 * Builds the tab-choice page opened from the settings page, with one checkbox per optional tab.
 * Each checkbox reads its include flag from Tracker and writes the box state back on click. The
 * fantasy, news, social and UCI rows appear only when that content is available, as reported by a
 * Tracker flag or an activity's hasURL check, while the tour map row is always added. None of the
 * rows passes help text, so none gets a help icon.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.activities.NewsActivity;
import com.welnetra.mobile.activities.NewsAtomActivity;
import com.welnetra.mobile.activities.SocialMediaActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

public class ShowTabsFragment extends ScrollingInfoFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addViews() {
        if (Tracker.getInstance().fantasyCyclingEnabled) {
            addCheckbox(getString(R.string.main_page_title_fantasy),
                    Tracker.getInstance().getIncludeFantasyTab(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setIncludeFantasyTab(((CheckBox) v).isChecked());
                }
            });

        }

        // Either news source is enough to offer the news tab.
        if (NewsActivity.hasURL() || NewsAtomActivity.hasURL()) {
            addCheckbox(getString(R.string.main_page_title_news),
                    Tracker.getInstance().getIncludeNewsTab(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.getInstance().setIncludeNewsTab(((CheckBox) v).isChecked());
                        }
                    });
        }

        addCheckbox(getString(R.string.main_page_title_tour_map),
                Tracker.getInstance().getIncludeTourMapTab(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getInstance().setIncludeTourMapTab(((CheckBox) v).isChecked());
                    }
                });

        if (SocialMediaActivity.hasURL()) {
            addCheckbox(getString(R.string.live_tab_title_social),
                    Tracker.getInstance().getIncludeSocialTab(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.getInstance().setIncludeSocialTab(((CheckBox) v).isChecked());
                        }
                    });
        }

        if (Tracker.getInstance().supportsUciTeams()) {
            // The label is a literal string rather than a resource, so it reads the same in every
            // language.
            addCheckbox("UCI", Tracker.getInstance().getIncludeUciTab(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setIncludeUciTab(((CheckBox) v).isChecked());
                }
            });
        }
    }

}
