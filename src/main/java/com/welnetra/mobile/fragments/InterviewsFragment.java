/*
 * Lists a stage's interview reports, each row titled by its report and shown with the
 * stage-interviews icon. setStage moves the reports-loaded, reports-unloaded and live-data-access
 * listeners to the new stage, and the loaded and access events rerun update. update fills the list
 * only when the tour grants interview access; otherwise it shows an empty list with a subscription
 * message.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Report;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class InterviewsFragment extends BaseListFragment {

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		baseName = "ReportsViewController";
		detailClass = ReportFragment.class;
		pageName = Sponsor.Reports;
		setEmptyText(R.string.interviews_empty_text);
		update();
	}
	
	@Override	
	public void setData(Object value)
	{
		super.setData(value);
		// value must be a Stage, or the cast throws.
		setStage((Stage)value);
	}
	
	@Override
	public void setStage(Stage value) {
		// The old listeners are removed before super.setStage swaps the field. update runs here
		// only when the new stage is non-null.
		if (stage != null) {
			stage.removeEventListener("Stage_ReportsLoaded", loadedHandler);
			stage.removeEventListener("Stage_ReportsUnloaded", unloadedHandler);
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}
		super.setStage(value);
		if (stage != null) {
			stage.addEventListener("Stage_ReportsLoaded", loadedHandler);
			stage.addEventListener("Stage_ReportsUnloaded", unloadedHandler);
			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
			update();
		}
	}
	
	@Override
	protected void update()
	{			
		if (getActivity() == null)
			return;		
		// Nothing changes until both a stage and created are set; onCreate and setStage each call
		// update, so either order ends with a filled list.
		if (stage != null && created) {
			if (stage.tour.userCanSeeInterviews) {
				setListAdapter(new ReportArrayAdapter(getActivity(), stage.getInterviews()));
				setEmptyText(R.string.interviews_empty_text);
			}
			else {
				// Without interview access the list is emptied and a subscription message is
				// shown, with the bonus-race variant when isBonusRace is true.
				// interviews_empty_text comes back once access is granted.
				setListAdapter(new ReportArrayAdapter(getActivity(), new ArrayList<Report>()));
				if (stage.tour.isBonusRace())
					setEmptyText(R.string.subscription_coming_soon_message_bonus);
				else
					setEmptyText(R.string.subscription_coming_soon_message);
			}			
		}
	}
	
	private class ReportArrayAdapter extends BaseArrayAdapter<Report> {
		public ReportArrayAdapter(Context context, List<Report> objects) {
			super(context, objects);
		}

		@Override
		public String getTitle(Report object) {
			return object.title;
		}
		
		@Override
		public int getImageResourceId(Report object) {
			 // Every report row uses this same icon.
			 return R.drawable.stage_interviews;
		}
	}
	
	private UserCanSeeLiveDataChanged userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChanged();
	private class UserCanSeeLiveDataChanged implements IEventListener
	{
		@Override
		public void handleEvent(Event event) {
			update();
		}		
	}
	
	private UnloadedHandler unloadedHandler = new UnloadedHandler();
	private class UnloadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {

		}
	}
	
	private LoadedHandler loadedHandler = new LoadedHandler();
	private class LoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
				update();
		}		
	}
}
