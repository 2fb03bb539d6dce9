/*
 * Loads fantasy team standings XML for a tour and turns each listed team into a points Result,
 * then sends the finished FantasyStandings to the main thread in a FantasyStandingsLoaded event.
 * Each load method first sets the season flag, and the parse callback reads it later to choose the
 * season branch or the current-standings branch, so the branch follows whichever load was started
 * last. Both branches drop a document whose nonzero timestamp is not newer than the one already
 * held on the tour.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.Nationalities;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;

public class FantasyStandingsLoader extends BaseResultsLoader
{
    public static final String	FantasyStandingsLoaded = "FantasyStandingsLoader_StandingsLoaded";
    
    /**
     * Optional filter applied in teamFromXML. Only a three-letter code is used, compared ignoring
     * case, so null or any other length keeps every team.
     */
    public String   nationalityCode;
    
    private boolean season;

    /**
     * Returns an empty string when there is no template, and both load methods then send no
     * request.
     */
    public	String		getStandingsURL() { return template != null && template.length() > 0 ? stringFromTemplate(template) : ""; }

	@Override
	public void		reset()
	{
	}
	
	
    // ================================================================================================================
    // region Load
    
    public void		loadSeasonStandings()
    {
        season = true;
        String url = getStandingsURL();
        // The season load passes 60 * 60, that is 3600, as its last argument in place of the delay
        // used by loadStandings.
        if (url.length() > 0) loadString(url, tour, XMLLoader.RetryForever, 60 * 60);
    }


	public void		loadStandings()
	{
        season = false;
		String url = getStandingsURL();
		// Once the tour is over the delay is multiplied by five, so a delay of 60 becomes 300.
		if (url.length() > 0) loadString(url, tour, XMLLoader.RetryForever, tour.isOver ? delay * 5 : delay);
	}


    public void        standingsUnloaded()
    {
        // Requests are stopped before the stored copies for the standings URL are flushed. The URL
        // is rebuilt from the current template, so the template must still be the one that was
        // loaded.
        killAllRequests();
        flushMemoryVersionsForURL(getStandingsURL());
    }
    
    // endregion
    // ================================================================================================================
    // region Parse

	@Override
	protected void		loadFromXMLWithData(XML xml, Object dataTag) throws Exception
	{
		XML resultsXML = xml.getChild("results");
		if (resultsXML == null) return;
        
        if (season)
        {
            long timestamp = resultsXML.getAttributeLong("timestamp", 0);
            // Example: with a held seasonTimestamp of 500, an incoming 500 or 480 is neither
            // parsed nor dispatched. A missing timestamp reads as 0 and is always parsed.
            if (timestamp != 0 && tour._fantasyStandings != null && timestamp <= tour._fantasyStandings.seasonTimestamp) return;

            FantasyStandings standings = new FantasyStandings();
            standings.seasonTimestamp = timestamp;
            
            int index = 1;

            Iterable<XML>iterable = resultsXML.getChildren("team");
            for (XML childXML : iterable)
            {
                Team team = teamFromXML(childXML, false);
                if (team == null) continue;
                
                standings.seasonStandings.add(resultFromTeamAndPosition(team, index));
                index++;
            }
            
            TourEvent event = new TourEvent(tour, FantasyStandingsLoaded, standings);
            dispatchEventOnMainThread(event);
        }
        else
        {
        
            long timestamp = resultsXML.getAttributeLong("timestamp", 0);
            if (timestamp != 0 && tour._fantasyStandings != null && timestamp <= tour._fantasyStandings.timestamp) return;

            FantasyStandings standings = new FantasyStandings();
            standings.timestamp = timestamp;
            
            int index = 1;
            // Two counters run here. Every kept team gets a position in unofficialResults, but
            // only official teams are numbered in results. Example: A official, B not, C official
            // gives unofficial positions 1, 2, 3 and official positions 1 and 2, with C second.
            int officialIndex = 1;

            Iterable<XML>iterable = resultsXML.getChildren("team");
            for (XML childXML : iterable)
            {
                Team team = teamFromXML(childXML, true);
                if (team == null) continue;
                
                standings.unofficialResults.add(resultFromTeamAndPosition(team, index));
                index++;
                
                if (team.officialFantasyTeam)
                {
                    team.fantasyPosition = officialIndex;
                    standings.results.add(resultFromTeamAndPosition(team, officialIndex));
                    officialIndex++;
                }
            }
            
            TourEvent event = new TourEvent(tour, FantasyStandingsLoaded, standings);
            dispatchEventOnMainThread(event);
        }
	}


    /**
     * Returns null to skip a team when its name is empty, when the nationality filter rejects it,
     * or, with loadRiders, when riderBibs is empty. A missing nationality becomes "USA" before the
     * filter is applied.
     */
    private Team    teamFromXML(XML xml, boolean loadRiders)
    {
        Team    team = new Team();
        
        team.isFantasyTeam = true;
        team.fantasy_id = xml.getAttributeLong("id", 0);
        
        team.name = xml.getChildString("name", "");
        if (team.name.length() == 0) return null;
        
        team.nationalityCode = xml.getChildString("nationality", "");
        if (team.nationalityCode.length() == 0) team.nationalityCode = "USA";
        
        if (nationalityCode != null && nationalityCode.length() == 3 && !nationalityCode.equalsIgnoreCase(team.nationalityCode)) return null;
        team.nationality = Nationalities.nationalityForCode(team.nationalityCode);
        
        team.fantasyPoints = xml.getChildLong("points", 0);
        team.fantasyRegistrationTime = xml.getChildLong("timeUTC", 0);
        
        if (loadRiders)
        {
            String          ridersString = xml.getChildString("riderBibs", "");
            if (ridersString.length() == 0) return null;
            
            String[]        bibs = ridersString.split(",");
            for (String bib : bibs)
            {
                // Bibs the tour does not know are dropped, so the rider list can be shorter than
                // the bib list.
                Rider   rider = tour.getRiderByBib(bib);
                if (rider != null) team.riders.add(rider);
            }
            
            // A missing status element counts as official.
            String  status = xml.getChildString("status", "official");
            team.officialFantasyTeam = status.equalsIgnoreCase("official");        // any other status means unofficial
        }
        
        return team;
    }
    
    
    private Result    resultFromTeamAndPosition(Team team, int position)
    {
        Result  result = new Result();
        result.type = Result.Type_Points;
        result.team = team;
        result.position = position;
        result.value = team.fantasyPoints;
        return result;
    }
    
    // endregion

}
