/*
 * Shows a stage's written summary as text, with rider links added where addRiderLinksToText
 * returns a result, or else an explanatory empty message. setStage moves two listeners from the
 * old stage and its tour to the new ones. That way both loaded reports and a change in whether the
 * user may see live data rerun update.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

public class StageRecapFragment extends TextViewFragment {

	/**
	 * Kept as fields so the same listener instances that were added can be removed when the stage
	 * changes.
	 */
	private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();
	private ReportsLoadedHandler reportsLoadedHandler = new ReportsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "StageSummaryViewController";
		pageName = Sponsor.Recap ;
	}

	@Override
	public void setData(Object data) {	
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage value) {	
	
		// The listeners are detached before super.setStage replaces the stage field, since after
		// that the old stage is no longer reachable.
		if (stage != null) {

			stage.removeEventListener("Stage_ReportsLoaded", reportsLoadedHandler);
			EventDispatcher tour = stage.tour;
			if (tour != null) {
				tour.removeEventListener(	"Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}

		super.setStage(value);

		if (stage != null) {
			stage.addEventListener("Stage_ReportsLoaded", reportsLoadedHandler);
			EventDispatcher tour = stage.tour;
			if (tour != null) {
				tour.addEventListener("Tour_UserCanSeeLiveDataChanged",
						userCanSeeLiveDataChangedHanlder);
			}
			stage.getSummary();
			update();
		}
	}

	@Override
	protected void update() {

		if (stage == null) {
			return;
		}

		// Access is checked first. Without it, the text is cleared and the empty message is the
		// subscription notice, with a separate one for bonus races. With access but a null or
		// empty summary, the recap empty text is shown.
		if (stage.tour.userCanSeeSummary) {
			if (stage.getSummary() != null && stage.getSummary().length() > 0) {

				String summaryText = stage.getSummary();

				CharSequence text = this.addRiderLinksToText(summaryText);

				// A null result from addRiderLinksToText falls back to the plain summary;
				// otherwise the text is set as spannable so the spans it adds are kept.
				if (text != null) {
					setText(text, TextView.BufferType.SPANNABLE);
				} else {
					setText(summaryText);
				}

			} else {
				setText("");
				setEmptyText(R.string.recap_empty_text);
			}
		} else {
			setText("");
			if (stage.tour.isBonusRace()) {
				setEmptyText(R.string.subscription_coming_soon_message_bonus);
			} else {
				setEmptyText(R.string.subscription_coming_soon_message);
			}
		}
	}

	private class ReportsLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	private class UserCanSeeLiveDataChangedHanlder implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
