/*
 * Shows one team's detail screen: name, nationality line, jersey and flag images, a favorite star,
 * a rider list and a bike/components line. setData accepts a Team, Result or TimeTrialResult and
 * pulls the team out of it. update() fills the inflated view but does nothing until both the view
 * and the team exist, so it is called from setData and again from onCreateContentView, whichever
 * comes last. Tapping the star toggles the team's favorite flag and shows a toast. The rider list
 * gets a back reference to this fragment when the view is built, and it is cleared in onDestroy.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.views.RidersListView;

import java.util.ArrayList;

public class TeamFragment extends BaseFragment {
    Team team;
    /**
     * Defaults to false; update() shows points, fantasy rank and fantasy rider values only when
     * this is true and fantasy cycling is enabled.
     */
    boolean showFantasyPoints;
    View teamView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "TeamViewController";
        // The tour subscriptions are made only if a tour exists when the fragment is created; the
        // highlight-favorites event is always subscribed.
        if (Tracker.getInstance().tour != null) {
            addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
            addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
        }
        addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // Must be assigned before any getX helper runs, because each helper looks up a child of
        // this view.
        teamView = inflater.inflate(R.layout.team_item_layout, container, false);

        getStar().setClickable(true);
        getStar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before data arrives do nothing, and neither do clicks on the user's own
                // fantasy team.
                if(team == null) return;
                if(team.isMyFantasyTeam) return;
                team.setFavorite(!team.getFavorite());
                // Refreshes the star's alpha right after the toggle, so the change shows before
                // any event arrives.
                updateStar();
                // Resource strings and toasts need an attached activity, so a detached fragment
                // still toggles the flag but shows no message.
                if(getActivity() != null) {
                    if(team.getFavorite()) {
                        if(team.isFantasyTeam) {
                            String postfix = getResourceString(R.string.fantasy_team_added_to_league_message);
                            // The $TEAMNAME$ placeholder is replaced with the team name; the same
                            // pattern repeats in the three other branches, which differ only in
                            // the message resource.
                            postfix = postfix.replace("$TEAMNAME$", team.name);
                            showToast(postfix);
                        } else {
                            String postfix = getResourceString(R.string.favorite_team_added_message);
                            postfix = postfix.replace("$TEAMNAME$", team.name);
                            showToast(postfix);
                        }
                    } else {
                        if(team.isFantasyTeam) {
                            String postfix = getResourceString(R.string.fantasy_team_removed_from_league_message);
                            postfix = postfix.replace("$TEAMNAME$", team.name);
                            showToast(postfix);
                        } else {
                            String postfix = getResourceString(R.string.favorite_team_removed_message);
                            postfix = postfix.replace("$TEAMNAME$", team.name);
                            showToast(postfix);
                        }
                    }
                }
            }
        });
        getRiders().setFragment(this);
        // Covers the case where setData ran before the view existed and its own update() call
        // returned early.
        update();
        return teamView;
    }

    @Override
    public void onDestroy() {
        getRiders().setFragment(null);
        super.onDestroy();
    }

    /**
     * Each lookup calls findViewById on teamView and would throw while teamView is null, so these
     * helpers are usable only after onCreateContentView.
     */
    private TextView getName() {
        return (TextView) teamView.findViewById(R.id.team_item_name);
    }

    private TextView getCountry() {
        return (TextView) teamView.findViewById(R.id.team_item_country);
    }

    private TextView getGear() {
        return (TextView) teamView.findViewById(R.id.team_item_gear);
    }

    private View getGearContainer() {
        return (View) teamView.findViewById(R.id.team_item_gear_container);
    }

    private ImageView getJersey() {
        return (ImageView) teamView.findViewById(R.id.team_item_jersey);
    }

    private ImageView getFlag() {
        return (ImageView) teamView.findViewById(R.id.team_item_flag);
    }

    private ImageView getStar() {
        return (ImageView) teamView.findViewById(R.id.team_item_star);
    }

    private RidersListView getRiders() {
        return (RidersListView) teamView.findViewById(R.id.team_item_riders);
    }

    private void updateStar() {
        Tour tour = Tracker.getInstance().tour;
        if(getStar() != null && team != null) {
            if(tour != null) {
                // Hides the star for the tour's best fantasy team, compared by reference.
                // Favorites draw at full alpha (255) and others at 100, so they look dimmed. With
                // no tour, the star is left unchanged.
                getStar().setVisibility(team != tour.bestFantasyTeam ? View.VISIBLE : View.GONE);
                getStar().setAlpha(team.getFavorite() ? 255 : 100);
            }
        }
    }

    private void updateJersey() {
        if (getJersey() == null || team == null) {
            return;
        }

        // Jersey choice: a fantasy team, or a tour whose teams are nationalities, gets the generic
        // jersey_xxx drawable plus a nationality flag. Otherwise the alwaysUseFlagsForJerseys
        // parameter picks the nationality image over the team's own image, and the flag is cleared
        // to null.
        boolean alwaysFlags = Tracker.getInstance().getParamBooleanForKey("alwaysUseFlagsForJerseys", false);
        boolean teamsAreNationalities = Tracker.getInstance().tour != null && Tracker.getInstance().tour.getPropertyBoolean("teamsAreNationalities", false);

        Drawable jersey = team.isFantasyTeam || teamsAreNationalities ? ResourceUtils.getResourceDrawable("jersey_xxx") : alwaysFlags ? ImageHelper.imageForNationality(team.nationalityCode) : ImageHelper.imageForTeam(team);
        getJersey().setImageDrawable(jersey);

        Drawable flag = team.isFantasyTeam || teamsAreNationalities ? ImageHelper.imageForNationality(team.nationalityCode) : null;
        getFlag().setImageDrawable(flag);
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Data of any other type leaves the previously set team in place.
        if(_data == null) {
            team = null;
        } else if(Team.class.isInstance(_data)) {
            team = (Team)_data;
        } else if(Result.class.isInstance(_data)) {
            team = ((Result)_data).team;
        } else if(TimeTrialResult.class.isInstance(_data)) {
            team = ((TimeTrialResult) _data).team;
        }
        update();
    }

    @Override
    protected void update() {
        if(teamView == null || team == null)
            return;

        setTitle(team.name);
        setText(R.id.team_item_name, team.name);
        updateStar();
        updateJersey();

        if(Tracker.getInstance().fantasyCyclingEnabled && showFantasyPoints) {
            String country = team.nationality;
            // Example: nationality "France", 120 points, position 3 gives "France", then the
            // formatted points, then "#3", joined by appendWithDot. A zero value skips its part.
            if(team.fantasyPoints > 0) {
                country = StringUtils.appendWithDot(country, StringUtils.formatPoints(team.fantasyPoints, true, false));
            }
            if(team.fantasyPosition > 0) {
                country = StringUtils.appendWithDot(country, "#" + team.fantasyPosition);
            }
            setText(R.id.team_item_country, country);

            RidersListView riderList = getRiders();
            if (riderList != null) {
                // Rosters of other users' fantasy teams are hidden unless the tour allows it, and
                // they are also hidden when there is no tour. The list is emptied and shows the
                // hidden-rosters message instead.
                if (team.isFantasyTeam && !team.isMyFantasyTeam && (Tracker.getInstance().tour == null || !Tracker.getInstance().tour.fantasyInfo.userCanSeeFantasyRosters())) {
                    riderList.setEmptyText(R.string.fantasy_rosters_hidden);
                    riderList.setRiders(new ArrayList());
                } else {
                    riderList.showFantasyPoints = true;
                    // Rider values are hidden when there is no tour or the user may not see
                    // fantasy points.
                    riderList.hideValues = Tracker.getInstance().tour == null || !Tracker.getInstance().tour.fantasyInfo.userCanSeeFantasyPoints();
                    riderList.setRiders(team.riders);
                }
            }
        } else {
            setText(R.id.team_item_country, team.nationality);

            RidersListView riderList = getRiders();
            if (riderList != null) {
                // Both flags are reset because the same list view may have been in fantasy mode
                // from an earlier update.
                riderList.showFantasyPoints = false;
                riderList.hideValues = false;
                riderList.setRiders(team.riders);
            }
        }

        // Example: bike "X" alone gives "<bike label>: X". With components too, the parts are
        // joined by appendWithDot. If both are empty, the text is "" and the container is hidden.
        // bike and components must be non-null, since length() is called on them.
        String gear = "";
        if(team.bike.length() > 0) {
            gear = getResourceString(R.string.team_info_bike) + ": " + team.bike;
        }
        if(team.components.length() > 0) {
            gear = StringUtils.appendWithDot(gear, getResourceString(R.string.team_info_components) + ": " + team.components);
        }
        getGear().setText(gear);
        getGearContainer().setVisibility(gear.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Ids missing from the layout are skipped without error.
     */
    private void setText(int id, String text) {
        TextView view = (TextView) teamView.findViewById(id);
        if(view != null) {
            view.setText(text);
        }
    }
}
