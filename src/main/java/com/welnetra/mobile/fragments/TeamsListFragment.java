/*
 * Builds the menu of rider and team lists for the current tour, one adapter row per list, each
 * pointing at a fragment class. For gated lists, tour flags swap that class for a
 * mega-subscription or subscription-required screen. update() rebuilds the whole adapter; it runs
 * when a tour is set and whenever that tour fires its standings-loaded event through the held
 * listener. Some rows also depend on the stage count, tour features or properties, and
 * StyleManager switches.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class TeamsListFragment extends BaseListFragment {
    /**
     * Held in a field so the same listener instance can be removed from the old tour in setTour.
     */
    private SomethingLoadedHandler somethingLoadedHandler = new SomethingLoadedHandler();

    private class SomethingLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "Riders";
        pageViewNameOverride = "Riders";
        pageName = Sponsor.Teams;
        setDefaultTitle(R.string.main_page_title_riders);
        useTour(true);
    }

    @Override
    public void setTour(Tour _tour) {
        // Detaches from the old tour before super.setTour replaces the reference.
        if (tour != null) tour.removeEventListener("Tour_StandingsLoaded", somethingLoadedHandler);
        super.setTour(_tour);
        if (tour != null) {
            tour.addEventListener("Tour_StandingsLoaded", somethingLoadedHandler);
            // Setting a null tour skips update(), and update() would return early anyway, so the
            // previous adapter stays on screen.
            update();
        }
    }

    @Override
    protected void update() {
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        if(tour == null)
            return;

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_teams),
                R.drawable.riders_by_team,
                TeamsFragment.class,
                null,
                "teams")
        );

        // Stage-win rows appear only for tours with more than one stage.
        if (tour.numStages > 1) {
            // Gating: if the user can see stage wins, the real list opens. Otherwise, if mega is
            // enabled and stage wins require it, the mega screen opens. Failing both, the generic
            // subscription screen opens.
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_wins_by_team),
                    R.drawable.riders_by_position,
                    tour.userCanSeeStageWins ? TeamsByStageWinsFragment.class : tour.megaSubscriptionEnabled && tour.stageWinsRequiresMega ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class,
                    null,
                    "team_stage_wins")
            );
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_wins_by_rider),
                    R.drawable.riders_by_position,
                    tour.userCanSeeStageWins ? RidersByStageWinsFragment.class : tour.megaSubscriptionEnabled && tour.stageWinsRequiresMega ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class,
                    null,
                    "rider_stage_wins")
            );
        }

        // Break rows need the hasBreakRiders property, and the style switch must not be false.
        // Their gating checks only megaSubscriptionEnabled, with no requires-mega flag.
        if(tour.getPropertyBoolean("hasBreakRiders") && StyleManager.instance.booleanForKeyWithDefault("ShowBreakAwayRidersInRiders", true)) {
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_teams_by_time_in_breaks),
                    R.drawable.stage_splits,
                    tour.userCanSeeTimeInBreaks ? TeamsByTimeInBreaksFragment.class : tour.megaSubscriptionEnabled ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class,
                    null,
                    "teams_in_breaks")
            );
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_time_in_breaks),
                    R.drawable.stage_splits,
                    tour.userCanSeeTimeInBreaks ? RidersByTimeInBreaksFragment.class : tour.megaSubscriptionEnabled ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class,
                    null,
                    "riders_in_breaks")
            );
        }

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_favorites),
                R.drawable.riders_by_favorite,
                FavoriteRidersFragment.class,
                null,
                "favorites")
        );

        // The by-position row needs both the hasResults feature and the style switch, which
        // defaults to true.
        if(tour.hasFeature("hasResults") && StyleManager.instance.booleanForKeyWithDefault("showRidersByPosition", true)) {
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_position),
                    R.drawable.riders_by_position,
                    RidersByPositionFragment.class,
                    null,
                    "position")
            );
        }

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_name),
                R.drawable.riders_by_name,
                RidersByNameFragment.class,
                null,
                "name")
        );

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_bib),
                R.drawable.riders_by_bib,
                RidersByBibFragment.class,
                null,
                "bib")
        );

        // The country row is dropped only when the style explicitly sets showRidersByCountry to
        // false.
        if(StyleManager.instance.booleanForKeyWithDefault("showRidersByCountry", true))
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_country),
                    R.drawable.riders_by_country,
                    CountriesFragment.class,
                    null,
                    "country")
            );

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_age),
                R.drawable.riders_by_age,
                RidersByAgeFragment.class,
                null,
                "age")
        );

        if(tour.rostersHaveTypes()) {
            // Gated like stage wins, but the mega check uses specialtiesRequiresMega.
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_by_specialty),
                    R.drawable.riders_by_type,
                    tour.userCanSeeSpecialties ? FantasyCyclingFragment.RidersByTypeFragment.class : tour.megaSubscriptionEnabled && tour.specialtiesRequiresMega ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class,
                    null,
                    "type")
            );
        }

        // Unlike the position row, abandons depend only on the hasResults feature.
        if(tour.hasFeature("hasResults")) {
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_riders_abandons),
                    R.drawable.riders_by_dnf,
                    AbandonedRidersFragment.class,
                    null,
                    "dnf")
            );
        }

        // A fresh adapter replaces the old one on every update.
        BaseArrayAdapter adapter = new BaseArrayAdapter(activity, items);
        setListAdapter(adapter);
    }

}
