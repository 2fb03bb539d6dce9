/*
 * Builds fantasy-game result lists for a tour or stage and shows them through the shared
 * results-list machinery of BaseResultsFragment. When a fragment is given a tour or stage, it
 * detaches from the old one's load events and picks an empty-list message from the tour's fantasy
 * access flags. It then attaches to the new one and pushes a fresh result list, and later load
 * events refresh or rebuild that list. The tour-wide variants build their rows on demand from tour
 * riders or teams with positive fantasy points, sorted highest first and numbered from 1. The
 * adapter subclasses choose the flag image beside each row, and PopularRidersFragment ranks riders
 * by how many fantasy teams picked them.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FantasyStandingsFragment extends BaseResultsFragment {

	/**
	 * When true, a standings-loaded event rebuilds the result list through getFantasyResultsToShow
	 * instead of only calling update.
	 */
	protected boolean resetDataOnUpdate = false;
	/**
	 * Holds the list last passed to setData, so later tour changes and load events can show it
	 * again; it stays null until setData runs.
	 */
	private ArrayList<Result> resultsFromSetData = null;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		baseName = "FantasyStandingsFragment";
		setEmptyText(R.string.fantasy_standings_coming_soon);
		useTour(true);
	}

	@Override
	public void setTour(Tour value) {
		// The listener is removed from the outgoing tour before super.setTour replaces the field,
		// otherwise the old tour would keep calling standingsLoaded on this fragment.
		if (tour != null) {
			tour.removeEventListener("Tour_FantasyStandingsLoaded", standingsLoadedListener);
			setResults(null);
		}
		super.setTour(value);
		if (tour != null) {
			// A user with fantasy access gets the coming-soon text. Without access,
			// fantasyRequiresMega picks the upgrade message, and otherwise the subscription
			// message is used.
			setEmptyText(tour.userCanSeeFantasy ? 
					R.string.fantasy_standings_coming_soon : (
					tour.fantasyRequiresMega ? 
						R.string.fantasy_upgrade_required_message :
						R.string.subscription_coming_soon_message));
			tour.addEventListener("Tour_FantasyStandingsLoaded", standingsLoadedListener);
			setResults(getFantasyResultsToShow());
		}
		update();
	}

	protected ArrayList<Result> getFantasyResultsToShow()
	{
		// Returns a new empty list rather than null before setData has run, so setResults gets a
		// list here.
		return resultsFromSetData == null ? new ArrayList<Result>() : resultsFromSetData;
	}

	protected void standingsLoaded()
	{
		if (resetDataOnUpdate) {			
			setResults(getFantasyResultsToShow());
		}
		else
			update();
	}
	
	@Override
	public void setData(Object value) {
		super.setData(value);
		// Only the ArrayList type is checked at runtime, not its element type. A null value is
		// stored and passed on as null.
		resultsFromSetData = (ArrayList<Result>)value;
		setResults(resultsFromSetData);
	}
	
	@Override
	protected void update() {
		super.update();
		// Runs after super.update so this choice of detailClass is the one that remains; when
		// preventDetailClass is true, detailClass is left null.
		detailClass = preventDetailClass ? null : TeamFragmentShowFantasyPoints.class;
	}
	

	@Override
	protected void updateEmptyText() {
		// intentionally does nothing
	}
	

	/**
	 * Kept in a field so the same instance that was added to a tour can later be removed from it.
	 */
	private IEventListener standingsLoadedListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			standingsLoaded();
		}
	};

	@Override
	protected BaseArrayAdapter<Result> getResultListAdapter(ArrayList<Result> results) {
		return new FantasyResultsArrayAdapter(getActivity(), results);
	}
	
	protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {

		public FantasyResultsArrayAdapter(Context context,
				List<Result> resultsList) {
			super(context, resultsList);
		}
		
		@Override
		public Drawable getImage(Result object) {
			// The rows of this fragment carry a team, so the flag comes from the team's
			// nationality code.
			return ImageHelper.imageForNationality(object.team.nationalityCode);
		}
	}
	
	public static class TeamFragmentShowFantasyPoints extends TeamFragment {


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			// Turns on fantasy point display; apart from this flag the fragment behaves like
			// TeamFragment.
			showFantasyPoints = true;
		}
	}
	
		public static class StageFantasyPointsFragment extends BaseFantasyPointsFragment {

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}

			@Override
			public void setData(Object value) {
				super.setData(value);
				// value must be a Stage, or the cast throws.
				setStage((Stage)value);
			}
			
			@Override
			public void setStage(Stage value) {
				// Unhooks the old stage's Stage_ResultsLoaded update and clears its rows before
				// super.setStage swaps the field.
				if (stage != null) {
					removeUpdateEvent(stage, "Stage_ResultsLoaded");
					setResults(null);
				}
				super.setStage(value);
				if (stage != null) {
					setEmptyText(stage.tour.userCanSeeFantasy ? 
							R.string.fantasy_standings_coming_soon : (
							stage.tour.fantasyRequiresMega ? 
								R.string.fantasy_upgrade_required_message :
								R.string.subscription_coming_soon_message));
					addUpdateEvent(stage, "Stage_ResultsLoaded");
					// The rows are the fantasyRiders list of the stage's results, passed on as is.
					setResults(stage.getResults().fantasyRiders);
				}
			}
		}
		
		public static class FantasyPointsFragment extends BaseFantasyPointsFragment {


			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);	
				useTour(true);
			}

			@Override
			public void setTour(Tour value) {
				if (tour != null) {
					// Does the same swap as the stage variant, but keyed on Tour_StandingsLoaded;
					// the rows come from getFantasyResultsToShow, which the subclasses override.
					removeUpdateEvent(tour, "Tour_StandingsLoaded");
					setResults(null);
				}
				super.setTour(value);
				if (tour != null) {
					setEmptyText(tour.userCanSeeFantasy ? 
							R.string.fantasy_standings_coming_soon : (
							tour.fantasyRequiresMega ? 
								R.string.fantasy_upgrade_required_message :
								R.string.subscription_coming_soon_message));
					addUpdateEvent(tour, "Tour_StandingsLoaded");
					setResults(getFantasyResultsToShow());
				}
			}

		}
		
		
		
		public static class BaseFantasyPointsFragment extends BaseResultsFragment
		{
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);	
				// Team rows open TeamFragmentShowFantasyPoints, which shows fantasy points.
				this.teamDetailClass =  TeamFragmentShowFantasyPoints.class;
				setEmptyText(R.string.fantasy_standings_coming_soon);
			}

			protected ArrayList<Result> getFantasyResultsToShow()
			{
				// The default has no rows; the tour rider and team subclasses build their own
				// lists.
				return null;
			}


			@Override
			protected BaseArrayAdapter<Result> getResultListAdapter(
					ArrayList<Result> results) {
				return new FantasyResultsArrayAdapter(getActivity(), results);
			}
			
			protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {

				public FantasyResultsArrayAdapter(Context context,
						List<Result> resultsList) {
					super(context, resultsList);
				}
				
				@Override
				public Drawable getImage(Result object) {
					return ImageHelper.imageForNationality(object.team.nationalityCode);
				}
			}
		}

		public static class TourRidersByFantasyPointsFragment extends FantasyPointsFragment
		{
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);	
				baseName = "TourRidersByFantasyPointsFragment";
			}			

			@Override
			protected ArrayList<Result> getFantasyResultsToShow()
			{				
				ArrayList<Result> list = new ArrayList<Result>();				
				// Only riders with positive fantasyPoints become rows. Each row is a points-type
				// Result whose value is the rider's total.
				for (Rider rider : tour.riders) {
					if (rider.fantasyPoints > 0) {
						Result result = new Result();
						result.type = Result.Type_Points;
						result.rider = rider;
						result.value = rider.fantasyPoints;
						list.add(result);
					}
				}
				// Sorts by value, largest first. Equal values compare as 0, and since
				// Collections.sort is stable, tied riders keep their order from tour.riders.
				Collections.sort(list, new Comparator<Result>() {

					@Override
					public int compare(Result lhs, Result rhs) {
						if (lhs.value == rhs.value)
							return 0;
						if (lhs.value > rhs.value)
							return -1;
						return 1;
					}

				});
				// Positions are assigned after sorting, count from 1 and are not shared on ties.
				// For example, points 30, 12, 12 and 0 give positions 1, 2 and 3, and the rider
				// with 0 is left out.
				int position = 1;
				for (Result r : list) {
					r.position = position++;					
				}
				return list;
			}

			@Override
			protected BaseArrayAdapter<Result> getResultListAdapter(ArrayList<Result> results) {
				return new FantasyResultsArrayAdapter(getActivity(), results);
			}
			
			protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {

				public FantasyResultsArrayAdapter(Context context,
						List<Result> resultsList) {
					super(context, resultsList);
				}
				
				@Override
				public Drawable getImage(Result object) {
					// This builder sets no team on rider rows, so the flag comes from the rider's
					// nationality code.
					return ImageHelper.imageForNationality(object.rider.nationalityCode);
				}
			}
		}
		
	public static class TourTeamsByFantasyPointsFragment extends FantasyPointsFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			baseName = "TourTeamsByFantasyPointsFragment";
		}

		@Override
		protected ArrayList<Result> getFantasyResultsToShow()
		{
			ArrayList<Result> list = new ArrayList<Result>();				
			// Works like the rider list but over tour.teams; a team with fantasyPoints of 0 or
			// less is skipped.
			for (Team team : tour.teams) {
				if (team.fantasyPoints > 0) {
					Result result = new Result();
					result.type = Result.Type_Points;
					result.team = team;
					result.value = team.fantasyPoints;
					list.add(result);
				}
			}
			// The test is written the other way round, but this comparator also puts larger values
			// first.
			Collections.sort(list, new Comparator<Result>() {

				@Override
				public int compare(Result lhs, Result rhs) {
					if (lhs.value == rhs.value)
						return 0;
					if (lhs.value < rhs.value)
						return 1;
					return -1;
				}

			});
			int position = 1;
			for (Result r : list) {
				r.position = position++;					
			}
			return list;
		}

		@Override
		protected BaseArrayAdapter<Result> getResultListAdapter(ArrayList<Result> results) {
			return new FantasyResultsArrayAdapter(getActivity(), results);
		}
		
		protected class FantasyResultsArrayAdapter extends ResultArrayAdapter {

			public FantasyResultsArrayAdapter(Context context,
					List<Result> resultsList) {
				super(context, resultsList);
			}
			
			@Override
			public Drawable getImage(Result object) {
				return ImageHelper.imageForNationality(object.team.nationalityCode);
			}
		}
	}
 		public static class PopularRidersFragment extends RidersFragment
		{
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);	
				baseName = "PopularRidersFragment";
				useTour(true);
			}
			
			@Override
			public void setTour(Tour value) {
				// A null tour leaves the current list as it was. Otherwise only riders picked by
				// at least one fantasy team are kept, ordered by RiderTeamCountCompare.
				if (value != null) {
					ArrayList<Rider> ridersList = new ArrayList<Rider>();
					for (Rider rider : value.riders)
					{
						if (rider.fantasyTeamCount > 0)
							ridersList.add(rider);
					}		
					Collections.sort(ridersList, new RiderTeamCountCompare());
					setRiders(ridersList);
				}
			}

			@Override
			protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> ridersList) {
				return new PopularRiderArrayAdapter(getActivity(), ridersList);
			}

			protected class PopularRiderArrayAdapter extends RiderArrayAdapter {

				public PopularRiderArrayAdapter(Context context,
						List<Rider> ridersList) {
					super(context, ridersList);
				}
				
				@Override
				public String getValue(Rider object) {			
					// A count of 1 uses the singular subtitle. Any other count fills the $COUNT$
					// placeholder of the plural text, so 7 gives that text with "7" in place of
					// the placeholder.
					if (object.fantasyTeamCount == 1)
						return PopularRidersFragment.this.getResourceString(R.string.subtitle_1_team);
					else
						return PopularRidersFragment.this.getResourceString(R.string.subtitle_n_teams, "$COUNT$", "" + object.fantasyTeamCount);
				}
			}

			/**
			 * Orders riders by fantasyTeamCount, largest first; equal counts compare as 0, so a
			 * stable sort keeps their tour order.
			 */
			public static class RiderTeamCountCompare implements Comparator<Rider> {
				@Override
				public int compare(Rider lhs, Rider rhs) {
					if (lhs.fantasyTeamCount == rhs.fantasyTeamCount)
						return 0;
					if (lhs.fantasyTeamCount > rhs.fantasyTeamCount)
						return -1;
					return 1;
				}
			}
		}
}
