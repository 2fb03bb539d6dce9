/*
 * Abstract list fragment that shows an ArrayList of Result rows, each for a rider, a team or
 * neither. setResults stores the list and calls update, which, once the fragment is created and
 * attached, works out whether change arrows are needed, picks the detail class from the first row,
 * installs a ResultArrayAdapter over a copy and sets the search bar and empty text. The adapter
 * turns each Result into title, subtitle, value, index, image and background colour, reading the
 * shared showStandingsChanges flag and tracker settings. Registered tour and tracker events redraw
 * the list when favourites, fantasy picks or display options change.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseResultsFragment extends BaseListFragment {

	protected ArrayList<Result> results;
	public Class<?> riderDetailClass = RiderFragment.class;
	public Class<?> teamDetailClass = TeamFragment.class;
	protected boolean preventDetailClass = false;
	protected boolean showStandingsChanges = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseName = "Results";
		setEmptyText(R.string.results_empty_text);
		// Tour events can be registered only if a tour exists at creation; the tracker events are
		// always added.
		if (Tracker.getInstance().tour != null) {
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
			addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
		}
		addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
		addUpdateEvent(Tracker.getInstance(), "Tracker_ShowSameTimeIndicatorChanged");
		// Does nothing unless the fragment is created and attached to an activity; setResults
		// calls it again later.
		update();
	}

	public void setResults(ArrayList<Result> results) {
		this.results = results;
		this.update();
	}	

	@Override
	protected void update() {
		if (getActivity() == null) return;
		if (created) {
			if (this.results != null) {
				showStandingsChanges = false;
				// One row with a non-zero change or gap change turns on change strings for every
				// row; the scan stops at the first hit.
				for (Result result : results) {
					if (result.change != 0 || result.gapChange != 0) {
						showStandingsChanges = true;
						break;
					}
				}
				
				this.detailClass = null;
				// The first row decides for the whole list: a rider gives riderDetailClass, a team
				// gives teamDetailClass, neither leaves null.
				if (!preventDetailClass && this.results.size() != 0) {
					if (this.results.get(0).rider != null) this.detailClass = riderDetailClass;
					else if (this.results.get(0).team != null) this.detailClass = teamDetailClass;	
				}
				// ArrayList.clone is a shallow copy: changes to the adapter's list don't reach
				// results, but the Result objects are shared.
				setListAdapter(getResultListAdapter((ArrayList<Result>)this.results.clone()));
				setSearchBarEnabled(true);		
				setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
				// An empty list turns the search bar off again just after it was turned on, with
				// an empty hint.
				if (this.results.size() > 0) {
					setSearchHintText(this.results.get(0).rider != null ? getResourceString(R.string.search_hint_riders) : getResourceString(R.string.search_hint_teams));
				} else {
					setSearchBarEnabled(false);
					setSearchHintText("");
				}
			} else {
				setListAdapter(null);
				setSearchHintText(null);
				setSearchBarEnabled(false);
			}
			
			updateEmptyText();
		}
	}
	
	protected void updateEmptyText() {
		// Show message when user can't see results due to no subscription
		if (Tracker.getInstance().tour != null && !Tracker.getInstance().tour.userCanSeeResults) {
			if (Tracker.getInstance().tour.isBonusRace()) {
				setEmptyText(R.string.subscription_coming_soon_message_bonus);
			} else {
				setEmptyText(R.string.subscription_coming_soon_message);
			}			
		} else {
			setEmptyText(R.string.results_empty_text);
		}
	}
	
	protected class ResultArrayAdapter extends BaseArrayAdapter<Result> {
		public ResultArrayAdapter(Context context, List<Result> objects) {
			super(context, objects);
		}
		@Override
		public int getBackgroundColor(Result item) {
			// Favourite rider or team takes precedence over fantasy colouring; with highlighting
			// off, the base colour is always used.
			if (Tracker.getInstance().getHighlightFavoriteRiders()) {
				if (item.rider != null && item.rider.getFavorite()) {
					return BaseResultsFragment.this.getResources().getColor(R.color.favorite_rider_color);
				} else if (item.team != null && item.team.getFavorite()) {
					return BaseResultsFragment.this.getResources().getColor(R.color.favorite_rider_color);
				} else if (item.rider != null && item.rider.fantasy) {
					return BaseResultsFragment.this.getResources().getColor(R.color.fantasy_rider_color);
				} else if (item.team != null && item.team.isMyFantasyTeam) {
					return BaseResultsFragment.this.getResources().getColor(R.color.fantasy_rider_color);
				}
			}
			return super.getBackgroundColor(item);
		}
		@Override
		public String getTitle(Result item) {
			return item.rider != null ? item.rider.fullName : item.team != null ? item.team.name : "";
		}
		@Override
		public SpannableString getSpannableSubtitle(Result item) {
			String subtitle = getSubtitle(item);
			// Only the first character, the arrow, is coloured: green for up, red for down; other
			// subtitles return null.
			if (subtitle.startsWith("▲")) {
				SpannableString styledSubtitle = new SpannableString(subtitle);
				styledSubtitle.setSpan(new ForegroundColorSpan(Color.parseColor("#00a651")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return styledSubtitle;
			} else if (subtitle.startsWith("▼")) {
				SpannableString styledSubtitle = new SpannableString(subtitle);
				styledSubtitle.setSpan(new ForegroundColorSpan(Color.parseColor("#ed1c24")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return styledSubtitle;				
			} else {
				return null;
			}
		}
		@Override
		public String getSubtitle(Result item) {
			String result = getChangeString(item);
			if (item.rider != null) {
				// Bonus and penalty are in milliseconds, so a bonus of 10000 is shown as 10
				// seconds; bonus is checked before penalty.
				if (item.type == Result.Type_Time && item.bonus > 0) {
					result = StringUtils.appendWithDot(result, StringUtils.appendWithDot(
							StringHelper.riderBibString(item.rider), getResourceString(R.string.subtitle_n_bonus_seconds, "$SECONDS$", (int)(item.bonus / 1000))));
				} else if (item.type == Result.Type_Time && item.penalty > 0) {
					result = StringUtils.appendWithDot(result, StringUtils.appendWithDot(
							StringHelper.riderBibString(item.rider), ResourceUtils.getResourceString(R.string.subtitle_n_penalty_seconds, "$SECONDS$", (int)(item.penalty / 1000))));
				} else {
					result = StringUtils.appendWithDot(result, StringHelper.teamBibForRider(item.rider));
				}
			} else if (item.team != null) {
				// An empty nationality falls back to the team code.
				result = StringUtils.appendWithDot(result, item.team.nationality.length() > 0 ? item.team.nationality : item.team.code);
			} else {
				result = StringUtils.appendWithDot(result, "");
			}
			return result;
		}
		@Override
		public String getValue(Result item) {
			// A value of 0 means there is nothing to show, so no value column text.
			if (item.value == 0) {
				return null;
			} else {
				boolean showSameTimeIndicator = Tracker.getInstance().getShowSameTimeIndicator() && !searchIsActive;
				// Favourite and fantasy riders always show their real time rather than the
				// same-time marker.
				if (showSameTimeIndicator && item.rider != null && (item.rider.getFavorite() || item.rider.fantasy)) {
					showSameTimeIndicator = false;
				}
				// Time results show the marker or a formatted time/gap; all other types are
				// formatted as points.
				return item.type == Result.Type_Time ? 
						(showSameTimeIndicator && item.isSameTime ? 
								getResourceString(R.string.results_same_time_marker) : 
									StringUtils.formatTimeOrGap(item.value, item.gap))
									: StringUtils.formatPoints(item.value, true, false);
			}
		}
		@Override
		public String getIndex(Result item) {
			// A position of 0 or less gives no index.
			return item.position > 0 ? Long.toString(item.position) : null;
		}
		@Override
		public Drawable getImage(Result item) {
			Drawable image = null;
			if (item.rider != null) {
				// When highlighting is on, the background colour already marks favourites, so the
				// image stays the nationality flag.
				if (Tracker.getInstance().getHighlightFavoriteRiders()) {
					image = ImageHelper.imageForNationality(item.rider.nationalityCode);
				} else if (item.rider.getFavorite()) {
					image = ResourceUtils.getResourceDrawable(R.drawable.goldstar);
				} else if (item.rider.fantasy) {
					image = ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
				} else {
					image = ImageHelper.imageForNationality(item.rider.nationalityCode);
				}
			} else if (item.team != null) {
				if (Tracker.getInstance().getHighlightFavoriteRiders()) {
					image = ImageHelper.imageForTeam(item.team);
				} else if (item.team.getFavorite()) {
					image = ResourceUtils.getResourceDrawable(R.drawable.goldstar);
				} else if (item.team.isMyFantasyTeam) {
					image = ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
				} else {
					image = ImageHelper.imageForTeam(item.team);
				}				
			}
			return image;
		}
		@Override
		protected boolean includeItemInSearch(Result result, String term) {
			if (result.rider != null) {
				return result.rider.includeInSearch(term);
			} else if (result.team != null) {
				return result.team.includeInSearch(term);
			} else {
				// Rows with neither rider nor team always pass the search filter.
				return true;
			}
		}
		
		private String getChangeString(Result result) {
			String change = null;
			// Needs both the list-wide flag from update and the style setting, which defaults to
			// true.
			boolean showChanges = showStandingsChanges && StyleManager.instance.booleanForKeyWithDefault("showStandingsChanges", true);
			if (showChanges) {
				// A negative change means places gained: change -3 gives "▲ 3", +2 gives "▼ 2", 0
				// gives "◇ –".
				if (result.change < 0) {
					// Up arrow
					change = "▲ " + Math.abs(result.change);
				} else if (result.change > 0) {
					// Down arrow
					change = "▼ " + Math.abs(result.change);
				} else {
					// Equal - no change
					change = "◇ –";
				}
				
				// gapChange is in seconds and is scaled to milliseconds here, so -12 formats 12000
				// ms.
				String gapChange = StringUtils.formatTimeFromMillis(Math.abs(result.gapChange * 1000), true);
				
				// Add the gap change to the change symbol
				if (result.gapChange < 0) {
					// A negative gap change is shown with "+", so change -3 with gapChange -12
					// yields "▲ 3 (+" plus the formatted 12 seconds plus ")".
					change += " (+" + gapChange + ")";
				} else if (result.gapChange > 0) {
					change += " (-" + gapChange + ")";
				}
			}
			return change;
		}
	}
	/**
	 * Subclasses can override this to supply their own adapter; update passes it the cloned list.
	 */
	protected BaseArrayAdapter<Result> getResultListAdapter(ArrayList<Result> results) {
		return new ResultArrayAdapter(getActivity(), results);
	}
}
