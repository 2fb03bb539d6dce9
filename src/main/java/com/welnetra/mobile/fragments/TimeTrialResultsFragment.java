/*
 * Shows a single list of time trial results for a stage, chosen by the type string and split index
 * that setData takes from a Data object. setStage moves the stage's loaded and unloaded listeners
 * and the tour's live-data and standings listeners from the old stage to the new one. Those
 * events, and the favourites events registered in onCreate, all call update. update fetches the
 * matching results and sets the list adapter, the detail class and the empty text. The adapter and
 * empty text come from TimeTrialResultsListView helpers through two protected hooks that
 * subclasses can override.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

public class TimeTrialResultsFragment extends BaseListFragment
{
	/**
	 * Navigation argument built by the list menu and by section headers: stage, result type and
	 * split index.
	 */
	public static class Data {
		Stage stage;
		String type;
		int splitIndex;
		public Data(Stage newStage, String newType, int newSplitIndex) {
			stage = newStage;
			type = newType;
			splitIndex = newSplitIndex;
		}
	}

	/**
	 * Holds FINISH_TIMES until setData runs; a null type makes update return without building
	 * anything.
	 */
	protected String type = TimeTrialResults.FINISH_TIMES;
	protected int splitIndex;
	/**
	 * The tour that received the standings listener, kept so that exactly that tour is
	 * unregistered later.
	 */
	private Tour tourWeWereListeningTo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "TimeTrialResultsTableViewController";

		setEmptyText(R.string.timetrial_times_empty_text);

		// The favourites listeners are added only if a tour exists when the fragment is created.
		if (Tracker.getInstance().tour != null)
		{
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
		}

		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");

		update();
	}

	@Override
	public void setData(Object newData)
	{
		super.setData(newData);
		Data data = (Data) newData;
		// Null data clears the type and the stage, leaving the list as it was.
		this.type = data != null ? data.type : null;
		this.splitIndex = data != null ? data.splitIndex : 0;
		setStage(data != null ? data.stage : null);
		update();
	}

	private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();

	private class UserCanSeeLiveDataChangedHanlder implements IEventListener
	{
		public void handleEvent(Event event)
		{
		    update();
		}
	}

	private ResultsLoadedHandler			resultsLoadedHandler				= new ResultsLoadedHandler();
	private ResultsUnloadedHandler			resultsUnloadedHandler				= new ResultsUnloadedHandler();
	private StandingsLoadedHandler			standingsLoadedHandler				= new StandingsLoadedHandler();

	public void setStage(Stage stage)
	{
		// All listeners are removed while this.stage still points to the old stage, before
		// super.setStage replaces it.
		if (this.stage != null)
		{
			this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
			this.stage.removeEventListener("Stage_TimeTrialResultsUnloaded", resultsUnloadedHandler);
			EventDispatcher oldTour = this.stage.tour;
			if (oldTour != null)
				oldTour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			if (tourWeWereListeningTo != null)
			{
				tourWeWereListeningTo.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
				tourWeWereListeningTo = null;
			}

		}

		super.setStage(stage);

		if (this.stage != null)
		{
			this.stage.addEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
			this.stage.addEventListener("Stage_TimeTrialResultsUnloaded", resultsUnloadedHandler);
			EventDispatcher newTour = this.stage.tour;
			if (newTour != null)
			    newTour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			tourWeWereListeningTo = this.stage.tour;
			if (tourWeWereListeningTo != null)
				tourWeWereListeningTo.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			update();
		}
	}

	protected void update()
	{
		if (getActivity() == null)
			return;

		if (!created)
		{
			return;
		}

		if (stage == null || type == null)
			return;

		TimeTrialResults timeTrialResults = stage.getTimeTrialResults();
		// Picks the rows for the type and, for split times, the split at splitIndex.
		ArrayList<TimeTrialResult> resultsForTypeAndIndex = timeTrialResults.getDataForTypeAndIndex(type, splitIndex);

		setListAdapter(getListAdapterForType(type, resultsForTypeAndIndex));

		Class detailClass = null;
		// The first row decides what a tap opens: a rider row opens RiderFragment, a team row
		// opens RidersFragment. An empty list, or a row with neither, leaves the detail class
		// null.
		if (resultsForTypeAndIndex.size() != 0)
		{
			if (resultsForTypeAndIndex.get(0).rider != null)
				detailClass = RiderFragment.class;
			else if (resultsForTypeAndIndex.get(0).team != null)
			{
				detailClass = RidersFragment.class;
			}
		}

		this.detailClass = detailClass;

		setEmptyText(getEmptyTextForType(stage, type, timeTrialResults));
	}

	protected int getEmptyTextForType(Stage stage, String type, TimeTrialResults timeTrialResults) {
	    return TimeTrialResultsListView.sGetEmptyTextForType(stage, type, timeTrialResults);
	}

	protected ListAdapter getListAdapterForType(String type, ArrayList<TimeTrialResult> resultsForTypeAndIndex) {
	    return TimeTrialResultsListView.sGetListAdapterForType(getActivity(), type, resultsForTypeAndIndex);
	}

	private class ResultsLoadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
			update();
		}
	}

	private class ResultsUnloadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
		}
	}

	private class StandingsLoadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
		    update();
		}
	}
}
