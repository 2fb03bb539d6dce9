/*
 * Turns a stage's reports XML into a Report.Reports list, sorted oldest first, and sends it as a
 * ReportsLoaded StageEvent on the main thread. loadReports builds the stage's URL from the
 * template and starts a load carrying the stage as data. loadFromXMLWithData reads that stage back
 * to know which stage the answer belongs to. unloaded passes the same stage, and its URL, to the
 * base class's request and version cleanup.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Collections;
import java.util.Comparator;

/**
 * Loads a stage's reports (reports/stage$STAGE_NUMBER$reports.xml):
 *
 *   <reports version="2">
 *     <report>
 *       <id>1</id>
 *       <time>1720010000000</time>      when it was published (ms)
 *       <type>summary</type>            "summary" for the stage summary, anything else is an interview
 *       <title>...</title>              title_<language> for other languages
 *       <text>...</text>                text_<language> for other languages
 *     </report>
 *   </reports>
 *
 * Reports come out oldest first.
 */
public class ReportsLoader extends BaseLoader
{
	public static final String ReportsLoaded = "ReportsLoader_ReportsLoaded";

	public String getReportsURL(Stage stage)
	{
		// With no template this returns an empty string, so loadReports skips the load.
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadReports(Stage stage)
	{
		String url = getReportsURL(stage);
		// This uses the same fixed retry rule as the photo and play loaders, whereas the results
		// loader picks one per stage.
		if (url.length() > 0) loadString(url, stage, XMLLoader.RetryForever, delay);
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getReportsURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML reportsXML = xml.getChild("reports");
		// With no reports root, or data that is not a Stage, the answer is ignored and no event is
		// sent.
		if (reportsXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		Report.Reports reports = new Report.Reports();
		// A missing version attribute falls back to loadedVersion.
		reports.version = reportsXML.getAttributeLong("version", loadedVersion);
		for (XML reportXML : reportsXML.getChildren("report"))
		{
			Report report = new Report();
			report.report_id = reportXML.getChildLong("id", 0);
			report.timestamp = reportXML.getChildLong("time", 0);
			// Any type other than "summary", the empty default included, marks an interview.
			report.type = reportXML.getChildString("type", "");
			// Title and text may come from a language-specific child and default to empty.
			report.title = localizedStringFromXMLKeyDefault(reportXML, "title", "");
			report.text = localizedStringFromXMLKeyDefault(reportXML, "text", "");
			reports.allReports.add(report);
		}
		Collections.sort(reports.allReports, new Comparator<Report>()
		{
			public int compare(Report lhs, Report rhs)
			{
				// Ascending order, the reverse of photos and plays: reports at 300 and 100 come
				// out 100, then 300. Ties keep file order.
				return (lhs.timestamp < rhs.timestamp) ? -1 : ((lhs.timestamp > rhs.timestamp) ? 1 : 0);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, ReportsLoaded, reports));
	}
}
