/*
 * Groups a list of results by team nationality code into one row per country, sorted with the
 * country comparator. Each row opens a standings screen holding only that country's results,
 * renumbered from 1. setData and setResults store the list and rebuild. update() waits until there
 * is an activity, creation is done and results are non-null. setTour moves the standings-loaded
 * subscription to the new tour and picks the empty-list message from the tour's fantasy access.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public class TeamResultsByCountryFragment extends BaseListFragment {
    protected ArrayList<Result> results;
    protected boolean preventDetailClass = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "TeamResultsByCountry";
        setEmptyText(R.string.fantasy_standings_coming_soon);
        useTour(true);
        update();
    }

    @Override
    public void setTour(Tour _tour) {
        // The old tour's subscription is removed before the switch, so a replaced tour no longer
        // triggers rebuilds.
        if(tour != null)
            removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
        super.setTour(_tour);
        if(tour != null) {
            // Message choice: the user can see fantasy, so standings are coming soon; otherwise
            // the mega-upgrade message if fantasy requires mega; otherwise the
            // subscription-coming-soon message.
            setEmptyText(tour.userCanSeeFantasy ? R.string.fantasy_standings_coming_soon : tour.fantasyRequiresMega ? R.string.fantasy_upgrade_required_message : R.string.subscription_coming_soon_message);
            addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // The data must be an ArrayList of Result, or null; any other type fails the cast.
        setResults((ArrayList<Result>)data);
        update();
    }

    public void setResults(ArrayList<Result> _results) {
        results = _results;
        update();
    }

    @Override
    protected void update() {
        if(getActivity() == null)
            return;

        if(!created || results == null)
            return;

        ArrayList<String> nationalities = new ArrayList<String>();
        for(Result result : results) {
            // Results without a team, with an empty nationality name, or with a null or empty code
            // are skipped, and the indexOf check keeps each code once.
            if(result.team == null || result.team.nationality.length() == 0)
                continue;
            String countryCode = result.team.nationalityCode;
            if(countryCode != null && !countryCode.isEmpty() && nationalities.indexOf(countryCode) < 0)
                nationalities.add(countryCode);
        }
        Collections.sort(nationalities, new BaseCountriesFragment.CountryCompare());
        // When preventDetailClass is set, rows open the nested subclass below instead of the plain
        // standings fragment.
        Class<?> clazz = preventDetailClass ? FantasyStandingsFragmentPreventDetailsFragment.class : FantasyStandingsFragment.class;

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

        for(String countryCode : nationalities) {
            ArrayList<Result> countryResults = arrayFromCountry(results, countryCode);
            // Example: three matching teams give the subtitle_n_teams text with $COUNT$ replaced
            // by "3"; exactly one uses subtitle_1_team.
            String subtitle = countryResults.size() == 1 ? StringUtils.getResourceString(R.string.subtitle_1_team) : StringUtils.getResourceString(R.string.subtitle_n_teams).replace("$COUNT$", countryResults.size() + "");

            BaseArrayAdapterItem item = new BaseArrayAdapterItem(Nationalities.nationalityForCode(countryCode), subtitle, ImageHelper.imageForNationality(countryCode), clazz, countryResults);
            items.add(item);
        }
        setListAdapter(new BaseArrayAdapter(getActivity(), items));
    }

    /**
     * Keeps source order and numbers the clones 1, 2, 3…, so source positions 4, 9 and 15 for one
     * country become 1, 2 and 3. Only the clones' positions are assigned here.
     */
    private ArrayList<Result> arrayFromCountry(ArrayList<Result> srcResults, String nationality) {
        ArrayList<Result> resultList = new ArrayList<Result>();
        int position = 1;
        for(Result result : srcResults) {
            if(result.team == null || !nationality.equals(result.team.nationalityCode))
                continue;

            Result newResult = result.clone();
            newResult.position = position++;
            resultList.add(newResult);
        }
        return resultList;
    }

    static public class FantasyStandingsFragmentPreventDetailsFragment extends FantasyStandingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the flag is already in place while the base class
            // creates itself.
            preventDetailClass = true;
            super.onCreate(savedInstanceState);
        }
    }
}
