/*
 * Turns the tour-wide provisional results XML into a ProvisionalResults object for the stage the
 * file names, and sends it as a ProvisionalResultsLoaded TourEvent on the main thread. loadResults
 * fetches a single URL built from the template alone, with the tour as request data.
 * loadFromXMLWithData ignores that data and reads the tour field instead. The file's stage number
 * picks the stage and its timestamp guards against stale answers. Then the stage rows and each
 * overall classification are filled through the BaseResultsLoader helpers.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;

/**
 * Loads the unofficial results of the stage being raced (results/provisional.xml):
 *
 *   <results number="2" timestamp="1720000000000" version="1">
 *     <stage> time rows in finishing order </stage>
 *     <overall>
 *       <standings>, <young> time rows; <combination>, <kom>, <sprint>, <points> points rows;
 *       <teams> team rows (as in results/standings.xml)
 *     </overall>
 *   </results>
 *
 * An unknown stage number, or a timestamp not newer than the provisional results held, drops the
 * answer.
 */
public class ProvisionalResultsLoader extends BaseResultsLoader
{
	public static final String ProvisionalResultsLoaded = "ProvisionalResultsLoader_ProvisionalResultsLoaded";

	public String getResultsURL()
	{
		// No stage is put into the template, because one file covers whichever stage is being
		// raced.
		return (template != null && template.length() > 0) ? stringFromTemplate(template) : "";
	}

	public void loadResults()
	{
		String url = getResultsURL();
		if (url.length() > 0) loadString(url, tour, XMLLoader.RetryForever, delay);
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML resultsXML = xml.getChild("results");
		if (resultsXML == null || tour == null) return;

		// The stage comes from the answer's number attribute, since the URL names none. A missing
		// or unknown number drops the answer.
		Stage stage = tour.getStageByNumber(resultsXML.getAttributeString("number", ""));
		if (stage == null) return;

		long timestamp = resultsXML.getAttributeLong("timestamp", 0);
		// With held results at 1000, an answer stamped 1000 or 900 is dropped and one stamped 1100
		// is kept. A missing timestamp (0) always passes, and so does any answer when no results
		// are held.
		if (timestamp != 0 && tour._provisionalResults != null && timestamp <= tour._provisionalResults.timestamp) return;

		ProvisionalResults results = new ProvisionalResults(stage);
		results.timestamp = timestamp;
		results.version = resultsXML.getAttributeLong("version", loadedVersion);

		XML stageXML = resultsXML.getChild("stage");
		if (stageXML != null)
		{
			// A team time trial's stage section lists team elements; every other stage lists rider
			// elements.
			if (stage.isTeamTimeTrial()) populateTeamResults(results.stageWinners, stageXML.getChildrenIterator("team"));
			else populateTimeResults(results.stageWinners, stageXML.getChildrenIterator("rider"));
		}

		XML overallXML = resultsXML.getChild("overall");
		if (overallXML != null)
		{
			// A missing classification section leaves its list empty instead of failing.
			populateTime(results.gcLeaders, overallXML.getChild("standings"));
			populateTime(results.youngLeaders, overallXML.getChild("young"));
			populatePoints(results.combinationLeaders, overallXML.getChild("combination"));
			populatePoints(results.komLeaders, overallXML.getChild("kom"));
			populatePoints(results.sprintLeaders, overallXML.getChild("sprint"));
			populatePoints(results.pointsLeaders, overallXML.getChild("points"));
			XML teamsXML = overallXML.getChild("teams");
			if (teamsXML != null) populateTeamResults(results.teamLeaders, teamsXML.getChildrenIterator("team"));
		}

		// The event is sent even when every list is empty; ProvisionalResults.hasData lets
		// receivers tell.
		dispatchEventOnMainThread(new TourEvent(tour, ProvisionalResultsLoaded, results));
	}

	private void populateTime(ArrayList<Result> results, XML sectionXML)
	{
		// These are null-safe wrappers, so an absent section is simply skipped.
		if (sectionXML != null) populateTimeResults(results, sectionXML.getChildrenIterator("rider"));
	}

	private void populatePoints(ArrayList<Result> results, XML sectionXML)
	{
		if (sectionXML != null) populatePointResults(results, sectionXML.getChildrenIterator("rider"));
	}
}
