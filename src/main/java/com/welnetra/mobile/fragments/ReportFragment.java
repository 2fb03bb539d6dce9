/*
 * Shows a report as a single text block. setData stores the report, puts its title in the screen
 * title when non-empty, and calls update, which joins title and text and links names through
 * addRiderLinksToText.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.welnetra.mobile.model.Report;
import com.welnetra.mobile.model.Sponsor;

/**
 * One report or interview: its title, then its text with rider and team names linked.
 */
public class ReportFragment extends TextViewFragment {

	private Report report;

	public ReportFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReportViewController";
		pageName = Sponsor.Reports;
	}

	/**
	 * The data must be a Report or null.
	 */
	@Override
	public void setData(Object data) {
		report = (Report) data;
		if (report != null && report.title != null && report.title.length() > 0) {
			setTitle(report.title);
		}
		update();
	}

	@Override
	protected void update() {
		if (report == null) {
			return;
		}

		String title = (report.title != null) ? report.title : "";
		String body = (report.text != null) ? report.text : "";
		// A blank line separates title and text only when both are non-empty: "A" and "B" give
		// "A\n\nB", but "" and "B" give just "B".
		String text = (title.length() > 0 && body.length() > 0) ? title + "\n\n" + body : title + body;

		// Falls back to plain text when the text is empty or no links were added.
		CharSequence linkedText = (text.length() > 0) ? addRiderLinksToText(text) : null;
		if (linkedText != null) {
			setText(linkedText, TextView.BufferType.SPANNABLE);
		} else {
			setText(text);
		}
	}
}
