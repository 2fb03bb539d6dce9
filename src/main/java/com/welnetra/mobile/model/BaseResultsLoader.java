package com.welnetra.mobile.model;

import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Reads result rows. Riders are found by bib and teams by code; rows naming neither a known rider
 * nor a known team are left out of lists. Times are in ms, points are whole numbers:
 *
 *   time row:    <rider bib="31" time="15213000" gap="0" position="1" change="-2" gapChange="-12" bonus="10000" penalty="0"/>
 *   points row:  <rider bib="54" points="12" position="1" change="0"/>
 *   team row:    <team code="CVR" time="45650000" gap="0" position="1"/>
 *   best/most:   <rider bib="42" stage="1"/>
 *   abandon:     <rider bib="45" stage="2" reason="crash"/>
 *
 * Only bib (or code) is required. Without positions a list is ranked by time (lowest first) or
 * points (highest first); with positions it is ordered by them. A missing gap is measured from the
 * first row. A time row with the same time as the row before is marked as same time.
 */
public class BaseResultsLoader extends BaseLoader
{
	//***********************************************************************************
	// Lists
	//***********************************************************************************

	public void populateTimeResults(ArrayList<Result> results, Iterator<XML> iterator)
	{
		populate(results, iterator, Result.Type_Time, false);
	}

	public void populatePointResults(ArrayList<Result> results, Iterator<XML> iterator)
	{
		populate(results, iterator, Result.Type_Points, false);
	}

	public void populateTeamResults(ArrayList<Result> results, Iterator<XML> iterator)
	{
		populate(results, iterator, Result.Type_Time, true);
	}

	/**
	 * Best, most aggressive or most courageous rider of each stage, in feed order.
	 */
	public void populateBestMostResults(ArrayList<Result> results, Iterator<XML> iterator)
	{
		int position = 1;
		while (iterator.hasNext())
		{
			XML xml = iterator.next();
			Rider rider = riderForXML(xml);
			if (rider == null) continue;
			Result result = new Result();
			result.type = Result.Type_BestMost;
			result.rider = rider;
			result.stageNumber = xml.getAttributeString("stage", "");
			result.position = position++;
			results.add(result);
		}
	}

	/**
	 * Riders out of the race, in feed order. Each rider also gets the reason and the index of the
	 * stage on which he left.
	 */
	public void populateDnfResults(ArrayList<Result> results, Iterator<XML> iterator)
	{
		while (iterator.hasNext())
		{
			XML xml = iterator.next();
			Rider rider = riderForXML(xml);
			if (rider == null) continue;
			Result result = new Result();
			result.type = Result.Type_Dnf;
			result.rider = rider;
			result.stageNumber = xml.getAttributeString("stage", "");
			rider.dnfReason = xml.getAttributeString("reason", Rider.Dnf_Unknown);
			Stage stage = (tour != null) ? tour.getStageByNumber(result.stageNumber) : null;
			if (stage != null) rider.dnfStageIndex = stage.index;
			results.add(result);
		}
	}

	private void populate(ArrayList<Result> results, Iterator<XML> iterator, int type, boolean teams)
	{
		ArrayList<Result> rows = new ArrayList<Result>();
		ArrayList<XML> rowXMLs = new ArrayList<XML>();
		boolean havePositions = true;
		while (iterator.hasNext())
		{
			XML xml = iterator.next();
			Result result = teams ? loadTeamResultFromXML(xml) : (type == Result.Type_Points ? loadPointResultFromXML(xml) : loadTimeResultFromXML(xml));
			if (result == null || (result.rider == null && result.team == null)) continue;
			if (xml.getAttributeString("position", null) == null) havePositions = false;
			rows.add(result);
			rowXMLs.add(xml);
		}
		if (rows.size() == 0) return;

		if (!havePositions)
		{
			// Ranked here, gaps from the leader. Stable, so equal values keep feed order.
			if (type == Result.Type_Points) Result.sortPointResults(rows, false);
			else Result.sortTimeResults(rows, false);
		}
		else
		{
			ArrayList<Result> sorted = new ArrayList<Result>(rows);
			Collections.sort(sorted, new Comparator<Result>()
			{
				public int compare(Result lhs, Result rhs)
				{
					return (lhs.position < rhs.position) ? -1 : ((lhs.position > rhs.position) ? 1 : 0);
				}
			});
			Result leader = sorted.get(0);
			for (int i = 0; i < rows.size(); i++)
			{
				Result result = rows.get(i);
				if (rowXMLs.get(i).getAttributeString("gap", null) != null) continue;
				result.gap = (type == Result.Type_Points) ? leader.value - result.value : result.value - leader.value;
			}
			rows = sorted;
		}

		if (type == Result.Type_Time)
		{
			for (int i = 1; i < rows.size(); i++)
			{
				rows.get(i).isSameTime = rows.get(i).value == rows.get(i - 1).value;
			}
		}
		results.addAll(rows);
	}

	//***********************************************************************************
	// Rows
	//***********************************************************************************

	/**
	 * Null only without XML. An unknown bib gives a result without a rider.
	 */
	public Result loadTimeResultFromXML(XML xml)
	{
		if (xml == null) return null;
		Result result = new Result();
		result.type = Result.Type_Time;
		result.rider = riderForXML(xml);
		result.value = xml.getAttributeLong("time", 0);
		readCommon(result, xml);
		result.bonus = xml.getAttributeLong("bonus", 0);
		result.penalty = xml.getAttributeLong("penalty", 0);
		return result;
	}

	private Result loadPointResultFromXML(XML xml)
	{
		Result result = new Result();
		result.type = Result.Type_Points;
		result.rider = riderForXML(xml);
		result.value = xml.getAttributeLong("points", 0);
		readCommon(result, xml);
		return result;
	}

	/**
	 * Null only without XML. An unknown code gives a result without a team.
	 */
	public Result loadTeamResultFromXML(XML xml)
	{
		if (xml == null) return null;
		Result result = new Result();
		result.type = Result.Type_Time;
		result.team = (tour != null) ? tour.getTeamByCode(xml.getAttributeString("code", "")) : null;
		result.value = xml.getAttributeLong("time", 0);
		readCommon(result, xml);
		return result;
	}

	private void readCommon(Result result, XML xml)
	{
		result.gap = xml.getAttributeLong("gap", 0);
		result.position = xml.getAttributeLong("position", 0);
		result.change = xml.getAttributeInt("change", 0);
		result.gapChange = xml.getAttributeInt("gapChange", 0);
		result.stageNumber = xml.getAttributeString("stage", null);
	}

	private Rider riderForXML(XML xml)
	{
		if (tour == null) return null;
		String bib = xml.getAttributeString("bib", "");
		return (bib.length() > 0) ? tour.getRiderByBib(bib) : null;
	}

	//***********************************************************************************
	// Polling rules
	//***********************************************************************************

	/**
	 * A stage whose day has passed (and which is not today's stage) is not retried after a
	 * failure; anything else is retried until it loads.
	 */
	public int getRetryRule(Object data)
	{
		if (data instanceof Stage && tour != null && data != tour.todaysStage)
		{
			Stage stage = (Stage) data;
			if (DateUtils.isDayAfter(System.currentTimeMillis(), stage.startTime, stage.timezone)) return XMLLoader.RetryNever;
		}
		return XMLLoader.RetryForever;
	}

	/**
	 * Today's stage (and the tour) is polled every delay seconds, other stages five times less
	 * often.
	 */
	public long getRetryDelay(Object data)
	{
		if (data instanceof Stage && tour != null && data != tour.todaysStage) return delay * 5;
		return delay;
	}
}
