/*
 * Builds the settings page by overriding addViews with one row per option, in the order the calls
 * are made. Each checkbox starts from the current value held by the Tracker or BaseApplication
 * singleton and writes the checkbox state back on click, so changes apply immediately with no save
 * step. Several rows are added only when a Tracker parameter, a flag or the number of app
 * languages allows it. Two rows open sub-pages through addSubMenu. The set of rows is chosen once,
 * when the view is created, so a change that alters which rows apply shows only after the page is
 * rebuilt.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

public class SettingsFragment extends ScrollingInfoFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addViews() {
        // Shows the app version followed by the build number in parentheses.
        addKeyValue(R.string.settings_app_version, BaseApplication.getInstance().getAppVersion() + " (" + BaseApplication.getInstance().getAppBuildNumber() + ")");
        // The listener reads the box's state instead of toggling the stored value, so the box and
        // the setting stay in step. Most rows below follow the same pattern.
        addCheckbox(R.string.settings_use_metric, Tracker.getInstance().getMetric(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setMetric(((CheckBox) v).isChecked());
            }
        });

        // The last argument is the help text resource, which addCheckbox turns into a help icon
        // beside the label.
        addCheckbox(R.string.settings_conserve_battery, Tracker.getInstance().getConserveBattery(),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setConserveBattery(((CheckBox) v).isChecked());
                }
            }, R.string.settings_conserve_battery_on_description);


        // Gated on a Tracker parameter, with true passed as the second argument. The other gated
        // rows below that pass true work the same way, while rows that pass false, such as the
        // customize-tabs and use-tabs options, depend on the parameter being set.
        if (Tracker.getInstance().getParamBooleanForKey("includePauseRaceWhenLoaded", true))
        {
            addCheckbox(R.string.settings_pause_live_coverage, Tracker.getInstance().getPauseLiveStageOnLoad(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getInstance().setPauseLiveStageOnLoad(((CheckBox) v).isChecked());
                    }
                }, R.string.settings_pause_live_coverage_description);
        }

        // The translated-language row needs at least two app languages, and the
        // hideUseTranslatedLanguages flag can still suppress it.
        if (Tracker.getInstance().getAppLanguages().length > 1 && !Tracker.getInstance().hideUseTranslatedLanguages)
            addCheckbox(R.string.settings_use_alternate_language, Tracker.getInstance().getUseTranslatedLanguages(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setUseTranslatedLanguages(((CheckBox) v).isChecked());
                }
            }, R.string.settings_use_alternate_language_on_description);

        if (Tracker.getInstance().getParamBooleanForKey("showCustomizeTabsButton", false))
        {
            // Opens ShowTabsFragment, whose checkboxes choose which tabs are included.
            addSubMenu(R.string.settings_customize_tabs, ShowTabsFragment.class);
        }

        addCheckbox(R.string.settings_sort_rider_groups_by_team, Tracker.getInstance().getSortRiderGroupsByTeam(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setSortRiderGroupsByTeam(((CheckBox) v).isChecked());
            }
        }, R.string.sort_rider_groups_by_team_warning);

        addCheckbox(R.string.settings_use_aso_gradients, Tracker.getInstance().getUseAsoGradientColors(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setUseAsoGradientColors(((CheckBox) v).isChecked());
            }
        }, R.string.use_aso_gradients_warning);



        if (Tracker.getInstance().getParamBooleanForKey("includeVirtualStandings", true)) {
            addCheckbox(R.string.settings_show_virtual_standings,
                    Tracker.getInstance().getShowVirtualStandings(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Tracker.getInstance().setShowVirtualStandings(((CheckBox) v).isChecked());
                        }
                    }, R.string.virtual_standings_warning);
        }
        // The estimated-arrivals, weather and same-time rows are added unconditionally, each with
        // its own help text.
        addCheckbox(R.string.settings_show_estimated_arrivals,
                Tracker.getInstance().getShowEstimatedArrivals(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getInstance().setShowEstimatedArrivals(((CheckBox) v).isChecked());
                    }
                }, R.string.estimated_arrivals_warning);
        addCheckbox(R.string.settings_show_weather_conditions,
                Tracker.getInstance().getShowWeatherConditions(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getInstance().setShowWeatherConditions(((CheckBox) v).isChecked());
                    }
                },R.string.weather_conditions_warning);

        addCheckbox(R.string.settings_show_same_time_indicator,
                Tracker.getInstance().getShowSameTimeIndicator(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.getInstance().setShowSameTimeIndicator(((CheckBox) v).isChecked());
                    }
                }, R.string.settings_show_same_time_indicator_on_description);

        // This row is keyed on the showSimulateGpsOnClient parameter, not on a key named after the
        // option it controls.
        if (Tracker.getInstance().getParamBooleanForKey("showSimulateGpsOnClient", true))
            addCheckbox(R.string.settings_animate_rider_groups, Tracker.getInstance().getAnimateRiderGroups(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setAnimateRiderGroups(((CheckBox) v).isChecked());
                }
            }, R.string.settings_animate_rider_groups_on_description);

        if (Tracker.getInstance().getParamBooleanForKey("includeHideStarters", true))
            addCheckbox(R.string.settings_hide_starters, Tracker.getInstance().getHideTimeTrialStarters(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setHideTimeTrialStarters(((CheckBox) v).isChecked());
                }
            }, R.string.settings_hide_starters_on_description);

        addCheckbox(R.string.settings_highlight_favorite_riders, Tracker.getInstance().getHighlightFavoriteRiders(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.getInstance().setHighlightFavoriteRiders(((CheckBox) v).isChecked());
            }
        }, R.string.settings_highlight_favorite_riders_on_description);

        if (Tracker.getInstance().getParamBooleanForKey("includeNewLiveRaceView", true))
            addCheckbox(R.string.settings_use_new_live_layout, Tracker.getInstance().getUseNewLivePage(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setUseNewLivePage(((CheckBox)v).isChecked());
                }
            }, R.string.settings_use_new_live_layout_description);


        // Shown when English menus are not hidden and either English is already forced or the
        // Tracker language is not English. This lets a user whose language is English still switch
        // the option off once it is on.
        if (!Tracker.getInstance().hideUseEnglishMenus && (Tracker.getInstance().getForceEnglish() || !Tracker.getInstance().getLanguage().equalsIgnoreCase("en")))
            addCheckbox(R.string.settings_force_english, Tracker.getInstance().getForceEnglish(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setForceEnglish(((CheckBox) v).isChecked());
                    // The new value goes to setForceEnglish at once, and the toast tells the user
                    // that a restart is needed.
                    showToast(R.string.settings_force_english_requires_restart);
                }
            });

        if (Tracker.getInstance().getParamBooleanForKey("includeSwitchStageAtMidnight", true))
            addCheckbox(R.string.settings_switch_stage, Tracker.getInstance().getDefineTodayInUserTimeZone(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setDefineTodayInUserTimeZone(((CheckBox) v).isChecked());
                }
            }, R.string.settings_switch_stage_on_description);

        addCheckbox(R.string.settings_prevent_screen_lock, BaseApplication.getInstance().getKeepScreenOn(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored keep-screen-on value instead of reading the box. The two stay
                // in step only because the box starts from getKeepScreenOn and each tap toggles
                // both once.
                BaseApplication.getInstance().setKeepScreenOn(!BaseApplication.getInstance().getKeepScreenOn());
            }
        }, R.string.settings_prevent_screen_lock_on_description);

        // Inverted setting: a checked box means exit without asking. The box therefore shows the
        // negation of getAskOnBack and stores the negation of its own state, so a checked box
        // stores false.
        addCheckbox(R.string.settings_exit_without_prompt, !BaseApplication.getInstance().getAskOnBack(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().setAskOnBack(!((CheckBox)v).isChecked());
            }
        });

        if (Tracker.getInstance().getParamBooleanForKey("includeUseTabsKey", false)) {
            // Also inverted: checked means tabs, which is stored as useDrawer false.
            addCheckbox(R.string.settings_use_tabs, !Tracker.getInstance().getUseDrawer(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.getInstance().setUseDrawer(!((CheckBox) v).isChecked());
                }
            }, R.string.settings_use_tabs_description);
            // This condition is evaluated once here, so switching to tabs with the row above does
            // not remove this row until the page is rebuilt.
            if (Tracker.getInstance().getUseDrawer()) {
                addCheckbox(R.string.settings_show_menu_on_launch,
                        BaseApplication.getInstance().getShowMenuOnLaunch(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BaseApplication.getInstance().setShowMenuOnLaunch(((CheckBox) v).isChecked());
                            }
                        });

            }
        }

        // Needs at least two app languages. The StyleManager value for includeLanguagesMenu then
        // decides, with the Tracker parameter of the same name passed as its default.
        if (Tracker.getInstance().getAppLanguages().length > 1 && StyleManager.instance.booleanForKeyWithDefault("includeLanguagesMenu", Tracker.getInstance().getParamBooleanForKey("includeLanguagesMenu", false))) {
            addSubMenu(R.string.set_preferred_language, LanguagesFragment.class);
        }
    }

}
