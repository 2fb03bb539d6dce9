package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The first Live tab: the race situation header of today's stage (or the first stage) above the
 * groups on the road, with their gaps, distance to go and speed. When the stage has a message
 * instead (before the start, rest day, finished), the header shows it in place of the list.
 * Selecting a group lists its riders with their jerseys.
 */
public class RaceSituationFragment extends BaseRaceSituationFragment {

	private SomethingChangedHandler somethingChangedHandler = new SomethingChangedHandler();

	public RaceSituationFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RaceSituation";
		pageViewNameOverride = "Situation";
		pageName = Sponsor.Situation;
		setDefaultTitle(R.string.main_page_title_live);
		detailClass = RidersWithJerseysFragment.class;
		IStageClientUtils.useTodaysStageOrFirst(this, true);
		update();
	}

	@Override
	public void onDestroy() {
		// Mirrors the true call in onCreate with false, so the two calls stay paired.
		IStageClientUtils.useTodaysStageOrFirst(this, false);
		super.onDestroy();
	}

	@Override
	protected void metricChanged() {
		// Gaps and distances in the rows carry units, as does the header.
		update();
	}

	@Override
	public void setStage(Stage value) {
		// The old stage and its tour stop refreshing the groups before the stage is replaced.
		if (stage != null) {
			stage.removeEventListener("Stage_GpsLoaded", somethingChangedHandler);
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_StandingsLoaded", somethingChangedHandler);
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", somethingChangedHandler);
			}
		}
		super.setStage(value);
		if (stage != null) {
			stage.addEventListener("Stage_GpsLoaded", somethingChangedHandler);
			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_StandingsLoaded", somethingChangedHandler);
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", somethingChangedHandler);
			}
		}
		update();
	}

	/**
	 * Refreshes the header, then the groups. Only road races have groups; without GPS access the
	 * list is empty and says which subscription is needed.
	 */
	@Override
	protected void update() {
		super.update();

		if (getActivity() == null || !created) {
			return;
		}

		if (stage == null || !stage.isRoadRace() || !stage.tour.userCanSeeGps) {
			setListAdapter(new RiderGroupArrayAdapter(getActivity(), new ArrayList<RiderGroup>()));
		} else {
			// A copy, so later changes to the stage's groups show only on the next update.
			setListAdapter(new RiderGroupArrayAdapter(getActivity(), (List<RiderGroup>) stage.riderGroups.clone()));
		}

		if (stage != null && !stage.tour.userCanSeeGps) {
			if (stage.tour.isBonusRace()) {
				setEmptyText(R.string.subscription_coming_soon_message_bonus);
			} else {
				setEmptyText(R.string.subscription_coming_soon_message);
			}
		} else {
			setEmptyText("");
		}
	}

	private class SomethingChangedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
}
