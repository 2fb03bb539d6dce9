package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;

/**
 * The description of a stage: a line of figures (length, climbing, climbs, sprints, bonus
 * seconds) followed by the stage's own text.
 */
public class StageDescriptionFragment extends TextViewFragment {

	public StageDescriptionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "StageDescriptionViewController";
	}

	@Override
	protected void metricChanged() {
		// The figures carry distance and elevation units.
		update();
	}

	/**
	 * The data must be a Stage or null.
	 */
	@Override
	public void setData(Object data) {
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage stage) {
		// The figures come from the course, so they are shown again once it has loaded.
		if (this.stage != null) {
			removeUpdateEvent(this.stage.course, "Course_RouteLoaded");
		}
		super.setStage(stage);
		if (this.stage != null) {
			addUpdateEvent(this.stage.course, "Course_RouteLoaded");
		}
		update();
	}

	@Override
	protected void update() {
		if (stage == null) {
			setText("");
			return;
		}

		String text = StringHelper.getStageDetails(stage);
		String description = (stage.longDescription != null && stage.longDescription.length() > 0) ? stage.longDescription : stage.shortDescription;
		if (description != null && description.length() > 0) {
			text = (text.length() > 0) ? text + "\n\n" + description : description;
		}

		// Rider and team names in the text become links when the tour knows them.
		CharSequence linkedText = (text.length() > 0) ? addRiderLinksToText(text) : null;
		if (linkedText != null) {
			setText(linkedText, TextView.BufferType.SPANNABLE);
		} else {
			setText(text);
		}
	}
}
