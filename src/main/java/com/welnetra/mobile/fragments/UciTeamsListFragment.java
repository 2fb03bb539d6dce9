/*
 * Builds the UCI teams and riders menu from the tracker's UciTeams data and hands team or rider
 * lists down to nested fragments. update either lists one entry per category plus an all-teams
 * entry, each opening UciCategoryFragment with a CategoryData holding that category's team and
 * rider lists, or, when only one category qualifies, shows that category's browse options
 * directly. UciCategoryFragment turns a CategoryData into five entries, each passing either the
 * team list or the rider list to a leaf fragment. The leaf fragments receive their list through
 * setData and rebuild when the tracker fires Tracker_UciTeamsLoaded; the three that add their own
 * listener remove it again in onDestroy.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.UciTeams;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class UciTeamsListFragment extends BaseListFragment {

	/**
	 * Whether this screen is offered in the More tab, read directly from the tracker's
	 * supportsUciTeams flag.
	 */
	public static boolean makeAvailableInMoreTab() {
		return Tracker.getInstance().supportsUciTeams();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "UCI Teams & Riders";
		pageViewNameOverride = baseName;
		setDefaultTitle(R.string.more_page_uci_teams_and_riders);
		setEmptyText(R.string.riders_empty_text);

		// Registers the tracker's Tracker_UciTeamsLoaded event as an update trigger, and the
		// update call below builds the menu from whatever data is already loaded.
		addUpdateEvent(Tracker.getInstance(), "Tracker_UciTeamsLoaded");

		update();
	}

	protected void update() {
		// update is also reached from events, so it can run with no activity attached, and then no
		// adapter can be built.
		if (getActivity() == null) {
			return;
		}

		// The parameter defaults to true when absent, and then all three categories plus all teams
		// are always listed, even when some are empty.
		boolean uciTeamHasAllCategories = Tracker.getInstance().getParamBooleanForKey("uciTeamHasAllCategories", true);
		UciTeams uciTeams = Tracker.getInstance().getUciTeams();

		// With the flag off and no teams loaded yet, the current adapter is left in place rather
		// than replaced by an empty list.
		if (!uciTeamHasAllCategories) {
			if (uciTeams.allTeams.size() == 0) {
				// if we got no teams then don't change anything
				return;
			}
		}

		// tabCount counts only categories with more than one team; for example 18 world tour, 1
		// pro tour and 30 continental teams gives 2, which selects the category menu.
		int tabCount = 0;
		if (uciTeams.worldTourTeams.size() > 1) {
			tabCount++;
		}
		if (uciTeams.proTourTeams.size() > 1) {
			tabCount++;
		}
		if (uciTeams.continentalTeams.size() > 1) {
			tabCount++;
		}

		// With the flag off the menu needs at least two categories of more than one team;
		// otherwise the single-category branch below is used.
		if (uciTeamHasAllCategories || tabCount > 1) {
			// several categories: list each one plus all teams
			ArrayList<Object> items = new ArrayList<Object>();
			// With the flag off, a category still gets an entry here if it has at least one team,
			// even when it did not count toward tabCount.
			if (uciTeamHasAllCategories || uciTeams.worldTourTeams.size() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_worldtour_teams), R.drawable.riders_by_team, UciCategoryFragment.class, new CategoryData(uciTeams.worldTourTeams, uciTeams.worldTourRiders)));
			}
			if (uciTeamHasAllCategories || uciTeams.proTourTeams.size() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_protour_teams), R.drawable.riders_by_team, UciCategoryFragment.class, new CategoryData(uciTeams.proTourTeams, uciTeams.proTourRiders)));
			}
			if (uciTeamHasAllCategories || uciTeams.continentalTeams.size() > 0) {
				items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_continental_teams), R.drawable.riders_by_team, UciCategoryFragment.class, new CategoryData(uciTeams.continentalTeams, uciTeams.continentalRiders)));
			}
			// The all-teams entry is added in every case of this branch, after the category
			// entries.
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_all_teams), R.drawable.riders_by_team, UciCategoryFragment.class, new CategoryData(uciTeams.allTeams, uciTeams.allRiders)));
			setListAdapter(new BaseArrayAdapter<Object>(getActivity(), items));
			return;
		}
		else {
			// only one category, so show its items directly

			if (uciTeams.worldTourTeams.size() > 0) {
				// world tour teams
				setListAdapter(new BaseArrayAdapter<>(getActivity(), UciCategoryFragment.getCategoryItems(new CategoryData(uciTeams.worldTourTeams, uciTeams.worldTourRiders))));
				return;
			}
			// Reached only when world tour has no teams; pro tour and then continental are tested
			// on their rider lists, and the first with riders is shown.
			if (uciTeams.proTourRiders.size() > 0) {
				// pro tour teams
				setListAdapter(new BaseArrayAdapter<>(getActivity(), UciCategoryFragment.getCategoryItems(new CategoryData(uciTeams.proTourTeams, uciTeams.proTourRiders))));
				return;
			}
			if (uciTeams.continentalRiders.size() > 0) {
				// continental teams
				setListAdapter(new BaseArrayAdapter<>(getActivity(), UciCategoryFragment.getCategoryItems(new CategoryData(uciTeams.continentalTeams, uciTeams.continentalRiders))));
				return;
			}

			// If no category qualifies, the previous adapter stays unchanged.
			return;
		}
	}

	/**
	 * Pairs one category's team and rider lists; it travels as the data object of a menu item and
	 * is cast back in UciCategoryFragment.setData.
	 */
	private class CategoryData {
		ArrayList<Team> teams;
		ArrayList<Rider> riders;

		CategoryData(ArrayList<Team> teams, ArrayList<Rider> riders) {
			this.teams = teams;
			this.riders = riders;
		}
	}

	public static class UciCategoryFragment extends BaseListFragment {

		/**
		 * Null until setData runs, and update does nothing until then.
		 */
		CategoryData categoryData;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			baseName = "UCI Teams & Riders";
			pageViewNameOverride = baseName;

			// Covers the case where setData ran before onCreate; setData calls update itself for
			// the opposite order, and update's guards make an early call harmless.
			update();
		}

		@Override
		public void setData(Object data) {
			CategoryData categoryData = (CategoryData) data;
			this.categoryData = categoryData;

			update();
		}

		protected void update() {
			if (getActivity() == null) {
				return;
			}
			if (categoryData == null) {
				return;
			}

			ArrayList<BaseArrayAdapterItem> items = getCategoryItems(categoryData);
			setListAdapter(new BaseArrayAdapter<>(getActivity(), items));
			return;
		}

		/**
		 * Static, so the parent can show these same five entries directly in the single-category
		 * case. The first two entries carry the team list and the last three the rider list,
		 * matching the casts in each target fragment's setData.
		 */
		public static ArrayList<BaseArrayAdapterItem> getCategoryItems(CategoryData categoryData) {
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_teams), R.drawable.riders_by_team, UciTeamsFragment.class, categoryData.teams));
			items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_teams_by_country), R.drawable.riders_by_country, UciTeamsCountriesFragment.class, categoryData.teams));
			items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_name), R.drawable.riders_by_name, RidersFragment.class, categoryData.riders));
			items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_country), R.drawable.riders_by_country, UciCountriesFragment.class, categoryData.riders));
			items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_age), R.drawable.riders_by_bib, UciRidersByAgeFragment.class, categoryData.riders));
			return items;
		}
	}

	public static class UciTeamsFragment extends BaseTeamsFragment {

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addUpdateEvent(Tracker.getInstance(), "Tracker_UciTeamsLoaded");
			useJerseys = false;
			update();
		}

		public void setData(Object data) {
			// Unchecked cast; data must be the ArrayList of teams supplied by getCategoryItems.
			ArrayList<Team> teams = (ArrayList<Team>) data;
			setTeamsToUse(teams);
		}
	}

	public static class UciCountriesFragment extends BaseCountriesFragment {
		/**
		 * Kept in a field so the same instance can be removed in onDestroy; it rebuilds the
		 * country list when UCI data loads.
		 */
		private IEventListener uciLoaded = new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateCountriesList();
			}
		};

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
		}

		public void onDestroy() {
			// Removed before super.onDestroy so the tracker stops calling into this fragment once
			// it is destroyed.
			Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
			super.onDestroy();
		}

		@Override
		public void setData(Object data) {
			setRidersToUse((ArrayList<Rider>) data);
		}

	}

	public static class UciTeamsCountriesFragment extends BaseTeamsCountriesFragment {
		private IEventListener uciLoaded = new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateCountriesList();
			}
		};

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
		}

		public void onDestroy() {
			Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
			super.onDestroy();
		}

		/**
		 * Supplies UciTeamsFragment as the detail class, the fragment that accepts a team list
		 * through setData.
		 */
		protected Class getDetailClass() {
			return UciTeamsFragment.class;
		}

		@Override
		public void setData(Object data) {
			setTeamsToUse((ArrayList<Team>) data);
		}
	}

	public static class UciRidersByAgeFragment extends BaseRidersByAgeFragment {
		/**
		 * Kept in a field so the same instance can be removed in onDestroy; it rebuilds the age
		 * list when UCI data loads.
		 */
		private IEventListener uciLoaded = new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				updateAgesList();
			}
		};

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
		}

		public void onDestroy() {
			Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
			super.onDestroy();
		}

		public void setData(Object data) {
			ArrayList<Rider> riders = (ArrayList<Rider>) data;
			setRidersToUse(riders);
		}
	}
}
