package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * A written report on a stage: its summary (type Summary) or an interview (any other type).
 */
public class Report implements Timestamped
{
	public static String Summary = "summary";

	public long report_id;
	public long timestamp;
	public String type;
	public String title;
	public String text;

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * A stage's reports, oldest first. allReports is everything loaded; reports is what the
	 * replay time lets through (Stage keeps it up to date).
	 */
	public static class Reports
	{
		public long version;
		public ArrayList<Report> reports = new ArrayList<Report>();
		public ArrayList<Report> allReports = new ArrayList<Report>();

		public void clear()
		{
			version = 0;
			reports.clear();
			allReports.clear();
		}

		public void useData(Reports other)
		{
			version = other.version;
			allReports.clear();
			allReports.addAll(other.allReports);
		}
	}
}
