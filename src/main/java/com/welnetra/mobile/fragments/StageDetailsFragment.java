/*
 * Builds the top-level menu for a stage page. Each row depends on tour property flags, style keys,
 * the stage's own data and the user's access flags, and rows the user cannot open point at a
 * subscription page instead. setStage moves listeners from the old stage and tour to the new one,
 * preloads data and sets the title. Every registered event rebuilds the list through update.
 * update stores the position of a viewable video-replay row in videoReplayIndex; onListItemClick
 * reads it to open the full-screen player directly when no cast session is connected.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class StageDetailsFragment extends BaseListFragment {

	private SomethingLoadedHandler somethingLoadedHandler = new SomethingLoadedHandler();
	/**
	 * -1 means there is no openable replay row; the value is reset on every rebuild because row
	 * positions can shift.
	 */
	private int videoReplayIndex = -1;
	
	@Override
	protected Drawable getSponsorImage(IDrawableClient client) {
		// With no stage set, there is no sponsor image.
		return stage != null ? SponsorHelper.sponsorImageForStage(stage, client) : null;
	}

	@Override
	protected String getSponsorURL() {
		return stage != null ? SponsorHelper.sponsorURLForStage(stage) : null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.baseName = "StageViewController";
		// presentedByText is read from resources, so this has to happen after super.onCreate.
		this.presentedByText = getResourceString(R.string.stage_presented_by);

		update();
	}
	
	@Override
	public String getPageViewName() {
		return stage != null ? stage.name : "Stage";
	}
	
	@Override
	public void setData(Object data) {
		super.setData(data);
		
		setStage((Stage)data);
	}
	
	@Override
	public void setStage(Stage stage) {
		
		// Listeners are removed from the previous stage and tour before super.setStage replaces
		// the field, so stale events stop rebuilding this menu.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_PhotosLoaded", this.somethingLoadedHandler);
			this.stage.removeEventListener("Stage_VideosLoaded", this.somethingLoadedHandler);
			this.stage.removeEventListener("Stage_ReportsLoaded", this.somethingLoadedHandler);
			this.stage.removeEventListener("Stage_ReplayAvailableChanged", this.somethingLoadedHandler);
			this.stage.removeEventListener("Stage_ResultsLoaded", this.somethingLoadedHandler);
			this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.somethingLoadedHandler);
		}
		
		super.setStage(stage);
		
		if (this.stage != null) {
			this.stage.addEventListener("Stage_PhotosLoaded", this.somethingLoadedHandler);
			this.stage.addEventListener("Stage_VideosLoaded", this.somethingLoadedHandler);
			this.stage.addEventListener("Stage_ReportsLoaded", this.somethingLoadedHandler);
			this.stage.addEventListener("Stage_ReplayAvailableChanged", this.somethingLoadedHandler);
			this.stage.addEventListener("Stage_ResultsLoaded", this.somethingLoadedHandler);
			this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.somethingLoadedHandler);
			
			this.stage.preloadData();
			
			// if style wants us to use stage description, do so
			if (StyleManager.instance.booleanForKeyWithDefault("useStageDescriptionAsTitleOfStageView", false))
				setTitle(this.stage.shortDescription);
			else
				setTitle(StringHelper.localizedStageName(this.stage));			
		}
		
		update();
	}
	
	@Override
	protected void update() {
		if (getActivity() == null)
			return;
		
		if (this.created == false)
			return;

		if (this.stage == null)
			return;
		
		// The index is cleared first, so a rebuild that drops the replay row leaves no stale click
		// target.
		videoReplayIndex = -1;

		boolean ignoreVideos     = StyleManager.instance.booleanForKeyWithDefault("ignoreVideos", false);
		boolean ignoreVideoReplay = StyleManager.instance.booleanForKeyWithDefault("ignoreVideoReplay", false);
		
		// if we're ignoring videos, then also ignore the replay
		if (ignoreVideos)
			ignoreVideoReplay = true;
		
		boolean putVideosAtTop    = StyleManager.instance.booleanForKeyWithDefault("putVideosAtTop", false);
		// The geo block applies only when the tracker reports geoOkay false and the
		// "geoBlockVideos" style key is not set to true.
		boolean geoBlockVideos = Tracker.getInstance().geoOkay == false && StyleManager.instance.booleanForKeyWithDefault("geoBlockVideos", false) == false;
		
		// The replay row needs replay not ignored, no geo block, and either a replay object on the
		// stage or the tour's hasVideoReplay property.
		boolean hasVideoReplay = (ignoreVideoReplay == false && geoBlockVideos == false &&
							 (this.stage.getVideoReplay() != null || this.stage.tour.getPropertyBoolean("hasVideoReplay")));
		
		// The all-results page needs more than one stage, plus complex or intermediate results. A
		// single-stage tour always gets the plain results page.
		boolean hasAllResults = this.stage.tour.stages.size() > 1;
		hasAllResults = hasAllResults && (this.stage.tour.hasComplexResults() || this.stage.tour.getPropertyBoolean("hasIntermediateResults"));
		
		// some tours don't want first stage to link to all results
		if (this.stage.tour.firstStageDoesNotCount && this.stage.index == 0)
			hasAllResults = false;

		// bonus races point to their own subscription page
		Class<?> megaClass = this.stage.tour.isBonusRace() ? MegaSubscriptionRequiredForBonusFragment.class : SubscriptionRequiredFragment.class;
		// Rows are appended in display order, so the order of the blocks below is the on-screen
		// order.
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		
		// description
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_description), R.drawable.stage_description, StageDescriptionFragment.class, this.stage, "description"));
		
		// route
		if (this.stage.tour.getPropertyBoolean("hasRoutes")) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_profile), R.drawable.stage_profile, ProfileFragment.class, this.stage, "profile"));
			
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_map), R.drawable.stage_map, StageMapFragment.class, this.stage, "map"));
		}

		// markers and splits
		if ((this.stage.isTimeTrial() == false &&
			 (this.stage.course.numKoms > 0 || this.stage.course.numSprints > 0 || this.stage.course.numSegments > 0)))
		{
			// A road stage with any KOM, sprint or segment gets an intermediates row. A time trial
			// gets a splits row only when it has splits, and gets neither row otherwise.
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_intermediates), R.drawable.stage_intermediates, StageMarkersFragment.class, this.stage, "intermediates"));
		} else if (this.stage.isTimeTrial() && this.stage.course.numSplits > 0) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_splits), R.drawable.stage_splits, StageMarkersFragment.class, this.stage, "splits"));
		}
		
		// schedule
		boolean hasSchedule = (this.stage.scheduleURL != null && this.stage.scheduleURL.length() > 0);
		
		// Only schedule URLs ending in "html" (case-insensitive) get a row; any other non-empty
		// URL is ignored.
		if (hasSchedule == true && this.stage.scheduleURL.toLowerCase().endsWith("html")) {
			
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_schedule), R.drawable.stage_schedule, WebViewFragment.class, this.stage.scheduleURL, "schedule"));
		}
		
		// data replay
		if (Tracker.getInstance().replayEnabled) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_data_replay), R.drawable.stage_replay, ReplayStartFragment.class, this.stage, "timemachine"));
		}
		
		// results
		if (this.stage.tour.getPropertyBoolean("hasResults")) {
			Class<?> resultClass = hasAllResults ? StageAllResultsFragment.class: StageResultsFragment.class;
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_results), R.drawable.stage_results, resultClass, this.stage, "results"));
		}
		
		// video replay
		// comes before the other video/photo items
		if (hasVideoReplay) {
			// The index is taken before the add, so it equals the new row's position (for example,
			// 5 rows already present gives index 5). A locked replay row is not recorded, so its
			// click goes through the normal path to the subscription page.
			if (this.stage.tour.userCanSeeVideoReplay)
				videoReplayIndex = items.size();
				
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_replay), R.drawable.stage_videos, this.stage.tour.userCanSeeVideoReplay ? VideoClipFragment.class : megaClass, this.stage.getVideoReplay(), "replay"));
		}
		
		// Videos and photos go either right after the replay row or after commentary. The ignore
		// and geo checks gate videos only, never photos.
		if (putVideosAtTop) {
			if (ignoreVideos == false && geoBlockVideos == false)
				addVideos(items, megaClass);
			
			addPhotos(items, megaClass);
		}
		
		// reports
		boolean hasReports = (this.stage.getSummary() != null && this.stage.getSummary().length() > 0) || this.stage.tour.getPropertyBoolean("hasStageSummaries");
		// Reports appear when the stage has a non-empty summary or the tour sets
		// hasStageSummaries.
		if (hasReports == true) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_recap), R.drawable.stage_reports, this.stage.tour.userCanSeeSummary ? StageRecapFragment.class : megaClass, this.stage, "recap"));
		}
		
		// power data
		boolean hasPowerData = (this.stage.analysisURL != null && this.stage.analysisURL.length() > 0);
		if (hasPowerData == true) {
			Class<?> page = null;
			// Users with analysis access open the analysis URL in a web view. Others get the mega
			// subscription page when mega is enabled and analysis requires it, and the regular
			// subscription page otherwise.
			if (this.stage.tour.userCanSeeAnalysis)
				page = WebViewFragment.class;
			else
				page = (this.stage.tour.megaSubscriptionEnabled && this.stage.tour.analysisRequiresMega) ? MegaSubscriptionRequiredFragment.class: SubscriptionRequiredFragment.class;

			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_power), R.drawable.stage_power, page, this.stage.analysisURL, "analysis"));
		}
		
		// interviews
		boolean hasInterviews = this.stage.getInterviews().size() > 0 || this.stage.tour.getPropertyBoolean("hasStageInterviews");
		if (hasInterviews == true) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_interviews), R.drawable.stage_interviews, this.stage.tour.userCanSeeInterviews ? InterviewsFragment.class : megaClass, this.stage, "interviews"));
		}

		// commentary
		if (this.stage.tour.getPropertyBoolean("hasStageCommentary")) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_commentary), R.drawable.stage_plays, this.stage.tour.userCanSeeCommentary ? PlaysFragment.class : megaClass, this.stage, "plays"));
		}
		
		if (putVideosAtTop == false) {
			if (ignoreVideos == false && geoBlockVideos == false)
				addVideos(items, megaClass);
			
			addPhotos(items, megaClass);
		}

		// times in breaks
		boolean canBeHiddenBreaks = StyleManager.instance.booleanForKeyWithDefault("ShowBreakAwayRidersInStage", true);		
 		// The "ShowBreakAwayRidersInStage" style key defaults to true, so break rows are hidden
 		// only when a style sets it to false, and never for time trials.
 		boolean hasBreaks = this.stage.isTimeTrial() == false && canBeHiddenBreaks && this.stage.tour.getPropertyBoolean("hasBreakRiders");
 		
		if (hasBreaks == true) {
			// megaClass is reused here for the break-times target. It is reassigned after its last
			// use as the locked-page class, so earlier rows keep the bonus-race choice.
			megaClass = SubscriptionRequiredFragment.class;
			
			if (this.stage.tour.userCanSeeTimeInBreaks)
				megaClass = StageBreakRidersFragment.class;
			else if (this.stage.tour.megaSubscriptionEnabled && this.stage.tour.timeInBreaksRequiresMega)
				megaClass = MegaSubscriptionRequiredFragment.class;
			
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_break_times), R.drawable.stage_splits, megaClass, this.stage, "breaktimes"));
		}
		
		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));
	}

	/**
	 * A videos row is added when the stage already has videos or the tour sets hasStageVideos;
	 * locked users are sent to megaClass.
	 */
	private void addVideos(ArrayList<BaseArrayAdapterItem> items, Class<?> megaClass) {

		boolean hasVideos = this.stage.getVideos().size() > 0 || this.stage.tour.getPropertyBoolean("hasStageVideos");
		if (hasVideos == true) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_videos), R.drawable.stage_videos, this.stage.tour.userCanSeeVideos ? VideosFragment.class : megaClass, this.stage, "videos"));
		}
	}
	
	/**
	 * A photos row is added when the stage has photos or the tour sets hasStagePhotos, under the
	 * same access rule as videos.
	 */
	private void addPhotos(ArrayList<BaseArrayAdapterItem> items, Class<?> megaClass) {

		boolean hasPhotos = this.stage.getPhotos().size() > 0 || this.stage.tour.getPropertyBoolean("hasStagePhotos");
		if (hasPhotos == true) {
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_stage_photos), R.drawable.stage_photos, this.stage.tour.userCanSeePhotos ? PhotosFragment.class : megaClass, this.stage, "photos"));
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String analytics) {
		// Only the replay row recorded in update is intercepted. With a cast session, it falls
		// back to the normal row handling; otherwise the stage replay opens full-screen.
		if (position == videoReplayIndex) {
			if (BaseVideoFragment.castIsConnected(getActivity())) {
				super.onListItemClick(l, v, position, id, analytics);
			} else {
				// bring up the full-screen video player directly
				FullScreenVideoActivity.playStageReplay(getActivity(), stage);
			}
		} else {
			super.onListItemClick(l, v, position, id, analytics);
		}
	}

	/**
	 * Any of the stage or tour events registered in setStage triggers a full rebuild.
	 */
	private class SomethingLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			update();
		}
	}
}
