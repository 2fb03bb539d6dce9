/*
 * Variant of the results list used for split and finish times when timeTrialLastRidersCount is
 * positive. It puts the most recent finishers or split passers in a short section above the full
 * standings. Start list, on-course and recent-finish types fall back to the parent's plain update.
 * For other types it builds items itself: an optional tappable header, up to lastRiders recent
 * rows and a standings header, then every result row. Each row's text and image come from the
 * adapter that TimeTrialResultsListView would use for that type.
 */
package com.welnetra.mobile.fragments;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

public class TimeTrialResultsWithLeadersFragment extends TimeTrialResultsFragment
{
	@Override
	protected void update()
	{
	    if (getActivity() == null)
	        return;

	    // These are the same guards the parent's update applies, checked before choosing a path.
	    if (!created || stage==null || type == null)
			return;

		if (type.equals(TimeTrialResults.START_LIST)) {
			super.update();
			return;
		}
		else if (type.equals(TimeTrialResults.ON_COURSE)) {
		    super.update();
		    return;
		}
		else if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
		    super.update();
		    return;
		}


		ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

		TimeTrialResults timeTrialResults = stage.getTimeTrialResults();

		ArrayList<TimeTrialResult> resultsForTypeAndIndex = timeTrialResults.getDataForTypeAndIndex(type, splitIndex);

		// Team mode is taken from the first result; an empty list uses the riders section title.
		boolean isTeam = (resultsForTypeAndIndex.size() > 0) && (resultsForTypeAndIndex.get(0).team != null);

		// Finish times pair with recent finish times and split times with recent split times. Any
		// other type leaves this null and skips the recent section.
		String recentType = null;
		if (type.equals(TimeTrialResults.FINISH_TIMES))
		{
		    recentType = TimeTrialResults.RECENT_FINISH_TIMES;
		}
		else if (type.equals(TimeTrialResults.SPLIT_TIMES))
		{
			recentType = TimeTrialResults.RECENT_SPLIT_TIMES;
		}

		int lastRiders = Tracker.getInstance().getParamIntForKey("timeTrialLastRidersCount", 3);

		// With the default of 3 and 5 recent results only the first 3 are shown; with 2 recent
		// results both are shown.
		if (recentType!=null && lastRiders>0)
		{
			ArrayList<TimeTrialResult> recentResultsForTypeAndIndex = timeTrialResults.getDataForTypeAndIndex(recentType, splitIndex);
			// Both section headers are added only when recent results exist; otherwise the list
			// holds only standings rows.
			if (recentResultsForTypeAndIndex.size()>0)
			{
				// The header carries its own Data, so tapping it opens the full recent list in the
				// plain results fragment.
				items.add(BaseArrayAdapterItem.segmentHeader(
							getResourceString(isTeam ? R.string.timetrial_last_teams_section_title : R.string.timetrial_last_riders_section_title),
							null,
							TimeTrialResultsFragment.class,
							new Data(stage, recentType, splitIndex),
							stage,
							"Stage_TimeTrialResultsLoaded")
				);

				TimeTrialResultsListView.BaseListAdapter adapter = TimeTrialResultsListView.sGetListAdapterForType(getActivity(), recentType, recentResultsForTypeAndIndex);
				for (int i=0; i<lastRiders && i<recentResultsForTypeAndIndex.size(); ++i)
				{
					items.add(getItemForResult(recentResultsForTypeAndIndex.get(i), adapter));
				}

				items.add(BaseArrayAdapterItem.segmentHeader(getResourceString(R.string.timetrial_standings_section_title), null));
			}
		}

		// A separate adapter is built for the main type because row formatting depends on the
		// result type.
		TimeTrialResultsListView.BaseListAdapter adapter = TimeTrialResultsListView.sGetListAdapterForType(getActivity(), type, resultsForTypeAndIndex);
		for (TimeTrialResult result : resultsForTypeAndIndex)
		{
		    items.add(getItemForResult(result, adapter));
		}

		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));

		setEmptyText(getEmptyTextForType(stage, type, timeTrialResults));
	}

	/**
	 * Copies title, subtitle, value, index and image from the adapter into one item. A team result
	 * opens the riders list and any other result opens the rider page.
	 */
	BaseArrayAdapterItem getItemForResult(TimeTrialResult result, TimeTrialResultsListView.BaseListAdapter adapter)
	{
		 return new BaseArrayAdapterItem(
	            adapter.getTitle(result),
	            adapter.getSubtitle(result),
	            adapter.getValue(result),
	            adapter.getIndex(result),
	            adapter.getImage(result),
	            adapter.getImageResourceId(result),
	            result.team != null ? RidersFragment.class : RiderFragment.class,
	            result,
	            null,
	            null,
	            null,
	            new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
			        // Matches on the rider if present, otherwise on the team. A result with
			        // neither always stays in search results.
			        public boolean includeItemInSearch(BaseArrayAdapterItem currentItem, String searchTerm) {
			            Rider rider = ((TimeTrialResult)currentItem.detailData).rider;
			            if (rider!=null)
			            {
			                return rider.includeInSearch(searchTerm);
			            }
			            Team team = ((TimeTrialResult)currentItem.detailData).team;
			            if (team != null)
			            {
			                return team.includeInSearch(searchTerm);
			            }
			            return true;
			        }
	            },
	            null
	        );
	}
}
