package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads a time trial's live times (live/stage$STAGE_NUMBER$timetrialresults.xml):
 *
 *   <timetrial version="9">
 *     <startlist>
 *       <rider bib="55" startTime="1720090800000"/>       start time of day (ms)
 *     </startlist>
 *     <split distance="6.2">                              miles from the start; optional, else the
 *       <rider bib="55" time="761200"/>                   course's split marker of the same index
 *     </split>
 *     <finish>
 *       <rider bib="55" time="1452300"/>                  time from the rider's start (ms)
 *     </finish>
 *   </timetrial>
 *
 * In a team time trial the rows are <team code="..."/> (a row has a rider or a team, never both).
 * A row may carry its own startTime; otherwise the start list's is used.
 *
 * Rules: the start list is put in start order. Each split and the finish is ranked by time, fastest
 * first; the gap is the time behind the fastest and the average speed is the distance over the
 * time. The recent lists hold the same rows, the latest to arrive (start + time) first, when start
 * times are known.
 */
public class TimeTrialResultsLoader extends BaseResultsLoader
{
	public static final String TimeTrialResultsLoaded = "TimeTrialResultsLoader_TimeTrialResultsLoaded";

	public String getTimeTrialResultsURL(Stage stage)
	{
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadTimeTrialResults(Stage stage)
	{
		String url = getTimeTrialResultsURL(stage);
		if (url.length() > 0) loadString(url, stage, getRetryRule(stage), getRetryDelay(stage));
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getTimeTrialResultsURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML timeTrialXML = xml.getChild("timetrial");
		if (timeTrialXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		TimeTrialResults results = new TimeTrialResults(stage);
		results.version = timeTrialXML.getAttributeLong("version", loadedVersion);

		XML startListXML = timeTrialXML.getChild("startlist");
		if (startListXML != null)
		{
			for (XML rowXML : startListXML.getChildren())
			{
				TimeTrialResult result = resultFromXML(rowXML);
				if (result == null) continue;
				result.startTime = rowXML.getAttributeLong("startTime", 0);
				results.startList.add(result);
			}
			// Start order; rows without a start time keep their place after those with one.
			Collections.sort(results.startList, new Comparator<TimeTrialResult>()
			{
				public int compare(TimeTrialResult lhs, TimeTrialResult rhs)
				{
					if (lhs.startTime == 0 || rhs.startTime == 0) return (lhs.startTime == 0 ? 1 : 0) - (rhs.startTime == 0 ? 1 : 0);
					return (lhs.startTime < rhs.startTime) ? -1 : ((lhs.startTime > rhs.startTime) ? 1 : 0);
				}
			});
			results.fullStartList.addAll(results.startList);
		}

		int index = 0;
		for (XML splitXML : timeTrialXML.getChildren("split"))
		{
			TimeTrialSplit split = new TimeTrialSplit();
			CourseMarker marker = stage.course.getSplitByIndex(index);
			split.distance = splitXML.getAttributeDouble("distance", (marker != null) ? marker.location.distance : 0);
			readTimes(splitXML, split.distance, results.startList, split.results, split.recentResults);
			results.splits.add(split);
			index++;
		}

		XML finishXML = timeTrialXML.getChild("finish");
		if (finishXML != null) readTimes(finishXML, stage.course.length, results.startList, results.finishTimes, results.recentFinishTimes);

		dispatchEventOnMainThread(new StageEvent(stage, TimeTrialResultsLoaded, results));
	}

	private void readTimes(XML timesXML, double distance, ArrayList<TimeTrialResult> startList, ArrayList<TimeTrialResult> ranked, ArrayList<TimeTrialResult> recent)
	{
		for (XML rowXML : timesXML.getChildren())
		{
			TimeTrialResult result = resultFromXML(rowXML);
			if (result == null) continue;
			result.totalTime = rowXML.getAttributeLong("time", 0);
			if (result.totalTime <= 0) continue;
			result.value = result.totalTime;
			result.startTime = rowXML.getAttributeLong("startTime", 0);
			if (result.startTime == 0)
			{
				TimeTrialResult start = findEntry(startList, result);
				if (start != null) result.startTime = start.startTime;
			}
			// miles per hour
			if (distance > 0) result.averageSpeed = distance / (result.totalTime / 3600000.0);
			ranked.add(result);
		}

		Collections.sort(ranked, new Comparator<TimeTrialResult>()
		{
			public int compare(TimeTrialResult lhs, TimeTrialResult rhs)
			{
				return (lhs.totalTime < rhs.totalTime) ? -1 : ((lhs.totalTime > rhs.totalTime) ? 1 : 0);
			}
		});
		int position = 1;
		for (TimeTrialResult result : ranked)
		{
			result.position = position++;
			result.timeGap = result.totalTime - ranked.get(0).totalTime;
		}

		if (ranked.size() > 0 && ranked.get(0).startTime > 0)
		{
			recent.addAll(ranked);
			TimeTrialResult.sortByTimeOfDay(recent);
		}
	}

	/**
	 * A rider row by bib or a team row by code; null when neither is known.
	 */
	private TimeTrialResult resultFromXML(XML rowXML)
	{
		if (tour == null) return null;
		TimeTrialResult result = new TimeTrialResult();
		if (rowXML.getName().equals("team"))
		{
			result.team = tour.getTeamByCode(rowXML.getAttributeString("code", ""));
			if (result.team == null) return null;
		}
		else
		{
			String bib = rowXML.getAttributeString("bib", "");
			result.rider = (bib.length() > 0) ? tour.getRiderByBib(bib) : null;
			if (result.rider == null) return null;
		}
		return result;
	}

	private static TimeTrialResult findEntry(ArrayList<TimeTrialResult> list, TimeTrialResult result)
	{
		for (TimeTrialResult entry : list)
		{
			if (result.rider != null && entry.rider == result.rider) return entry;
			if (result.rider == null && result.team != null && entry.team == result.team) return entry;
		}
		return null;
	}
}
