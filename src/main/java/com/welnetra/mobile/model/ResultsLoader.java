package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;

/**
 * Loads a stage's results (results/stage$STAGE_NUMBER$results.xml):
 *
 *   <results version="3">
 *     <stage> time rows in finishing order (team rows in a team time trial) </stage>
 *     <kom> <marker> points rows </marker> ... one per climb in course order, then the finish </kom>
 *     <sprint> ... </sprint>
 *     <points> ... </points>
 *     <dnf> abandon rows </dnf>
 *     <fantasy> points rows: the stage's fantasy points per rider </fantasy>
 *   </results>
 *
 * Row forms as in BaseResultsLoader. Every section may be missing.
 */
public class ResultsLoader extends BaseResultsLoader
{
	public static final String ResultsLoaded = "ResultsLoader_ResultsLoaded";

	public String getResultsURL(Stage stage)
	{
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadResults(Stage stage)
	{
		String url = getResultsURL(stage);
		if (url.length() > 0) loadString(url, stage, getRetryRule(stage), getRetryDelay(stage));
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getResultsURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML resultsXML = xml.getChild("results");
		if (resultsXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		Results results = new Results(stage);
		results.version = resultsXML.getAttributeLong("version", loadedVersion);

		XML stageXML = resultsXML.getChild("stage");
		if (stageXML != null)
		{
			if (stage.isTeamTimeTrial()) populateTeamResults(results.stageWinners, stageXML.getChildrenIterator("team"));
			else populateTimeResults(results.stageWinners, stageXML.getChildrenIterator("rider"));
		}

		populateMarkerResults(results.komWinners, resultsXML.getChild("kom"));
		populateMarkerResults(results.sprintWinners, resultsXML.getChild("sprint"));
		populateMarkerResults(results.pointsWinners, resultsXML.getChild("points"));

		XML dnfXML = resultsXML.getChild("dnf");
		if (dnfXML != null) populateDnfResults(results.dnf, dnfXML.getChildrenIterator("rider"));

		XML fantasyXML = resultsXML.getChild("fantasy");
		if (fantasyXML != null) populatePointResults(results.fantasyRiders, fantasyXML.getChildrenIterator("rider"));

		dispatchEventOnMainThread(new StageEvent(stage, ResultsLoaded, results));
	}

	private void populateMarkerResults(ArrayList<ArrayList<Result>> markers, XML markersXML)
	{
		if (markersXML == null) return;
		for (XML markerXML : markersXML.getChildren("marker"))
		{
			ArrayList<Result> results = new ArrayList<Result>();
			populatePointResults(results, markerXML.getChildrenIterator("rider"));
			markers.add(results);
		}
	}
}
