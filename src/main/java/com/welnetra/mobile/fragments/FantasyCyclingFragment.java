/*
 * Builds the fantasy cycling menu for a tour as a list of entries, and holds the nested fragments
 * those entries can open. Each entry picks its destination in a fixed order: a "not enabled for
 * this race" message first, then a subscription screen when the user cannot see fantasy content,
 * then either the real screen or a "points hidden" message. The main fragment moves its event
 * subscriptions whenever the tour changes, and update() rebuilds the whole adapter from the tour's
 * current state. Most nested fragments either show a fixed message or choose which standings list
 * to display; one sorts favorite teams by points and numbers them.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FantasyCyclingFragment extends BaseListFragment {
	/**
	 * Snapshot of tour.fantasyCyclingEnabled taken in setTour. paramsChanged compares against it
	 * so that tracker parameter changes rebuild the list only when this flag actually flips.
	 */
	private Boolean fantasyCyclingEnabledForTourWhenLoaded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "FantasyCyclingFragment";
		pageName = Sponsor.Fantasy;
		setTitle(R.string.main_page_title_fantasy);
		useTour(true);
	}
	
	@Override
	public void setTour(Tour newTour) {
		// Detaches from the previous tour before super.setTour replaces it, so the old tour's
		// events stop refreshing this list. The removals mirror the additions below, including the
		// final stage and the tracker.
		if (tour != null) {
			if (tour.getFinalStage() != null) {
				removeUpdateEvent(tour.getFinalStage(), "Stage_ResultsLoaded");
			}
			removeUpdateEvent(tour, "Tour_FantasyRegistrationChanged");
			removeUpdateEvent(tour, "Tour_FantasyTeamRegisteredChanged");
			removeUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");
			removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
			removeUpdateEvent(tour, "Tour_StandingsLoaded");
			removeUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");

			// Registered directly instead of through addUpdateEvent, because the handler filters
			// before calling update().
			Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChanged);
		}
		
		super.setTour(newTour);

		if (tour != null) {
			addUpdateEvent(tour, "Tour_StandingsLoaded");
			addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
			addUpdateEvent(tour, "Tour_FantasyRegistrationChanged");
			addUpdateEvent(tour, "Tour_FantasyTeamRegisteredChanged");
			addUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");
			addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
			
			if (tour.getFinalStage() != null) {
				addUpdateEvent(tour.getFinalStage(), "Stage_ResultsLoaded");
			}
			
			// The returned standings are discarded; the call is made only for its effect on the
			// tour, and here only when a team is registered.
			if (tour.fantasyInfo.getTeamIsRegistered()) {
				tour.getFantasyStandings();
			}
			
			// Set before the listener is added, so the handler never compares against a null
			// Boolean.
			fantasyCyclingEnabledForTourWhenLoaded = tour.fantasyCyclingEnabled;
			Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChanged);
			
			update();
		}
	}
	
	private IEventListener paramsChanged = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			// Example: the snapshot is true and a params change turns fantasy off for the tour;
			// the values differ, so the snapshot becomes false and the list is rebuilt. A second
			// params event with no flag change does nothing.
			if (tour != null && tour.fantasyCyclingEnabled != fantasyCyclingEnabledForTourWhenLoaded) {
				fantasyCyclingEnabledForTourWhenLoaded = tour.fantasyCyclingEnabled;
				update();
			}
		}
	};

	@Override
	protected void update() {
		// Both the activity and the created view are required. update() can arrive from events
		// before the view exists or after the fragment is detached.
		if (getActivity() == null) {
			return;
		}
		if (!created) {
			return;
		}
		if (tour == null) {
			return;
		}
		
		boolean seePerformances = tour.fantasyInfo.userCanSeeFantasyPoints();
		// Example: fantasy is enabled, but userCanSeeFantasy is false, and megaSubscriptionEnabled
		// and fantasyRequiresMega are both true; every gated entry then opens
		// MegaSubscriptionRequiredFragment instead of SubscriptionRequiredFragment.
		Class fragmentIfNotAccessible = (tour.megaSubscriptionEnabled && tour.fantasyRequiresMega) ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class;
		// Non-null only when fantasy is off for this race. In that case it overrides every
		// destination below, except the season, scoring and terms entries, which do not consult
		// it.
		Class fragmentIfNotEnabled = tour.fantasyCyclingEnabled ? null : FantasyNotEnabledForThisRaceFragment.class;
		
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_introduction_title), R.drawable.stage_description, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : FantasyIntroductionFragment.class, null));
		// A registered team opens the points-showing FantasyTeamFragment. An unregistered one
		// opens the plain rider list MyFantasyRidersFragment. Both receive tour.fantasyTeam as the
		// payload.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_my_fantasy_team_title), R.drawable.stage_riders, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? (tour.fantasyInfo.getTeamIsRegistered() ? FantasyTeamFragment.class : MyFantasyRidersFragment.class) : fragmentIfNotAccessible), tour.fantasyTeam));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_fantasy_league_title), R.drawable.riders_by_favorite, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? FavoriteTeamsFragment.class : fragmentIfNotAccessible), null));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_standings_title), R.drawable.stage_standings, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? OfficialStandingsFragment.class : fragmentIfNotAccessible), null));
		// This entry and the unofficial one below share TeamResultsByCountryFragment; only the
		// payload differs, official results here and unofficial results there.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_standings_by_country_title), R.drawable.riders_by_country, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? TeamResultsByCountryFragment.class : fragmentIfNotAccessible), tour.getFantasyStandings().results));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_unofficial_standings_title), R.drawable.stage_standings, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? UnofficialStandingsFragment.class : fragmentIfNotAccessible), null));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_unofficial_standings_by_country_title), R.drawable.riders_by_country, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? TeamResultsByCountryFragment.class : fragmentIfNotAccessible), tour.getFantasyStandings().unofficialResults));
		// Once access is granted, seePerformances chooses between the real list and a message
		// saying the points are hidden. The next two point-based entries follow the same pattern.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_popular_riders_title), R.drawable.riders_by_favorite, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? (seePerformances ? FantasyStandingsFragment.PopularRidersFragment.class : PopularRidersHiddenFragment.class) : fragmentIfNotAccessible), null));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_tour_teams_standings_title), R.drawable.stage_riders, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? (seePerformances ? FantasyStandingsFragment.TourTeamsByFantasyPointsFragment.class : TeamFantasyPointsHiddenFragment.class) : fragmentIfNotAccessible), null));
		
		// tours starting after this cutoff (or with a best team) offer per-stage rider points
		long timestamp = Tracker.getInstance().getParamLongForKey("stageResultsIncludesFantasyPointsStartTimeUTC", 1692541424000l);
		// Needs more than one stage as well as the cutoff or best-team condition. Example: a
		// one-day race that starts after the cutoff gets false and falls back to the single
		// total-points list. When true, the entry skips the access check here, because each item
		// of TotalAndStagesRiderPointsFragment performs it.
		boolean allowStageRiderPerformances = (tour.startTime > timestamp || tour.bestFantasyTeam != null) && tour.numStages > 1;
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_tour_riders_standings_title), R.drawable.riders_by_bib, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (allowStageRiderPerformances ? TotalAndStagesRiderPointsFragment.class : (tour.userCanSeeFantasy ? (seePerformances ? FantasyStandingsFragment.TourRidersByFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : fragmentIfNotAccessible)), null));
		// Uses the same cutoff or best-team test but ignores the stage count, so a one-day race
		// can still list a best team. Until bestFantasyTeam exists, the entry opens a coming-soon
		// message.
		if (tour.startTime > timestamp || tour.bestFantasyTeam != null) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_best_team), R.drawable.stage_riders, fragmentIfNotEnabled != null ? fragmentIfNotEnabled : (tour.userCanSeeFantasy ? (tour.bestFantasyTeam != null ? FantasyStandingsFragment.TeamFragmentShowFantasyPoints.class : FantasyResultsComingSoonFragment.class) : fragmentIfNotAccessible), tour.bestFantasyTeam));
		}
		
		ArrayList<Result> seasonStandings = tour.getFantasyStandings().seasonStandings;
		// Season entries appear only when season standings exist. They check access but not
		// fragmentIfNotEnabled.
		if (seasonStandings.size() > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_standings_title), R.drawable.stage_standings, tour.userCanSeeFantasy ? SeasonStandingsFragment.class : fragmentIfNotAccessible, null));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_standings_by_country_title), R.drawable.riders_by_country, tour.userCanSeeFantasy ? SeasonStandingsByCountryFragment.class : fragmentIfNotAccessible, tour.getFantasyStandings().seasonStandings));
		}
		// Always present and never gated. The URL is passed as the item's payload.
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_scoring_title), R.drawable.stage_results, WebViewFragment.class, "bundle://extras/scoring.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		
		String termsOfServiceUrl = Tracker.getInstance().getParamStringForKey("fantasy_terms_url", "");
		// The parameter defaults to an empty string, and in that case the terms entry is omitted.
		if (termsOfServiceUrl.length() > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_terms_title), R.drawable.stage_description, WebViewFragment.class, termsOfServiceUrl));
		}

		
		FragmentActivity activity = getActivity();
		setListAdapter(new BaseArrayAdapter(activity, items));
		
		// Called again after the adapter is set; its return value is unused here.
		tour.getFantasyStandings();
	}
	
	/**
	 * Shown in place of every enabled-gated entry when the tour has fantasy turned off.
	 */
	public static class FantasyNotEnabledForThisRaceFragment extends CenteredMessageFragment {
		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateContentView(inflater, container, savedInstanceState);
			setMessage(getString(R.string.fantasy_not_enabled_for_race_message));
			return result;
		}
	}
	
	public static class FantasyTeamFragment extends TeamFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "FantasyTeamFragment";
			showFantasyPoints = true;
		}
	}
	
	/**
	 * Lists the riders of the user's fantasy team with no value column. The "my team" entry opens
	 * it while no team is registered.
	 */
	public static class MyFantasyRidersFragment extends RidersFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "FantasyTeamFragment";
			setEmptyText(R.string.fantasy_team_coming_soon);
			useTour(true);
		}
		
		@Override
		public void setTour(Tour newTour) {
			super.setTour(newTour);
			// Falls back to an empty list when the tour is cleared, so the list never keeps riders
			// from a previous tour.
			setRiders(tour != null ? tour.fantasyTeam.riders : new ArrayList<Rider>());
		}
		

		@Override
		protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
			return new NoValueRiderArrayAdapter(getActivity(), riders);
		}
		
		protected class NoValueRiderArrayAdapter extends RiderArrayAdapter {
			public NoValueRiderArrayAdapter(Context context, List<Rider> riders) {
				super(context, riders);
			}
			
			@Override
			public String getValue(Rider rider) {
				// An empty value leaves each row without its usual value text.
				return "";
			}
		}

	}
	
	/**
	 * Standings limited to the tour's favorite fantasy teams, built locally from each team's
	 * fantasyPoints rather than from a loaded result list.
	 */
	public static class FavoriteTeamsFragment extends FantasyStandingsFragment {
		private IEventListener favoritesChangedListener = new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				// Changes to the favorites rerun the standings refresh, so getFantasyResultsToShow
				// rebuilds the list from the current favorites.
				standingsLoaded();
			}
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setEmptyText(R.string.favorite_fantasy_teams_coming_soon);
			baseName = "FantasyFavoritesStandingsFragment";
			resetDataOnUpdate = true;
		}

		@Override
		public void setTour(Tour newTour) {
			// Stops listening to the old tour and clears its results before switching, so no
			// favorites from the old tour stay on screen.
			if (tour != null) {
				tour.removeEventListener("Tour_FavoriteTeamsChanged", favoritesChangedListener);
				setResults(null);
			}
			
			super.setTour(newTour);
			
			if (tour != null) {
				tour.addEventListener("Tour_FavoriteTeamsChanged", favoritesChangedListener);
			}
		}
		
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			ArrayList<Result> results = new ArrayList<Result>();
			
			if (tour != null) {
				tour.getFantasyStandings(); // make sure these are loaded and ready
				
				// One points Result per favorite team. Positions are assigned only after sorting.
				for (Team team : tour.favoriteFantasyTeams) {
					Result result = new Result();
					result.team = team;
					result.value = team.fantasyPoints;
					result.type = Result.Type_Points;
					results.add(result);
				}
				
				Collections.sort(results, new Comparator<Result>() {
					@Override
					public int compare(Result lhs, Result rhs) {
						// Sorts in descending order of value. Collections.sort is stable, so tied
						// teams keep their order in favoriteFantasyTeams. Example: values 120, 90,
						// 120 sort to the first 120, then the second 120, then 90.
						return lhs.value == rhs.value ? 0 : (lhs.value < rhs.value ? 1 : -1);
					}
				});
				
				// Positions are 1-based sorted indexes, so tied teams still get distinct
				// positions: 120, 120, 90 receive 1, 2 and 3.
				for (int i = 0 ; i < results.size() ; i++) {
					Result result = results.get(i);
					result.position = i + 1;
				}
			}
			
			return results;
		}
		
	}
	
	public static class OfficialStandingsFragment extends FantasyStandingsFragment {
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			// An empty list, not null, when there is no tour. The other standings subclasses do
			// the same.
			return tour != null ? tour.getFantasyStandings().results : new ArrayList<Result>();
		}
	}
	
	public static class UnofficialStandingsFragment extends FantasyStandingsFragment {
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			return tour != null ? tour.getFantasyStandings().unofficialResults : new ArrayList<Result>();
		}
	}
	
	/**
	 * This fragment and the two similar message fragments below are the "hidden" destinations
	 * chosen when seePerformances is false.
	 */
	public static class PopularRidersHiddenFragment extends CenteredMessageFragment {
		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateContentView(inflater, container, savedInstanceState);
			setMessage(getString(R.string.popular_riders_hidden));
			return result;
		}
	}
	
	public static class TeamFantasyPointsHiddenFragment extends CenteredMessageFragment {
		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateContentView(inflater, container, savedInstanceState);
			setMessage(getString(R.string.team_fantasy_points_hidden));
			return result;
		}
	}
	
	/**
	 * A total-points entry followed by one entry per stage, in the order of tour.stages. Each
	 * entry checks access and point visibility the same way the parent menu does.
	 */
	public static class TotalAndStagesRiderPointsFragment extends BaseListFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "TotalAndStagesRiderPointsFragment";
			useTour(true);
		}

		@Override
		public void setTour(Tour newTour) {
			// Builds the list only once a tour is set. update() repeats the activity, created and
			// tour checks because it can also be called from elsewhere.
			super.setTour(newTour);
			if (tour != null) {
				update();
			}
		}
		
		@Override
		protected void update() {
			if (getActivity() == null) {
				return;
			}
			if (!created) {
				return;
			}
			if (tour == null) {
				return;
			}
			
			boolean seePerformances = tour.fantasyInfo.userCanSeeFantasyPoints();
			Class fragmentIfNotAccessible = (tour.megaSubscriptionEnabled && tour.fantasyRequiresMega) ? MegaSubscriptionRequiredFragment.class : SubscriptionRequiredFragment.class;
			
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_total_points), R.drawable.riders_by_bib, tour.userCanSeeFantasy ? (seePerformances ? FantasyStandingsFragment.TourRidersByFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : fragmentIfNotAccessible, null));
			
			for (Stage stage : tour.stages) {
				// Each stage row carries its title, stage index, the Stage itself as payload, and
				// the localized stage name.
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(StandingsFragment.getStageTitle(stage), null, null, StandingsFragment.getStageIndex(stage), null, tour.userCanSeeFantasy ? (seePerformances ? FantasyStandingsFragment.StageFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : fragmentIfNotAccessible, stage, StringHelper.localizedStageName(stage));
				items.add(item);
			}

			FragmentActivity activity = getActivity();
			setListAdapter(new BaseArrayAdapter(activity, items));
		}
	}

	public static class RiderFantasyPointsHiddenFragment extends CenteredMessageFragment {
		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateContentView(inflater, container, savedInstanceState);
			setMessage(getString(R.string.rider_fantasy_points_hidden));
			return result;
		}
	}

	public static class FantasyResultsComingSoonFragment extends CenteredMessageFragment {
		@Override
		public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View result = super.onCreateContentView(inflater, container, savedInstanceState);
			setMessage(getString(R.string.fantasy_standings_coming_soon));
			return result;
		}
	}
	
	public static class SeasonStandingsFragment extends FantasyStandingsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate, so the flag is already in place while the base class's
			// onCreate runs. SeasonStandingsByCountryFragment below keeps the same order.
			preventDetailClass = true;
			super.onCreate(savedInstanceState);
		}
		
		@Override
		protected ArrayList<Result> getFantasyResultsToShow() {
			return tour != null ? tour.getFantasyStandings().seasonStandings : new ArrayList<Result>();
		}
	}
	
	public static class SeasonStandingsByCountryFragment extends TeamResultsByCountryFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			preventDetailClass = true;
			super.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * A rider list whose adapter shows each rider's fantasy points.
	 */
	public static class RidersFragmentShowingPoints extends RidersFragment {
		@Override
		protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
			RiderArrayAdapter adapter = new RiderArrayAdapter(getActivity(), riders);
			adapter.showFantasyPoints = true;
			return adapter;
		}
	}
	
	/**
	 * Groups the tour's riders by specialty under section headers, with search on each rider row.
	 */
	public static class RidersByTypeFragment extends BaseListFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			baseName = "RidersByTypeFragment";
			setSearchBarEnabled(true);
			setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
			setSearchHintText(getResourceString(R.string.search_hint_riders));
			setEmptyText(R.string.riders_by_specialty_empty_text);
			useTour(true);
		}
		
		@Override
		public void setTour(Tour newTour) {
			super.setTour(newTour);
			// Builds the list only when rosters carry types. Otherwise the adapter is left as it
			// is.
			if (tour != null && tour.rostersHaveTypes()) {
				ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
				
				// Groups appear in this fixed order. The empty type collects riders whose type is
				// exactly empty; riders with any other type appear in none of the groups.
				addTypeToArray("gc", items);
				addTypeToArray("sprint", items);
				addTypeToArray("kom", items);
				addTypeToArray("", items);

				setListAdapter(new BaseArrayAdapter(getActivity(), items));
			}
		}
		
		private void addTypeToArray(String type, ArrayList<BaseArrayAdapterItem> items) {
			ArrayList<Rider> riders = ridersOfType(type);
			// Types with no riders add no header.
			if (riders.size() > 0) {
				items.add(BaseArrayAdapterItem.segmentHeader(StringHelper.stringForRiderType(type), null));
				for (final Rider rider : riders) {
					// Each row opens RiderFragment with the rider as payload. Search matching is
					// delegated to the rider's own includeInSearch, captured through the final
					// loop variable.
					items.add(new BaseArrayAdapterItem(rider.fullName, RiderArrayAdapter.getSubtitleForRider(rider), null, null, RiderArrayAdapter.getImageForRider(rider), RiderFragment.class, rider, rider.fullName, new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
						@Override
						public boolean includeItemInSearch(BaseArrayAdapterItem item, String searchText) {
							return rider.includeInSearch(searchText);
						}
					}));
				}
			}
		}
		
		private ArrayList<Rider> ridersOfType(String type) {
			ArrayList<Rider> results = new ArrayList<Rider>();
			// Keeps the tour's by-name order inside each group. The type match ignores case.
			for (Rider rider : tour.ridersByName) {
				if (rider.type.equalsIgnoreCase(type)) {
					results.add(rider);
				}
			}
			return results;
		}
	}
}
