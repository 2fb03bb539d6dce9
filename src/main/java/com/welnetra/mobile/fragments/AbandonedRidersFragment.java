/*
 * Builds a list of the tour's riders from tour.dnf, grouped under a header for the stage whose
 * index matches each rider's dnfStageIndex. setTour moves two event listeners from the old tour to
 * the new one, and each of those events simply re-runs update, so the list is rebuilt whenever
 * standings load or live-data visibility changes. update also chooses the empty-list text from the
 * tour's userCanSeeInterviews flag and whether it is a bonus race.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class AbandonedRidersFragment extends BaseListFragment {
	
	/**
	 * Kept as fields so the very same listener instance can later be passed to removeEventListener
	 * when the tour changes.
	 */
	private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();
	
	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseName = "DNF";
		this.setEmptyText(R.string.riders_empty_text);
		this.setSearchBarEnabled(true);
		this.setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
		this.setSearchHintText(this.getResourceString(R.string.search_hint_riders));
		this.useTour(true);
	}
	
	@Override
	public void setTour(Tour tour) {
		// Detach from the previous tour first, so its events no longer trigger rebuilds of this
		// fragment after the switch.
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_StandingsLoaded", this.standingsLoadedHandler);
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHanlder);
		}
		super.setTour(tour);
		if (this.tour != null) {
			this.tour.addEventListener("Tour_StandingsLoaded", this.standingsLoadedHandler);
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHanlder);
		}
		// Rebuild at once so the list reflects the new tour without waiting for an event.
		this.update();
	}

	@Override
	protected void update() {
		// Without an attached activity there is no context for the adapter, so nothing is done,
		// not even the empty-text choice.
		if (this.getActivity() == null) return;
				
		if (this.created) {
			if (this.tour != null) {
				ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
				// Stages form the outer loop, so sections appear in stage order; a rider whose
				// dnfStageIndex matches no stage's index is not listed at all.
				for (Stage stage : this.tour.stages) {
					boolean addedHeader = false;
					for (final Rider rider : this.tour.dnf) {
						if (rider.dnfStageIndex == stage.index) {
							// The header is added lazily, so stages with no matching rider get no
							// section; with stages 0, 1 and 2 and one rider at index 1, the list
							// is one header followed by that rider.
							if (!addedHeader) {
								items.add(BaseArrayAdapterItem.segmentHeader(StringHelper.localizedStageName(stage), null));
								addedHeader = true;
							}
							String dnfReason = StringHelper.dnfReasonForRider(rider, true);
							// The subtitle joins the team name and the reason text, and searching
							// defers to the rider's own includeInSearch test.
							items.add(new BaseArrayAdapterItem(rider.fullName, StringUtils.appendWithDot(rider.team.name, dnfReason), null, null, RiderArrayAdapter.getImageForRider(rider),
									RiderFragment.class, rider, rider.fullName, new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
										@Override
										public boolean includeItemInSearch(BaseArrayAdapterItem item, String searchText) {
											return rider.includeInSearch(searchText);
										}}
							));
						}
					}
				}				
				this.setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(this.getActivity(), items));
			}
		}
		// This runs even when the list was not rebuilt; with no tour the default rider text is
		// used.
		if (this.tour != null && !this.tour.userCanSeeInterviews) {
			if (this.tour.isBonusRace()) {
				this.setEmptyText(R.string.subscription_coming_soon_message_bonus);
			} else {
				this.setEmptyText(R.string.subscription_coming_soon_message);
			}
		} else {
			this.setEmptyText(R.string.riders_empty_text);
		}
	}  
	
	/**
	 * Both handlers only call update on the enclosing fragment.
	 */
	private class UserCanSeeLiveDataChangedHanlder implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			AbandonedRidersFragment.this.update();
		}
	}
	
	class StandingsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(com.welnetra.mobile.util.event.Event e) {
			AbandonedRidersFragment.this.update();
		}
	}
}
