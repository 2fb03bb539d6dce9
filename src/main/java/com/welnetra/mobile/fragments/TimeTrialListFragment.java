/*
 * Builds the menu of time trial result lists for one stage: a start list row, one row per split
 * distance and a finish row. Each row opens a results fragment with a Data object holding the
 * stage, a result type and a split index. update() rebuilds the list only when the row count
 * differs from previousCount. setStage and metricChanged reset that count to 0 so the next update
 * always rebuilds. setStage also moves the results-loaded listener from the old stage to the new
 * one, and that event calls update again.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

/**
 * Shows a start list row, one row per split and a finish row for the stage. The list is rebuilt
 * when the row count, the stage or the distance units change.
 */
public class TimeTrialListFragment extends BaseRaceSituationFragment
{
	private ResultsLoadedHandler			resultsLoadedHandler				= new ResultsLoadedHandler();

	/**
	 * Row count of the last list built. The real count is always at least 2, so 0 means the list
	 * must be rebuilt.
	 */
	private int								previousCount						= 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "Times";

		setDefaultTitle(R.string.main_page_title_live);

		update();
	}

	@Override
	protected void metricChanged()
	{
		// Split labels are formatted in the current distance units, so clearing the count forces
		// update past its unchanged-count check.
		previousCount = 0;
		update();
	}

	@Override
	public void setData(Object newData)
	{
		super.setData(newData);
		Stage data = (Stage) newData;
		setStage(data);
	}

	public void setStage(Stage stage)
	{
		// The listener is taken off the old stage before super.setStage replaces this.stage;
		// otherwise the old stage would keep calling update.
		EventDispatcher oldStage = this.stage;
		if (oldStage != null)
		{
			oldStage.removeEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
		}

		super.setStage(stage);
		// A new stage may have the same number of splits as the old one, so the count is cleared
		// to force a rebuild.
		previousCount = 0;

		EventDispatcher newStage = this.stage;
		if (newStage != null)
		{
			newStage.addEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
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

		if (stage == null)
			return;

		TimeTrialResults results = stage.getTimeTrialResults();

		// start list and finish
		int count = 1;
		count += 1;
		count += results.splits.size();

		// Only the count is compared, so results that change without adding or removing a split do
		// not rebuild the list.
		if (count == previousCount)
		{
			return; // nothing has changed
		}

		previousCount = count;

		// Any positive value sends split and finish rows to the leaders variant; the start list
		// row always uses the plain fragment.
		boolean showLastRiders = Tracker.getInstance().getParamIntForKey("timeTrialLastRidersCount", 3) > 0;

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

		items.add(new BaseArrayAdapterItem(
		                getResourceString(R.string.title_timetrial_startlist),
		                R.drawable.stage_riders,
		                TimeTrialResultsFragment.class,
		                new TimeTrialResultsFragment.Data(stage, TimeTrialResults.START_LIST, 0)));

		for (int i = 0; i < results.splits.size(); i++)
		{
			// The formatted distance replaces the $DISTANCE$ placeholder in the row title.
			String distance = StringUtils.formatDistance(results.splits.get(i).distance, true, false);

			// The loop index is passed as the split index, so row i opens the results of the i-th
			// split.
			items.add(new BaseArrayAdapterItem(
			                getResourceString(R.string.title_timetrial_split_distance).replace("$DISTANCE$", distance),
			                R.drawable.stage_splits,
			                showLastRiders ? TimeTrialResultsWithLeadersFragment.class : TimeTrialResultsFragment.class,
			                new TimeTrialResultsFragment.Data(stage, TimeTrialResults.SPLIT_TIMES, i)));
		}

		items.add(new BaseArrayAdapterItem(
		                getResourceString(R.string.title_timetrial_finish),
		                R.drawable.stage_results,
		                showLastRiders ? TimeTrialResultsWithLeadersFragment.class : TimeTrialResultsFragment.class,
		                new TimeTrialResultsFragment.Data(stage, TimeTrialResults.FINISH_TIMES, 0)));

		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));
	}

	private class ResultsLoadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
			update();
		}
	}
}
