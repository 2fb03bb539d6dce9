/*
 * Loads classification standings for the tour or for a single stage and turns the XML reply into a
 * Standings object. URLs come from the inherited tour template or from stageTemplate; an empty URL
 * means there is nothing to request. Each load method passes either the tour or a Stage as the
 * request's data. When that object reaches loadFromXMLWithData, it decides whether the parse
 * counts as tour or stage standings. Parsing also writes fantasy points and positions onto shared
 * Team and Rider objects and may replace tour.bestFantasyTeam. It ends by dispatching
 * StandingsLoaded or StageStandingsLoaded on the main thread.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Iterator;

public class StandingsLoader extends BaseResultsLoader {

    /**
     * Event names dispatched at the end of a successful parse; the Standings object travels with
     * the TourEvent or StageEvent.
     */
    public static final String StandingsLoaded = "StandingsLoader_StandingsLoaded";
    public static final String StageStandingsLoaded = "StandingsLoader_StageStandingsLoaded";

    /**
     * URL template for per-stage standings; null or empty turns off all stage URL building, so the
     * stage load methods request nothing.
     */
    public String stageTemplate;

    //Mark - Reset
    @Override
    public void reset() {
        // Cleared before super.reset() so a reset loader cannot build stage URLs from a stale
        // template.
        stageTemplate = null;
        super.reset();
    }

    //Mark - Tour Standings
    public String getStandingsURL() {
        // An empty string is the "no URL" signal; the load methods test its length instead of
        // testing for null.
        String result = "";
        if (null != template && template.length() > 0) {
            result = stringFromTemplate(template);
        }
        return result;
    }

    public void loadStandings() {
        String url = getStandingsURL();
        if (url.length() > 0) {
            // Retries without limit; once the tour is over, the retry delay grows fivefold, so a
            // delay of 30 becomes 150.
            loadString(url, tour, XMLLoader.RetryForever, tour.isOver ? delay * 5 : delay);
        }
    }

    //Mark - Stage Standings
    public String getStandingsURLForStage(Stage data) {
        String result = "";
        if (null != stageTemplate && stageTemplate.length() > 0) {
            result = stringFromTemplateAndStage(stageTemplate, data);
        }
        return result;
    }

    public void loadStandingsForStage(Stage data) {
        String url = getStandingsURLForStage(data);
        if (url.length() > 0) {
            // The retry rule and delay depend on the stage, so stages can be polled differently
            // from the overall tour.
            loadString(url, data, getRetryRule(data), getRetryDelay(data));
        }
    }

    public void loadTourStandingsForStage(Stage data) {
        String url = getStandingsURLForStage(data);
        if (url.length() > 0) {
            // Uses the stage URL but passes the tour as data, so the reply is parsed as tour
            // standings (isStage false) and is compared against tour._standings.
            loadString(url, tour, getRetryRule(data), getRetryDelay(data));
        }
    }

    //Mark - Unloading
    public void standingsUnloaded() {
        // Cancels every outstanding request, not only the standings one, then drops the cached
        // copy of the tour standings URL.
        killAllRequests();
        flushMemoryVersionsForURL(getStandingsURL());
    }

    public void standingsUnloadedForStage(Stage data) {
        // Cancels only this stage's request and flushes the cache for its URL; requests for other
        // stages keep running.
        killRequestForData(data);
        flushMemoryVersionsForURL(getStandingsURLForStage(data));
    }


    //Mark - Parser
    @Override
    protected void loadFromXMLWithData(XML xml, Object data) throws Exception {
        // A reply without a results element is ignored silently: no event is sent and no fantasy
        // data changes.
        XML results = xml.getChild("results");
        if (results == null) { return; }

        boolean isStage = data instanceof Stage;
        String stageNumber = results.getAttributeString("number", "");
        // The stage is looked up even for tour standings, because every Standings is built for a
        // stage; an unknown number aborts the whole parse.
        Stage stage = tour.getStageByNumber(stageNumber);
        if (stage == null) { return; }

        long timestamp = results.getAttributeLong("timestamp", 0);
        // Stale replies are dropped: if the stored standings have timestamp 1000, an incoming 1000
        // or 999 is skipped and 1001 is kept. A timestamp of 0 always passes.
        if (timestamp != 0 && !isStage && tour._standings != null && timestamp <= tour._standings.timestamp) { return; }
        if (timestamp != 0 && isStage && stage._standings != null && timestamp <= stage._standings.timestamp) { return; }

        // A fresh object each time; the standings already held by the tour or stage are never
        // changed here.
        Standings standings = new Standings(stage);
        standings.timestamp = timestamp;
        standings.version = results.getAttributeLong("version", 0);

        XML overallXML = results.getChild("overall");

        //standings
        try {
            // When overall or a section is missing, getChild returns null and the call on it
            // throws. The empty catch then leaves that list empty, and the other sections still
            // load.
            XML standingsXML = overallXML.getChild("standings");
            populateTimeResults(standings.gcLeaders, standingsXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //young
        try {
            XML youngXML = overallXML.getChild("young");
            populateTimeResults(standings.youngLeaders, youngXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //combination
        try {
            XML combinationXML = overallXML.getChild("combination");
            populatePointResults(standings.combinationLeaders, combinationXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //kom
        try {
            XML komXML = overallXML.getChild("kom");
            populatePointResults(standings.komLeaders, komXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //sprint
        try {
            XML sprintXML = overallXML.getChild("sprint");
            populatePointResults(standings.sprintLeaders, sprintXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //points
        try {
            XML pointsXML = overallXML.getChild("points");
            populatePointResults(standings.pointsLeaders, pointsXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //teams
        try {
            XML teamsXML = overallXML.getChild("teams");
            populateTeamResults(standings.teamLeaders, teamsXML.getChildrenIterator("team"));
        } catch (Exception e) {
        }

        //best rider
        XML bestRiderXML = overallXML != null ? overallXML.getChild("bestRider") : null;
        // Unlike the list sections, the single award riders use explicit null checks instead of
        // try/catch.
        if (bestRiderXML != null) {
            standings.bestRider = loadTimeResultFromXML(bestRiderXML.getChild("rider"));
        }

        //most aggressive
        XML mostAggressiveXML = overallXML != null ? overallXML.getChild("mostAggressiveRider") : null;
        if (mostAggressiveXML != null) {
            standings.mostAggressiveRider = loadTimeResultFromXML(mostAggressiveXML.getChild("rider"));
        }

        //most courageous
        XML mostCourageousXML = overallXML != null ? overallXML.getChild("mostCourageousRider") : null;
        if (mostCourageousXML != null) {
            standings.mostCourageousRider = loadTimeResultFromXML(mostCourageousXML.getChild("rider"));
        }

        //best riders
        try {
            XML ridersXML = overallXML.getChild("bestRiders");
            populateBestMostResults(standings.bestRiders, ridersXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //most aggressive
        try {
            XML mostAggressiveRidersXML = overallXML.getChild("mostAggressiveRiders");
            populateBestMostResults(standings.mostAggressiveRiders, mostAggressiveRidersXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //most courageous
        try {
            XML mostCourageousRidersXML = overallXML.getChild("mostCourageousRiders");
            populateBestMostResults(standings.mostCourageousRiders, mostCourageousRidersXML.getChildrenIterator("rider"));
        } catch (Exception e) {
        }

        //DNF
        XML dnfXML = overallXML != null ? overallXML.getChild("dnf") : null;
        if (dnfXML != null) {
            populateDnfResults(standings.dnf, dnfXML.getChildrenIterator("rider"));
        }

        //Break Riders
        XML breakRidersXML = overallXML != null ? overallXML.getChild("break_riders") : null;
        if (breakRidersXML != null) {
            populateTimeResults(standings.breakRiders, breakRidersXML.getChildrenIterator("rider"));
        }
        // Riders in the break are all treated as level with each other, so any gap read from the
        // XML is cleared to 0.
        for (Result result : standings.breakRiders) {
            result.gap = 0;
        }

        //Break Teams
        XML breakTeamsXML = overallXML != null ? overallXML.getChild("break_teams") : null;
        if (breakTeamsXML != null) {
            populateTeamResults(standings.breakTeams, breakTeamsXML.getChildrenIterator("team"));
        }
        // Team gaps in the break are cleared the same way as the break riders' gaps.
        for (Result result : standings.breakTeams) {
            result.gap = 0;
        }

        //stage wins
        XML stagesXML = results.getChild("stages");
        if (stagesXML != null) {
            // Stages are matched by position, not by number. The index still advances when no
            // stage exists at that index, so later entries stay aligned.
            int stageIndex = 0;
            for (final Iterator<XML> i = stagesXML.getChildren().iterator(); i.hasNext(); ) {
                final XML stageXML = i.next();
                Stage s = tour.getStageByIndex(stageIndex);
                if (s != null) {
                    // Team time trial stages are won by a team, so their winner is read as a team
                    // result.
                    if (s.isTeamTimeTrial()) {
                        standings.stageWinners.add(loadTeamResultFromXML(stageXML));
                    } else {
                        standings.stageWinners.add(loadTimeResultFromXML(stageXML));
                    }
                }
                stageIndex++;
            }
        }

        //fantasy team
        XML fantasyTeamXML = results.getChild("fantasy_team");
        if (fantasyTeamXML != null) {
            // The position only advances for known team codes. With codes A, X (unknown), B, team
            // A gets 1 and team B gets 2.
            int position = 1;
            for (final Iterator<XML> i = fantasyTeamXML.getChildren().iterator(); i.hasNext(); ) {
                final XML teamXML = i.next();
                String code = teamXML.getAttributeString("code", "");
                Team team = tour.getTeamByCode(code);
                if (team != null) {
                    team.fantasyPoints = teamXML.getAttributeLong("points", 0);
                    team.fantasyPosition = position;
                    position++;
                }
            }
        }

        //fantasy rider
        XML fantasyRiderXML = results.getChild("fantasy_rider");
        if (fantasyRiderXML != null) {
            int position = 1;
            for (final Iterator<XML> i = fantasyRiderXML.getChildren().iterator(); i.hasNext(); ) {
                final XML riderXML = i.next();
                String code = riderXML.getAttributeString("bib", "");
                Rider rider = tour.getRiderByBib(code);
                if (rider != null) {
                    rider.fantasyPoints = riderXML.getAttributeLong("points", 0);
                    rider.fantasyPosition = position;
                    // These values go straight onto the shared Rider objects, so they change even
                    // if no event is dispatched later.
                    rider.fantasyTeamCount = riderXML.getAttributeLong("teamCount", 0);
                    position++;
                }
            }
        }

        //best fantasy team
        XML bestFantasyXML = results.getChild("best_fantasy_team");
        if (bestFantasyXML != null) {
            // Bibs are comma separated, so "12,7" yields riders 12 and 7. Bibs with no matching
            // rider are skipped.
            String riderBibsStr = bestFantasyXML.getChildString("riderBibs", "");
            if (riderBibsStr.length() > 0) {
                Team bestFantasyTeam = new Team();
                bestFantasyTeam.isFantasyTeam = true;
                // The name and nationality fall back to fixed defaults when those children are
                // absent.
                bestFantasyTeam.name = bestFantasyXML.getChildString("name", "Tour Tracker");
                bestFantasyTeam.nationalityCode = bestFantasyXML.getChildString("nationality", "USA");
                bestFantasyTeam.fantasyPoints = bestFantasyXML.getChildLong("points", 0);

                String[] riderBibs = riderBibsStr.split(",");
                for (String riderBibStr : riderBibs) {
                    Rider rider = tour.getRiderByBib(riderBibStr);
                    if (rider == null) continue;
                    bestFantasyTeam.riders.add(rider);
                }

                // The previous best fantasy team is replaced only when the reply carries a
                // non-empty riderBibs list.
                tour.bestFantasyTeam = bestFantasyTeam;
            }
        }

        // A reply without GC leaders sends no event, but the fantasy fields and bestFantasyTeam
        // set above are already applied.
        if (0 == standings.gcLeaders.size()) return;

        if (isStage) {
            // The same object is kept as data, so stage listeners receive the Stage and tour
            // listeners receive the Tour.
            dispatchEventOnMainThread(new StageEvent(stage, StageStandingsLoaded, standings));
        } else {
            dispatchEventOnMainThread(new TourEvent(tour, StandingsLoaded, standings));
        }
    }
}
