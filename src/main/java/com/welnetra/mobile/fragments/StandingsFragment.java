/*
 * Builds the list on a standings screen for a tour or a single stage. The list can hold virtual
 * standings, provisional results, the overall classification rows, best/most rider rows and, for
 * multi-stage tours, one row per stage. update() is the only place the list is rebuilt. It runs
 * from onCreate, from setStandings, and again whenever a jersey image passed to
 * SponsorHelper.imageForJersey with this fragment as delegate finishes loading. Virtual standings
 * and provisional results are reconciled before any row is built, so a classification is not
 * listed twice in those two sections. The nested fragments are the detail screens that rows open,
 * each fixing its jersey name after the base onCreate.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.ProvisionalResults;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Standings;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Abstract list fragment that also acts as the sponsor image delegate, so the late image callbacks
 * below land here.
 */
public abstract class StandingsFragment extends BaseListFragment implements SponsorHelper.ImageUpdateDelegate {
    /**
     * Overall standings to display; update() builds nothing while this is still null.
     */
    private Standings standings;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        baseName = "StandingsTableViewController";

        // update() returns without building anything unless the inherited created flag is set and
        // standings has been supplied, so this call only fills the list if setStandings already
        // ran.
        update();
    }

    /**
     * Jersey images requested with this fragment as delegate may arrive after the list was built,
     * so the whole list is rebuilt to pick up the loaded drawable; each arriving image causes one
     * full rebuild.
     */
    @Override
    public void imageUpdated(Drawable drawable) {
    	// Refresh the list
		update();
	}

    /**
     * Nothing to redo on failure; the rows keep whatever image imageForJersey returned when the
     * list was built.
     */
    @Override
    public void imageUpdateFailed() {
	}

	/**
	 * Replaces the standings and rebuilds at once; passing null leaves the current adapter in
	 * place, because update() skips the build when standings is null.
	 */
	public void setStandings(Standings standings) {
        this.standings = standings;
        
        update();
    }
    
    /**
     * Returns null at the first failing guard: tracker parameter off (it defaults to on), tracker
     * setting off, no tour, user not allowed, a one-stage tour, or GC, KOM and sprint leader lists
     * all empty. Otherwise returns the tour's own virtualStandings object.
     */
    protected Standings getVirtualStandingsToUse() {
    	// Only use Virtual Standings if the tracker parameter allows it (default) and the Tracker's setting is on
    	if (!Tracker.getInstance().getParamBooleanForKey("includeVirtualStandings", true)) return null;
    	if (!Tracker.getInstance().getShowVirtualStandings()) return null;
        if (tour == null) return null;
        if (!tour.userCanSeeVirtualStandings) return null;
        if (tour.numStages == 1) return null;
        if ((tour.virtualStandings.gcLeaders.size() == 0) &&
    		(tour.virtualStandings.komLeaders.size() == 0) &&
    		(tour.virtualStandings.sprintLeaders.size() == 0)) return null;

    	return tour.virtualStandings;
    }

    /**
     * Decides which of the two optional sections survive and returns them under the keys
     * "virtualStandings" and "provisionalResults"; a missing key means that section is not shown.
     * Either argument may be null.
     */
    protected Dictionary<String, Object> reconcileVirtualStandingsWithProvisionalResults(Standings virtualStandings, ProvisionalResults provisionalResults) {
    	Dictionary<String, Object> results = new Hashtable<String, Object>();
    	// Virtual standings with empty GC, KOM and sprint lists count as absent.
    	if (virtualStandings != null) {
    		if ((virtualStandings.gcLeaders.size() == 0) &&
    			(virtualStandings.komLeaders.size() == 0) &&
    			(virtualStandings.sprintLeaders.size() == 0)) virtualStandings = null;
    	}
    	// Provisional GC leaders or stage winners win over virtual standings entirely. For
    	// example, provisional results holding one stage winner drop even a full set of virtual
    	// standings.
    	if (provisionalResults != null) {
    		if ((provisionalResults.gcLeaders.size() > 0) ||
    			(provisionalResults.stageWinners.size() > 0)) virtualStandings = null;
    	}
    	// Reached only when provisional results have no GC leaders and no stage winners. If they
    	// hold nothing but KOM and/or sprint leaders, and the virtual standings have a non-empty
    	// list for each of those, the provisional section is dropped. Example: provisional has 3
    	// KOM leaders only and virtual has KOM leaders, so only the virtual section remains. If
    	// virtual had no KOM leaders, the provisional section is kept.
    	if ((provisionalResults != null) && (virtualStandings != null)) {
    		if (((provisionalResults.komLeaders.size() > 0) || (provisionalResults.sprintLeaders.size() > 0)) &&
    			((provisionalResults.gcLeaders.size() == 0) &&
    			 (provisionalResults.combinationLeaders.size() == 0) &&
    			 (provisionalResults.pointsLeaders.size() == 0) &&
    			 (provisionalResults.stageWinners.size() == 0) &&
    			 (provisionalResults.teamLeaders.size() == 0) &&
    			 (provisionalResults.youngLeaders.size() == 0))) {
    			// Provisional results only hold climb/sprint leaders; drop them when the virtual standings cover them
    			if (((provisionalResults.komLeaders.size() == 0) || (virtualStandings.komLeaders.size() > 0)) &&
    				((provisionalResults.sprintLeaders.size() == 0) || (virtualStandings.sprintLeaders.size() > 0))) {
    				provisionalResults = null;
    			}
    		}
    	}
    	// Hashtable rejects null values, so each entry is put only when it is non-null; callers
    	// read a missing key back as null.
    	if (virtualStandings != null) results.put("virtualStandings", virtualStandings);
    	if (provisionalResults != null) results.put("provisionalResults", provisionalResults);
    	return results;
    }

    @Override
    protected void update() {
    	
        // A detached fragment has no activity for resources or the adapter, so nothing is built.
        if (getActivity() == null) return;
        if (created && (standings != null)) {
        	// Style flag, on by default, that moves the team row after the best/most rows instead
        	// of after the combination row.
        	boolean shouldPutTeamAtEndofStandings = StyleManager.instance.booleanForKeyWithDefault("putTeamAtEndOfStandings", true);
        	// Only tours with more than one stage get the stage results section at the end.
        	boolean useDifferentiatedTables = (tour != null) && (tour.numStages > 1);
        	// Both optional sections come from the tour, so a view without a tour has neither.
        	ProvisionalResults provisionalResultsToUse = ((tour != null) ? tour.getProvisionalResultsToUse() : null);
        	Standings virtualStandingsToUse = ((tour != null) ? getVirtualStandingsToUse() : null);
        	
        	// The reconciled values replace the raw ones; an absent key yields null through the
        	// casts.
        	Dictionary<String, Object> componentsToUse = reconcileVirtualStandingsWithProvisionalResults(virtualStandingsToUse, provisionalResultsToUse);
        	provisionalResultsToUse = (ProvisionalResults) componentsToUse.get("provisionalResults");
        	virtualStandingsToUse = (Standings) componentsToUse.get("virtualStandings");
        	
        	// The overall standings header is needed only when another section sits above or below
        	// it; a plain single-stage view shows its rows with no header.
        	boolean drawLine = useDifferentiatedTables || (virtualStandingsToUse != null) || (provisionalResultsToUse != null);
        	
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

            // Virtual section: a header, then one row per non-empty GC, KOM or sprint list, all
            // tied to the tour with the "Tour_VirtualStandingsLoaded" event.
            if (virtualStandingsToUse != null) {
                items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.title_standings_virtual_standings), getResourceString(R.string.subtitle_standings_virtual_standings)));

                if (virtualStandingsToUse.gcLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.GCLeader), getSubtitle(virtualStandingsToUse.gcLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.GCLeader, this), 0, LeaderFragment.class, virtualStandingsToUse.gcLeaders, getResourceString(R.string.title_standings_virtual_standings), tour, "Tour_VirtualStandingsLoaded", "virtual_leader"));
                }

                if (virtualStandingsToUse.komLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.ClimbLeader), getSubtitle(virtualStandingsToUse.komLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.ClimbLeader, this), 0, ClimbFragment.class, virtualStandingsToUse.komLeaders, getResourceString(R.string.title_standings_virtual_standings), tour, "Tour_VirtualStandingsLoaded", "virtual_kom"));
                }

                if (virtualStandingsToUse.sprintLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.SprintLeader), getSubtitle(virtualStandingsToUse.sprintLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.SprintLeader, this), 0, SprintFragment.class, virtualStandingsToUse.sprintLeaders, getResourceString(R.string.title_standings_virtual_standings), tour, "Tour_VirtualStandingsLoaded", "virtual_sprint"));
                }
            }

            // Provisional section header; its subtitle is the stage name when provisional results
            // carry a stage, otherwise none.
            if (provisionalResultsToUse != null) {
                items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.title_standings_provisional_results), ((provisionalResultsToUse.stage != null) ? StringHelper.localizedStageName(provisionalResultsToUse.stage) : null)));

                if (provisionalResultsToUse.stageWinners.size() > 0) {
                    // The stage winners row passes no event object or event name, unlike the other
                    // provisional rows, which use the inherited updateObject and updateEvent.
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_stage_winners), getSubtitle(provisionalResultsToUse.stageWinners), null, null, getResources().getDrawable(R.drawable.stage_results), 0, ResultsFragment.class, provisionalResultsToUse.stageWinners, getResourceString(R.string.title_stage_stage_winners), null, null, "provisional_winner"));
                }

                if (provisionalResultsToUse.gcLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.GCLeader), getSubtitle(provisionalResultsToUse.gcLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.GCLeader, this), 0, LeaderFragment.class, provisionalResultsToUse.gcLeaders, SponsorHelper.shortTitleForJersey(Sponsor.GCLeader), updateObject, updateEvent, "provisional_leader"));
                }

                // The KOM row is skipped when the virtual section already lists KOM leaders.
                // Example: provisional has points and KOM leaders and virtual has KOM leaders, so
                // reconciliation keeps both sections but KOM appears only under virtual standings.
                // The sprint row below follows the same rule.
                if (provisionalResultsToUse.komLeaders.size() > 0 && ((virtualStandingsToUse == null) || (virtualStandingsToUse.komLeaders.size() == 0))) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.ClimbLeader), getSubtitle(provisionalResultsToUse.komLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.ClimbLeader, this), 0, ClimbFragment.class, provisionalResultsToUse.komLeaders, SponsorHelper.shortTitleForJersey(Sponsor.ClimbLeader), updateObject, updateEvent, "provisional_kom"));
                }

                if (provisionalResultsToUse.sprintLeaders.size() > 0 && ((virtualStandingsToUse == null) || (virtualStandingsToUse.sprintLeaders.size() == 0))) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.SprintLeader), getSubtitle(provisionalResultsToUse.sprintLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.SprintLeader, this), 0, SprintFragment.class, provisionalResultsToUse.sprintLeaders, SponsorHelper.shortTitleForJersey(Sponsor.SprintLeader), updateObject, updateEvent, "provisional_sprint"));
                }

                if (provisionalResultsToUse.pointsLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.PointsLeader), getSubtitle(provisionalResultsToUse.pointsLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.PointsLeader, this), 0, PointsFragment.class, provisionalResultsToUse.pointsLeaders, SponsorHelper.shortTitleForJersey(Sponsor.PointsLeader), updateObject, updateEvent, "provisional_points"));
                }

                if (provisionalResultsToUse.youngLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.YoungLeader), getSubtitle(provisionalResultsToUse.youngLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.YoungLeader, this), 0, YoungFragment.class, provisionalResultsToUse.youngLeaders, SponsorHelper.shortTitleForJersey(Sponsor.YoungLeader), updateObject, updateEvent, "provisional_young"));
                }

                if (provisionalResultsToUse.combinationLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.CombinationLeader), getSubtitle(provisionalResultsToUse.combinationLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.CombinationLeader, this), 0, CombinationFragment.class, provisionalResultsToUse.combinationLeaders, SponsorHelper.shortTitleForJersey(Sponsor.CombinationLeader), updateObject, updateEvent, "provisional_combination"));
                }

                if (provisionalResultsToUse.teamLeaders.size() > 0) {
                    items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.TeamLeader), getSubtitle(provisionalResultsToUse.teamLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.TeamLeader, this), 0, TeamFragment.class, provisionalResultsToUse.teamLeaders, SponsorHelper.shortTitleForJersey(Sponsor.TeamLeader), updateObject, updateEvent, "provisional_team"));
                }
            }

            // When standings name a stage, the subtitle resource's "$STAGE$" placeholder is
            // replaced with the localized stage name.
            if (drawLine) {
                items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.title_standings_overall_standings), ((standings != null && standings.stage != null) ? getResourceString(R.string.subtitle_at_end_of_stage_name, "$STAGE$", StringHelper.localizedStageName(standings.stage)) : null)));
            }

            // Overall rows are tied to the tour with "Tour_StandingsLoaded" when there is one;
            // otherwise they use the inherited stage with "Stage_StandingsLoaded".
            EventDispatcher eventObject = (tour != null) ? tour : stage;
            String eventName = (tour != null) ? "Tour_StandingsLoaded" : "Stage_StandingsLoaded";

            // The GC row is always added, even with no leaders, in which case getSubtitle gives a
            // null subtitle. The rows below need either the tour feature flag or at least one
            // result.
            items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.GCLeader), getSubtitle(standings.gcLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.GCLeader, this), 0, LeaderFragment.class, standings.gcLeaders, SponsorHelper.shortTitleForJersey(Sponsor.GCLeader), eventObject, eventName, "leader"));

            // includeFeature reads the tracker's current tour, not this fragment's tour field.
            if (includeFeature("hasClimbLeader") || standings.komLeaders.size() > 0) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.ClimbLeader), getSubtitle(standings.komLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.ClimbLeader, this), 0, ClimbFragment.class, standings.komLeaders, SponsorHelper.shortTitleForJersey(Sponsor.ClimbLeader), eventObject, eventName, "kom"));
            }

            if (includeFeature("hasSprintLeader") || standings.sprintLeaders.size() > 0) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.SprintLeader), getSubtitle(standings.sprintLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.SprintLeader, this), 0, SprintFragment.class, standings.sprintLeaders, SponsorHelper.shortTitleForJersey(Sponsor.SprintLeader), eventObject, eventName, "sprint"));
            }

            if (includeFeature("hasPointsLeader") || standings.pointsLeaders.size() > 0) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.PointsLeader), getSubtitle(standings.pointsLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.PointsLeader, this), 0, PointsFragment.class, standings.pointsLeaders, SponsorHelper.shortTitleForJersey(Sponsor.PointsLeader), eventObject, eventName, "points"));
            }

            if (includeFeature("hasYoungLeader") || standings.youngLeaders.size() > 0) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.YoungLeader), getSubtitle(standings.youngLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.YoungLeader, this), 0, YoungFragment.class, standings.youngLeaders, SponsorHelper.shortTitleForJersey(Sponsor.YoungLeader), eventObject, eventName, "young"));
            }

            if (includeFeature("hasCombinationLeader") || standings.combinationLeaders.size() > 0) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.CombinationLeader), getSubtitle(standings.combinationLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.CombinationLeader, this), 0, CombinationFragment.class, standings.combinationLeaders, SponsorHelper.shortTitleForJersey(Sponsor.CombinationLeader), eventObject, eventName, "combination"));
            }

            // The team row is placed here or after the best/most rows. The two conditions differ
            // only in the style flag, so at most one of them adds it.
            if (!shouldPutTeamAtEndofStandings && (includeFeature("hasTeamLeader") || standings.teamLeaders.size() > 0)) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.TeamLeader), getSubtitle(standings.teamLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.TeamLeader, this), 0, TeamFragment.class, standings.teamLeaders, SponsorHelper.shortTitleForJersey(Sponsor.TeamLeader), eventObject, eventName, "team"));
            }

            // Best/most rows come in the fixed order aggressive, courageous, best, each subject to
            // its own title and feature check inside addBestMost.
            addBestMost(items, Sponsor.MostAggressiveRider, "hasMostAggressiveRider", standings.mostAggressiveRider, AggressiveFragment.class, standings.mostAggressiveRiders, eventObject, eventName, "aggressive");
            addBestMost(items, Sponsor.MostCourageousRider, "hasMostCourageousRider", standings.mostCourageousRider, CourageousFragment.class, standings.mostCourageousRiders, eventObject, eventName, "courageous");
            addBestMost(items, Sponsor.BestRider, "hasBestRider", standings.bestRider, BestFragment.class, standings.bestRiders, eventObject, eventName, "best");

            if (shouldPutTeamAtEndofStandings && (includeFeature("hasTeamLeader") || standings.teamLeaders.size() > 0)) {
                items.add(new BaseArrayAdapterItem(SponsorHelper.titleForJersey(Sponsor.TeamLeader), getSubtitle(standings.teamLeaders), null, null, SponsorHelper.imageForJersey(Sponsor.TeamLeader, this), 0, TeamFragment.class, standings.teamLeaders, SponsorHelper.shortTitleForJersey(Sponsor.TeamLeader), eventObject, eventName, "team"));
            }
            
            // Stage results section: one row per stage of the tour, in the order of tour.stages.
            if (useDifferentiatedTables) {
            	items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.title_standings_stage_results), null));
            	for (Stage stage : tour.stages) {
            		// When the tour says its first stage does not count, stage index 0 opens the
            		// plain results screen; every other stage opens the sponsored variant.
            		Class<?> fragClass = stage.tour.firstStageDoesNotCount && stage.index == 0 ? StageResultsFragment.class : SponsoredStageResultsFragment.class;
            		// The subtitle prefers the winning rider as name plus team, then the winning
            		// team's name, then the stage's formatted start time. The index column comes
            		// from getStageIndex.
            		BaseArrayAdapterItem item = new BaseArrayAdapterItem(getStageTitle(stage), (stage.stageWinner != null && stage.stageWinner.rider != null) ? getSingleRiderSubtitle(stage.stageWinner.rider) : (stage.stageWinner != null && stage.stageWinner.team != null) ? stage.stageWinner.team.name : getStageSubtitle(stage), null, getStageIndex(stage), null, fragClass, stage, StringHelper.localizedStageName(stage));
            		// The navigation tag is the stage's key number as a string, built by string
            		// concatenation.
            		item.navigationTag = "" + stage.getKeyNumber();
            		// The stage currently live is marked with the selected-item background colour.
            		if (stage.getIsLive()) item.backgroundColor = ResourceUtils.getColor(R.color.base_item_selected);
            		items.add(item);
            	}
            }

            FragmentActivity activity = getActivity();
            // A fresh adapter is set on every rebuild, replacing the whole previous list.
            setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(activity, items));
        }
    }

    public static String getStageTitle(Stage stage) {
    	return StringHelper.localizedStageNameOrDescription(stage);
    }
    
    /**
     * Formats the stage start time with the day, month, date and time zone pattern resource.
     */
    public static String getStageSubtitle(Stage stage) {
        return StringUtils.formatDate(stage.startTime, R.string.formatter_day_month_date_timezone);
    }
    
    /**
     * Stage number shown in the list. With a prologue, index 0 shows the prologue letter and other
     * indices show as-is, so index 3 gives "3". Without a prologue indices shift by one, so index
     * 0 gives "1" and index 3 gives "4".
     */
    public static String getStageIndex(Stage stage) {
    	String idx;	
    	
    	if (stage.tour.hasPrologue()) {
    		idx = (stage.index == 0) ? ResourceUtils.getResourceString(R.string.stage_list_prologue_letter) : Integer.toString(stage.index);
    	} else {
    		idx = Integer.toString(stage.index + 1);
    	}
    	
    	return idx;
    }

    /**
     * Feature flags come from the tracker's current tour; with no tour every feature reads as off.
     */
    private boolean includeFeature(String feature) {
        Tour tour = Tracker.getInstance().tour;
        if (tour != null) {
            return tour.getPropertyBoolean(feature);
        } else {
            return false;
        }
    }

    /**
     * Adds one best/most row when the jersey has a title and there is either a primary result or
     * the feature flag is on. The style flag, on by default, picks between a row that opens the
     * list of all results and a row that opens the primary rider.
     */
    private void addBestMost(ArrayList<BaseArrayAdapterItem> items, String sponsor, String feature, Result primary, Class<?> fragClass, ArrayList<Result> secondary, EventDispatcher eventObject, String eventName, String navigationTag) {
        String title = SponsorHelper.titleForJersey(sponsor);
        Rider rider = (primary != null) ? primary.rider : null;
        if (title != null && (primary != null || includeFeature(feature))) {
        	if (StyleManager.instance.booleanForKeyWithDefault("showBestMostAsLists", true)) {
                // List style: opens fragClass with the secondary results, using the same event
                // wiring as the classification rows.
                items.add(new BaseArrayAdapterItem(title, getSingleRiderSubtitle(rider), null, null, SponsorHelper.imageForJersey(sponsor, this), 0, fragClass, secondary, SponsorHelper.shortTitleForJersey(sponsor), eventObject, eventName, navigationTag));
        	} else {
        		// Single-rider style: opens the rider screen for the primary rider; with no rider
        		// the row has no target class and an empty subtitle.
        		items.add(new BaseArrayAdapterItem(title, getSingleRiderSubtitle(rider), SponsorHelper.imageForJersey(sponsor, this), (rider != null) ? RiderFragment.class : null, rider, navigationTag));
        	}
        }
    }

    /**
     * Empty string for no rider; otherwise full name and team name joined with appendWithDot,
     * which requires the rider to have a team.
     */
    private String getSingleRiderSubtitle(Rider rider) {
        return (rider == null) ? "" : StringUtils.appendWithDot(rider.fullName, rider.team.name);
    }

    /**
     * Summarises the first result, adding the gap to the second when there is one. Returns null
     * for a null or empty list and when the first result has neither rider nor team.
     */
    protected String getSubtitle(List<Result> results) {
        if (results == null || results.size() == 0) {
            return null;
        }

        Result primary = results.get(0);
        Result secondary = (results.size() > 1) ? results.get(1) : null;
        Rider primaryRider = primary.rider;

        if (primaryRider != null) {
            // Time results: a primary value of 0 means no time of its own, so only the name is
            // shown, plus the second result's gap field when the two values differ. Example:
            // values 3600000 and 3605000 give the name, formatTimeFromMillis(3600000) and " (+"
            // formatTimeFromMillis(5000) ")".
            if (primary.type == Result.Type_Time) {
                if (secondary != null && secondary.value != primary.value) {
                	return (primary.value == 0) ? StringUtils.appendWithDot(primaryRider.fullName, " (+" + StringUtils.formatTimeFromMillis(secondary.gap) + ")") : StringUtils.appendWithDot(primaryRider.fullName, StringUtils.formatTimeFromMillis(primary.value) + " (+" + StringUtils.formatTimeFromMillis(secondary.value - primary.value) + ")");
                } else {
                	return (primary.value == 0) ? primaryRider.fullName : StringUtils.appendWithDot(primaryRider.fullName, StringUtils.formatTimeFromMillis(primary.value));
                }
            } else {
                // Points results: a gap is shown only when the second result has fewer points.
                // Example: 120 and 95 give the formatted 120 followed by "(+25)"; a tie shows no
                // gap.
                if (secondary != null && secondary.value < primary.value) {
                    return StringUtils.appendWithDot(primaryRider.fullName, StringUtils.formatPoints(primary.value, true, true) + " (+" + Long.toString(primary.value - secondary.value) + ")");
                } else {
                    return StringUtils.appendWithDot(primaryRider.fullName, StringUtils.formatPoints(primary.value, true, true));
                }
            }
        }

        // Team results are always formatted as times, whatever their type, with the gap taken as
        // the second value minus the first.
        Team primaryTeam = primary.team;

        if (primaryTeam != null) {
            if (secondary != null && secondary.value != primary.value) {
                return StringUtils.appendWithDot(primaryTeam.name, StringUtils.formatTimeFromMillis(primary.value) + " (+" + StringUtils.formatTimeFromMillis(secondary.value - primary.value) + ")");
            } else {
                return StringUtils.appendWithDot(primaryTeam.name, StringUtils.formatTimeFromMillis(primary.value));
            }
        }

        return null;
    }

    /**
     * Detail screen for GC leaders. Like each sibling below, it sets its jersey name only after
     * the base onCreate has run and derives the page view name from that jersey.
     */
    public static class LeaderFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.GCLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class ClimbFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.ClimbLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class SprintFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.SprintLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class PointsFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.PointsLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class YoungFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.YoungLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class CombinationFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.CombinationLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class TeamFragment extends ResultsFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.TeamLeader;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class AggressiveFragment extends BestMostFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.MostAggressiveRider;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class CourageousFragment extends BestMostFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.MostCourageousRider;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    public static class BestFragment extends BestMostFragment {
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            jerseyName = Sponsor.BestRider;
            pageViewNameOverride = SponsorHelper.pageViewNameForJersey(jerseyName);
        }
    }

    /**
     * Base for the best/most detail screens; it swaps the standard results adapter for one that
     * labels each result by its stage.
     */
    public static class BestMostFragment extends ResultsFragment {
        @Override
        protected BaseArrayAdapter<Result> getResultListAdapter(ArrayList<Result> results) {
            return new BestMostResultArrayAdapter(getActivity(), results);
        }

        protected class BestMostResultArrayAdapter extends BaseArrayAdapter<Result> {
            public BestMostResultArrayAdapter(Context context, List<Result> objects) {
                super(context, objects);
            }

            @Override
            public String getTitle(Result object) {
            	if ((object != null) && (object.rider != null)) {
            		// The stage is looked up by number on the tracker's current tour; when none is
            		// found, an empty string is joined in front of the rider's name.
            		Stage stage = Tracker.getInstance().tour.getStageByNumber(object.stageNumber);
            		return StringUtils.appendWithDot((stage != null ? StringHelper.localizedStageName(stage) : ""), object.rider.fullName);
            	} else {
            		return "";
            	}
            }

            @Override
            public String getSubtitle(Result object) {
            	if ((object != null) && (object.rider != null)) {
            		// Subtitle is the team and bib text for the rider; a result without a rider
            		// shows empty strings for both title and subtitle.
            		return StringHelper.teamBibForRider(object.rider);
            	} else {
            		return "";
            	}
            }
        }
    }

    /**
     * Stage results screen that also shows the stage's sponsor; image and URL are both null until
     * a stage is set.
     */
    public static class SponsoredStageResultsFragment extends StageAllResultsFragment {
    	@Override
    	protected Drawable getSponsorImage(IDrawableClient client) {
    		return (stage != null) ? SponsorHelper.sponsorImageForStage(stage, client) : null;
    	}
    	
    	@Override
    	protected String getSponsorURL() {
    		return (stage != null) ? SponsorHelper.sponsorURLForStage(stage) : null;
    	}
    	
        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            // Clears the page name and sets the presented-by text after the base onCreate has run.
            pageName = "";
            presentedByText = getResourceString(R.string.stage_presented_by);
        }
    }
}
