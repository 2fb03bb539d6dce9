/*
 * Shows one kind of time-trial result list for a stage, chosen by the public `type` and
 * `splitIndex` fields. `setStage` moves the event listeners from the old stage, its tour and the
 * `Tracker` singleton to the new ones, then calls `update`. Every listener simply calls `update`
 * again. `update` takes the matching rows from the stage's `TimeTrialResults`, builds an adapter
 * for the type, picks the detail fragment class and sets the empty text. The public static helpers
 * format each row's title, subtitle, value, image, colour and fading, and the nested adapters
 * delegate to them, so they can also be called without a view instance.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.RiderFragment;
import com.welnetra.mobile.fragments.RidersFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeTrialResultsListView extends BaseListView implements IStageClient {

	/**
	 * `type` and `splitIndex` must be set before `setStage`, because `setStage` calls `update`,
	 * which reads both; a null `type` makes `update` do nothing.
	 */
	public String type = TimeTrialResults.FINISH_TIMES;
	public int splitIndex;
	
	protected Stage stage;

	/**
	 * Keeps the tour that received the standings listener, so the listener is removed from that
	 * same object even if `stage.tour` has since changed.
	 */
	private Tour tourWeWereListeningTo = null;
	
	/**
	 * The handler instances are kept in fields so that `removeEventListener` gets the very
	 * instance that was passed to `addEventListener`.
	 */
	private NeedUpdateListener needUpdateListener = new NeedUpdateListener();
	private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();
	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	
	public TimeTrialResultsListView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public TimeTrialResultsListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public TimeTrialResultsListView(Context context) {
	    super(context);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Default text shown until `update` picks one that fits the type and the subscription
		// state.
		this.setEmptyText(R.string.timetrial_finish_times_empty_text);
	}
	
    @Override
    public Stage getStage() {
    	return stage;
    }
 
    @Override
    public void setStage(Stage stage) {
    	// The old stage is unsubscribed first; otherwise its events would keep calling `update`,
    	// which now reads the new stage.
    	if (this.stage != null) {
    		this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
    		if (this.stage.tour != null) {
    			this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
                this.stage.tour.removeEventListener("Tour_FantasyRidersChanged", needUpdateListener);
                this.stage.tour.removeEventListener("Tour_FavoriteRidersChanged", needUpdateListener);
                this.stage.tour.removeEventListener("Tour_FavoriteTeamsChanged", needUpdateListener);
    		}
    		if (tourWeWereListeningTo != null) {
                tourWeWereListeningTo.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
                tourWeWereListeningTo = null;
    		}
            Tracker.getInstance().removeEventListener("HighlightFavoriteRidersChanged", needUpdateListener);
    	}
    	this.stage = stage;
    	// A null stage only unsubscribes: `update` is not called, so the current adapter stays in
    	// place.
    	if (stage != null) {
    	    stage.addEventListener("Stage_TimeTrialResultsLoaded", resultsLoadedHandler);
    		if (stage.tour != null) {
    			stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
                stage.tour.addEventListener("Tour_FantasyRidersChanged", needUpdateListener);
                stage.tour.addEventListener("Tour_FavoriteRidersChanged", needUpdateListener);
                stage.tour.addEventListener("Tour_FavoriteTeamsChanged", needUpdateListener);
    		}
    		tourWeWereListeningTo = stage.tour;
            if (tourWeWereListeningTo != null)
                tourWeWereListeningTo.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
            // Every view that has a stage adds its own listener to the `Tracker` singleton, so
            // `setStage(null)` is needed to take it off again.
            Tracker.getInstance().addEventListener("HighlightFavoriteRidersChanged", needUpdateListener);
    	   
    	    update();
    	}
    }
      
	protected void update() {
	    // Returns quietly when there is no context, since adapters are built from it.
	    if (getContext() == null)
	        return;
	    
		Stage stage = this.stage;
		if (stage == null || type == null)
			return;

		TimeTrialResults results = stage.getTimeTrialResults();
	
		// `results` and `data` are used without null checks.
		ArrayList<TimeTrialResult> data = results.getDataForTypeAndIndex(type, splitIndex);
		
		this.setListAdapter(getListAdapterForType(type, data));
		
		// The detail screen is chosen from the first row only. A rider row opens `RiderFragment`
		// and a team row opens `RidersFragment`. An empty list, or a first row with neither rider
		// nor team, leaves `detailClass` null.
		Class<?> dialogFragmentClass = null;
		if (data.size() > 0) {
			if (data.get(0).rider != null)
				dialogFragmentClass = RiderFragment.class;
			else if (data.get(0).team != null)
				dialogFragmentClass = RidersFragment.class;
		}
		detailClass = dialogFragmentClass;
		
		// The empty text is reset on every update, even when rows exist, so it matches the current
		// type and access.
		int emptyText = getEmptyTextForType(stage, type, results);
		setEmptyText(emptyText);
	}
	
	protected int getEmptyTextForType(Stage stage, String type, TimeTrialResults results) {
		return sGetEmptyTextForType(stage, type, results);
	}
	
	public static int sGetEmptyTextForType(Stage stage, String type, TimeTrialResults results) {
		// The subscription check wins over every type, and it needs `stage.tour` to be non-null,
		// unlike `setStage`, which allows a null tour.
		if (stage.tour.userCanSeeTimeTrialResults == false) {
			if (stage.tour.isBonusRace()) {
				return R.string.subscription_coming_soon_message_bonus; 
			}
			else {
				return R.string.subscription_coming_soon_message;
			}
		}
			
		if (type.equals(TimeTrialResults.START_LIST)) {
			// An empty start list while `results` still has riders means every rider has already
			// started.
			return results.hasRiders() ? R.string.timetrial_startlist_all_riders_started : R.string.timetrial_startlist_empty_text;
		}
		
		if (type.equals(TimeTrialResults.ON_COURSE)) {
			return R.string.timetrial_times_empty_text;
		}
		
		if (type.equals(TimeTrialResults.FINISH_TIMES)) {
			return R.string.timetrial_finish_times_empty_text;
		}
			
		if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
			return R.string.timetrial_finish_times_empty_text;
		}
		
		if (type.equals(TimeTrialResults.SPLIT_TIMES)) {
			return R.string.timetrial_split_empty_text;
		}
		
		if (type.equals(TimeTrialResults.RECENT_SPLIT_TIMES)) {
			return R.string.timetrial_split_empty_text;
		}
			
		// Any type not listed falls back to the on-course text.
		return R.string.timetrial_times_empty_text;
	}

	protected BaseListAdapter getListAdapterForType(String type, ArrayList<TimeTrialResult> data) {
		return sGetListAdapterForType(getContext(), type, data);
	}
	
	/**
	 * Recent variants share the adapter of their base type, and unknown types get a
	 * `FinishTimesAdapter`.
	 */
	public static BaseListAdapter sGetListAdapterForType(Context context, String type, ArrayList<TimeTrialResult> data) {
		if (type.equals(TimeTrialResults.START_LIST)) {
			return new StartListAdapter(context, data);
		}
		
		if (type.equals(TimeTrialResults.ON_COURSE)) {
			return new OnCourseAdapter(context, data);
		}
		
		if (type.equals(TimeTrialResults.FINISH_TIMES)) {
			return new FinishTimesAdapter(context, data);
		}
			
		if (type.equals(TimeTrialResults.RECENT_FINISH_TIMES)) {
			return new FinishTimesAdapter(context, data);
		}
		
		if (type.equals(TimeTrialResults.SPLIT_TIMES)) {
			return new SplitTimesAdapter(context, data);
		}
		
		if (type.equals(TimeTrialResults.RECENT_SPLIT_TIMES)) {
			return new SplitTimesAdapter(context, data);
		}
		
		return new FinishTimesAdapter(context, data);
	}
	
	/**
	 * Colours apply only while highlighting is on. Fantasy is tested before favourite, so a rider
	 * who is both gets the fantasy colour. Otherwise the result is 0.
	 */
	public static int getBackgroundColor(TimeTrialResult item) {
		if (Tracker.getInstance().getHighlightFavoriteRiders()) {
            if ((item.rider != null && item.rider.fantasy) || (item.team != null && item.team.isMyFantasyTeam))
                return ResourceUtils.getColor(R.color.fantasy_rider_color);
            else if ((item.rider != null && item.rider.getFavorite()) || (item.team != null && item.team.getFavorite()))
                return ResourceUtils.getColor(R.color.favorite_rider_color);
        }
		return 0;
	}
	
	public static Drawable getImage(TimeTrialResult item) {
		// A rider row uses the rider's team and a team row its own team; with neither,
		// `imageForTeam` receives null.
		Team team = (item.rider != null) ? item.rider.team : item.team;
		return ImageHelper.imageForTeam(team);
	}

	public static String getIndex(TimeTrialResult item) {
		return Long.toString(item.position);
	}

	public static String getTitle(TimeTrialResult item) {
		// Rows with neither rider nor team get an empty title rather than null.
		String itemTitle = "";
		if (item.rider != null) {
			itemTitle = item.rider.fullName;
		}
		else if (item.team != null) {
			itemTitle = item.team.name;
		}
		return itemTitle;
	}
	
	public static String getSubtitle(TimeTrialResult item) {
		String speed = null;
		// Speed is formatted only when positive; otherwise null is passed on to `appendWithDot`.
		if (item.averageSpeed > 0)
			speed = StringUtils.formatSpeed(item.averageSpeed, true);			
		String itemSubtitle = null;
		// A rider row yields bib, time and speed joined by nested `appendWithDot` calls; a team
		// row leaves out the bib; a row with neither returns null.
		if (item.rider != null) {
			itemSubtitle = StringUtils.appendWithDot(StringHelper.riderBibString(item.rider), 
					StringUtils.appendWithDot(StringUtils.formatTimeFromMillisWithTenths(item.totalTime), speed));
		}
		else if (item.team != null) {
			itemSubtitle = StringUtils.appendWithDot(StringUtils.formatTimeFromMillisWithTenths(item.totalTime), speed);
		}		
		return itemSubtitle;
	}

	public static String getValue(TimeTrialResult item) {
		return StringUtils.timeOrGapForTimeAndGapWithTenths(item.totalTime, item.timeGap);
	}

	public static String getSubtitleForStartList(TimeTrialResult item) {
		String itemSubtitle = null;
		if (item.rider != null) {
			// A positive overall time means the rider has a general standing. `$POSITION$` in the
			// resource string is replaced by the ordinal of `rider.position`, and the overall time
			// or gap is appended in parentheses. Without a standing, the team bib is shown
			// instead.
			if (item.rider.totalTime > 0) {
				String overallPosition = ResourceUtils.getResourceString(R.string.timetrial_overall_position);
				overallPosition = overallPosition.replace("$POSITION$",
						StringUtils.formatOrdinalNumber(item.rider.position));
				overallPosition += "(" + StringUtils.formatTimeOrGap(item.rider.totalTime, item.rider.timeGap) + ")";
				itemSubtitle = StringUtils.appendWithDot(StringHelper.riderBibString(item.rider), overallPosition);
			} else {
				itemSubtitle = StringHelper.teamBibForRider(item.rider);
			}
		} else if (item.team != null) {
			itemSubtitle = item.team.nationality;
		}
		return itemSubtitle;
	}

	public static String getValueForStartList(TimeTrialResult item) {
		String itemValue = "";
		// Start times of 0 or less are treated as unknown and leave the value empty.
		if (item.startTime > 0)
			itemValue = StringUtils.formatDate(new Date(item.startTime), R.string.formatter_time);
		return itemValue;
	}

	public static boolean getFadedForStartList(TimeTrialResult item) {
		// Fades a starter only while the hide-starters setting is off and a start time exists. The
		// reference clock is the replay time when positive, else the system clock. Example: with
		// `HIDE_STARTER_FUDGE_SECONDS` = F, a rider starting at T fades once the clock passes T +
		// F seconds.
		return (Tracker.getInstance().getHideTimeTrialStarters() == false && item.startTime > 0
				&& (Tracker.getInstance().getReplayTime() > 0 ? Tracker.getInstance().getReplayTime() : System.currentTimeMillis())
						- Conversions.secondsToMilliseconds(TimeTrialResult.HIDE_STARTER_FUDGE_SECONDS) > item.startTime);
	}

	
	public static boolean sIncludeItemInSearch(TimeTrialResult item, String filter) {
        // Rows with neither rider nor team always match the filter.
        boolean result = true;
        if (item.rider != null)
            result = item.rider.includeInSearch(filter);
        else if (item.team != null)
            result = item.team.includeInSearch(filter);
        return result;
    }
	
	/**
	 * Supplies colour, title and search for every list type; the subclasses add image, index,
	 * subtitle, value or fading.
	 */
	public static class BaseListAdapter extends BaseArrayAdapter<TimeTrialResult> {
		public BaseListAdapter(Context context, List<TimeTrialResult> objects) {
			super(context, objects);
		}
	
		@Override
		public int getBackgroundColor(TimeTrialResult item) {
			return TimeTrialResultsListView.getBackgroundColor(item);
		}
		
		@Override
		public String getTitle(TimeTrialResult item) {
			return TimeTrialResultsListView.getTitle(item);
		}

		@Override
		protected boolean includeItemInSearch(TimeTrialResult item, String filter) {
		    return TimeTrialResultsListView.sIncludeItemInSearch(item, filter);
		}
	}

	public static class StartListAdapter extends BaseListAdapter {
		public StartListAdapter(Context context, List<TimeTrialResult> objects) {
			super(context, objects);
		}
	
		@Override
		public Drawable getImage(TimeTrialResult item) {
			return TimeTrialResultsListView.getImage(item);
		}
	
		@Override
		public String getSubtitle(TimeTrialResult item) {
			return TimeTrialResultsListView.getSubtitleForStartList(item);
		}

		@Override
		public String getValue(TimeTrialResult item) {
			return TimeTrialResultsListView.getValueForStartList(item);
		}
		
		@Override
		public boolean getFaded(TimeTrialResult item) {
			return TimeTrialResultsListView.getFadedForStartList(item);
		}
	}
	
	public static class OnCourseAdapter extends BaseListAdapter {
		public OnCourseAdapter(Context context, List<TimeTrialResult> objects) {
			super(context, objects);
		}
	
		@Override
		public Drawable getImage(TimeTrialResult item) {
			return TimeTrialResultsListView.getImage(item);
		}
	
		/**
		 * Every on-course row shows the same resource string as its subtitle.
		 */
		@Override
		public String getSubtitle(TimeTrialResult item) {
			return ResourceUtils.getResourceString(R.string.timetrial_times_empty_text);
		}
	}
	
	public static class FinishTimesAdapter extends BaseListAdapter {
		public FinishTimesAdapter(Context context, List<TimeTrialResult> objects) {
			super(context, objects);
		}
	
		@Override
		public String getIndex(TimeTrialResult item) {
			return TimeTrialResultsListView.getIndex(item);
		}

		@Override
		public String getSubtitle(TimeTrialResult item) {
			return TimeTrialResultsListView.getSubtitle(item);
		}

		@Override
		public String getValue(TimeTrialResult item) {
			return TimeTrialResultsListView.getValue(item);
		}
	}
	
	/**
	 * Adds nothing, so split rows look exactly like finish rows.
	 */
	public static class SplitTimesAdapter extends FinishTimesAdapter {
		public SplitTimesAdapter(Context context, List<TimeTrialResult> objects) {
			super(context, objects);
		}
	}
	
	/**
	 * All four handlers only call `update`; each gets its own class and field instance for
	 * add/remove pairing.
	 */
	private class ResultsLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }
    
    private class NeedUpdateListener implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }
    
    private class StandingsLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            update();
        }
    }
	
    private class UserCanSeeLiveDataChangedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}
    
}
