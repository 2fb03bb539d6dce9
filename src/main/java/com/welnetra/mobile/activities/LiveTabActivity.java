/*
 * Builds and keeps current the tab bar of the live race page for one stage, choosing each tab's
 * fragment from stage properties, Tracker parameters and StyleManager settings. onCreate
 * subscribes to Tracker events and then asks IStageClientUtils to pick a stage. setStage moves the
 * stage and tour listeners onto that stage and calls update(). Every subscribed event reaches
 * update() through the shared callUpdateListener, except that a tour load jumps to the first tab
 * and a global replay start or stop forces a rebuild. updateTabs caches each tab condition in
 * boolean fields and clears and re-adds tabs only when one of them changes. navigateToPath selects
 * a tab by tag and passes the rest of the path to that tab's fragment.
 */
package com.welnetra.mobile.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.BaseRaceSituationFragment;
import com.welnetra.mobile.fragments.GroupsSituationFragment;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.InfoSituationFragment;
import com.welnetra.mobile.fragments.LiveGroupsFragment;
import com.welnetra.mobile.fragments.LivePlaysFragment;
import com.welnetra.mobile.fragments.LiveProfileFragment;
import com.welnetra.mobile.fragments.LiveStageMapFragment;
import com.welnetra.mobile.fragments.LiveVideoFragment;
import com.welnetra.mobile.fragments.LiveVideosFragment;
import com.welnetra.mobile.fragments.MotosVideoFragment;
import com.welnetra.mobile.fragments.RaceSituationFragment;
import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.fragments.TimeTrialSituationFragment;
import com.welnetra.mobile.fragments.TimeTrialTabFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class LiveTabActivity extends BaseTabActivity implements IStageClient, INavigateToPathHandler
{
	/**
	 * Stays false until the first build, so the first updateTabs call always builds tabs; the
	 * flags below hold the conditions the current tabs were built from.
	 */
	private boolean hasSomething;
	private boolean hasFiller;
	private boolean hasGroups;
	private boolean hasPlays;
	private boolean hasRoutes;
	private boolean hasMotos;
	private boolean hasVideos;
	private boolean hasVideo;
	private boolean hasSocial;
	private boolean hasTimes;
	/**
	 * Each of these, together with wasReplayActive, is compared with a freshly computed value to
	 * decide whether the tabs must be rebuilt.
	 */
	private boolean usingSuperView;
	private boolean wasReplayActive;

	/**
	 * Returns to the first tab whenever a tour finishes loading, whatever tab was selected.
	 */
	private IEventListener tourLoadedListener =
		new IEventListener() {
			public void handleEvent(Event event) {
				setCurrentTab(0);
			}
		};

	/**
	 * Tab tags, which also serve as the path heads that navigateToPath accepts.
	 */
	private static final String Tag_Situation = "situation";
	private static final String Tag_Plays = "plays";
	private static final String Tag_Groups = "groups";
	private static final String Tag_Map = "map";
	private static final String Tag_Profile = "profile";
	private static final String Tag_Motos = "motos";
	private static final String Tag_Video = "video";
	private static final String Tag_Videos = "videos";
	private static final String Tag_Social = "social";
	private static final String Tag_Times = "times";

	// INavigateToPathHandler implementation

	public void navigateToPath(String path) {
		// An unknown head or one without a tail stops the walk early, so a partly valid path still
		// selects the tab it names.
		String pathHead = StringUtils.navigateToPathHead(path);
		if (pathHead != null) {
			String tabName = pathHeadToTabName(pathHead);
			if (tabName != null) {
				setCurrentTab(tabName);
				String pathTail = StringUtils.navigateToPathTail(path);
				if (pathTail != null) {
					// The tab is switched before this lookup, so the tail goes to the newly
					// selected fragment, and only if that fragment handles paths itself.
					Fragment fragment = getCurrentFragment();
					if (fragment instanceof INavigateToPathHandler) {
						((INavigateToPathHandler)fragment).navigateToPath(pathTail);
					}
				}
			}
		}
	}

	/**
	 * Matches case-sensitively and returns the same tag; any other head gives null and is ignored.
	 * pathHead must not be null, which the only caller checks.
	 */
	protected String pathHeadToTabName(String pathHead) {
		if (pathHead.equals(Tag_Situation)) return Tag_Situation;
		if (pathHead.equals(Tag_Times)) return Tag_Times;
		if (pathHead.equals(Tag_Plays)) return Tag_Plays;
		if (pathHead.equals(Tag_Map)) return Tag_Map;
		if (pathHead.equals(Tag_Profile)) return Tag_Profile;
		if (pathHead.equals(Tag_Video)) return Tag_Video;
		if (pathHead.equals(Tag_Social)) return Tag_Social;
		if (pathHead.equals(Tag_Videos)) return Tag_Videos;
		if (pathHead.equals(Tag_Motos)) return Tag_Motos;
		if (pathHead.equals(Tag_Groups)) return Tag_Groups;

		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are handed to the application's root activity; with no root activity this
		// returns false, reporting the key as not handled.
		if (BaseApplication.getInstance().getRootActivity() != null) {
			return BaseApplication.getInstance().getRootActivity().onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.title = getResourceString(R.string.main_page_title_live);
		// Listeners are registered before a stage is chosen, so events fired during stage
		// selection already reach update().
		uppercaseLabels = false;
		Tracker.getInstance().addEventListener("Tracker_ParamsChanged", callUpdateListener);
		Tracker.getInstance().addEventListener("Tracker_GeoLoaded", callUpdateListener);
		Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", callUpdateListener);
		Tracker.getInstance().addEventListener("Tracker_TourLoaded", tourLoadedListener);
		Tracker.getInstance().addEventListener("Tracker_UseNewLivePageChanged", callUpdateListener);
		Tracker.getInstance().addEventListener(Tracker.ReplayActiveChanged, callUpdateListener);
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", globalReplayListener);
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayStopped", globalReplayListener);
		Tracker.getInstance().addEventListener("UpdateMainTabs", callUpdateListener);
		IStageClientUtils.useTodaysStageOrFirst(this, true);
	}

	@Override
	protected void onDestroy() {
		// Mirrors onCreate; each listener is removed with the same object it was added with, so
		// the Tracker singleton stops calling into this destroyed activity.
		IStageClientUtils.useTodaysStageOrFirst(this, false);
		Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", callUpdateListener);
		Tracker.getInstance().removeEventListener("Tracker_GeoLoaded", callUpdateListener);
		Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", callUpdateListener);
		Tracker.getInstance().removeEventListener("Tracker_TourLoaded", tourLoadedListener);
		Tracker.getInstance().removeEventListener("Tracker_UseNewLivePageChanged", callUpdateListener);
		Tracker.getInstance().removeEventListener(Tracker.ReplayActiveChanged, callUpdateListener);
		Tracker.getInstance().removeEventListener("Tracker_GlobalReplayStarted", globalReplayListener);
		Tracker.getInstance().removeEventListener("Tracker_GlobalReplayStopped", globalReplayListener);
		Tracker.getInstance().removeEventListener("UpdateMainTabs", callUpdateListener);
		super.onDestroy();
	}

	private boolean hasVideo() {
		return LiveVideoFragment.videoIsAvailableToUser(stage);
	}

	private boolean hasSocial() {
		// All four conditions must hold: the style must not disable the feed, SocialMediaFragment
		// must have a URL, the show_social_in_live parameter must be true (default true), and
		// Tracker must not report that it includes a separate social tab.
		return !StyleManager.instance.booleanForKeyWithDefault("disableSocialFeedInLiveTabs", false) &&
			SocialMediaFragment.hasURL() && Tracker.getInstance().getParamBooleanForKey("show_social_in_live", true) &&
			!Tracker.getInstance().getIncludeSocialTab();
	}

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		// Listeners are detached from the old stage and its tour first; without this the old
		// stage's events would keep triggering updates. A null stage is allowed and only detaches;
		// a non-null stage must have a non-null tour.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_ResultsLoaded", callUpdateListener);
			this.stage.removeEventListener("Stage_LiveChanged", callUpdateListener);
			this.stage.removeEventListener("Stage_Cancelled", callUpdateListener);
			this.stage.removeEventListener("Stage_VideosLoaded", callUpdateListener);
			this.stage.tour.removeEventListener("Tour_Cancelled", callUpdateListener);
		}
		this.stage = stage;
		if (this.stage != null) {
			this.stage.addEventListener("Stage_ResultsLoaded", callUpdateListener);
			this.stage.addEventListener("Stage_LiveChanged", callUpdateListener);
			this.stage.addEventListener("Stage_Cancelled", callUpdateListener);
			this.stage.addEventListener("Stage_VideosLoaded", callUpdateListener);
			this.stage.tour.addEventListener("Tour_Cancelled", callUpdateListener);
		}
		// Runs even when the same stage is set again.
		update();
	}

	/**
	 * A single instance is used, so each remove call receives the very object that was added.
	 */
	private CallUpdateListener callUpdateListener = new CallUpdateListener();

	private class CallUpdateListener implements IEventListener {
		public void handleEvent(Event event) {
			update();
		}
	}

	private GlobalReplayListener globalReplayListener = new GlobalReplayListener();

  private class GlobalReplayListener implements IEventListener {
    public void handleEvent(Event event) {
      // A replay start or stop forces a rebuild here; any other event type is ignored.
      if (event.type.equals("Tracker_GlobalReplayStarted")) {
        updateTabs(true);
        return;
      }
      if (event.type.equals("Tracker_GlobalReplayStopped")) {
        updateTabs(true);
        return;
      }
    }
  }

  /**
   * The ordinary update path; it rebuilds only when a tab condition has changed.
   */
  @Override
	protected void updateTabs() {
		updateTabs(false);
	}

	/**
	 * The argument is unboxed in the check below, so it must not be null. With no stage the
	 * situation, filler, commentary and route conditions default to true and the rest to false.
	 */
	protected void updateTabs(Boolean isGlobalReplayChange) {
		boolean hasSituation = this.stage != null ? this.stage.isRoadRace() : true;
		boolean isTimeTrial = this.stage != null ? this.stage.isTimeTrial() : false;
		boolean isTourOver = this.stage != null ? this.stage.tour.isOver : false;
    boolean useSuperView = Tracker.getInstance().getUseNewLivePage();
		boolean hasMotosTest = StyleManager.instance.booleanForKeyWithDefault("showMotos", false) &&
			Tracker.getInstance().getParamBooleanForKey("showMotosInLivePhone", true) && MotosVideoFragment.videoIsAvailableToUser();
		boolean putVideoTabAtLeft = StyleManager.instance.booleanForKeyWithDefault("putVideoTabAtLeft", false);
    boolean stageHasFiller = this.stage != null ? BaseRaceSituationFragment.hasFillerForStage(this.stage) : true;
		boolean hasVideoTest = this.stage != null && (hasVideo() || Tracker.getInstance().getParamBooleanForKey("video_geo_blocked_show_tab", false));
    // Groups need a road race that is not over and either the new live page or no filler. Example:
    // a road race with filler gives false on the old page, so the situation tab becomes
    // InfoSituationFragment; on the new page it gives true, adding a Groups tab.
    boolean hasGroupsTest = hasSituation && (useSuperView || !stageHasFiller) && !isTourOver;
		boolean hasTimesTest = isTimeTrial && (useSuperView || !stageHasFiller);
		boolean hasPlaysTest = this.stage != null ? (this.stage.tour.getPropertyBoolean("hasStageCommentary")) : true;
		boolean hasRoutesTest = this.stage != null ? (this.stage.tour.getPropertyBoolean("hasRoutes")) : true;
    boolean hasVideosTest = Tracker.getInstance().getParamBooleanForKey("showVideosInLiveTabs", false);
		boolean hasSocialTest = hasSocial();
		// Replay state adds no tab of its own; it is tracked only so that a change in it forces a
		// rebuild.
		boolean stageIsReplayingTest = this.stage != null ? (this.stage.getReplayActive()) : false;

		// nothing to rebuild unless a tab condition changed or a global replay forces it
		if (!isGlobalReplayChange && hasSomething &&
			hasSocialTest == hasSocial &&
			hasGroupsTest == hasGroups &&
			hasVideoTest == hasVideo &&
			stageHasFiller == hasFiller &&
			hasPlaysTest == hasPlays &&
			hasMotosTest  == hasMotos &&
			hasRoutesTest == hasRoutes &&
      stageIsReplayingTest == wasReplayActive &&
      hasVideosTest == hasVideos &&
			hasTimesTest == hasTimes &&
			useSuperView == usingSuperView
			) {
			return;
		}
		hasSocial = hasSocialTest;
		hasVideo = hasVideoTest;
		hasGroups = hasGroupsTest;
		hasTimes = hasTimesTest;
		hasFiller = stageHasFiller;
		hasPlays = hasPlaysTest;
		hasMotos = hasMotosTest;
		hasRoutes = hasRoutesTest;
    hasVideos = hasVideosTest;
		wasReplayActive = stageIsReplayingTest;
		usingSuperView = useSuperView;
		hasSomething = true;
		clearTabs();
		// On the new live page a situation tab is always added, and its title depends on the
		// filler; groups take precedence over times.
		if (usingSuperView) {
			if (hasFiller) {
				addTab(Tag_Situation, R.string.live_tab_title_info, RaceSituationFragment.class);
			} else {
				addTab(Tag_Situation, R.string.main_tab_title_live, RaceSituationFragment.class);
			}
			if (putVideoTabAtLeft && hasVideo) {
				addTab(Tag_Video, R.string.live_tab_title_video, LiveVideoFragment.class);
			}
			if (hasGroups) {
				addTab(Tag_Groups, R.string.live_tab_title_groups, LiveGroupsFragment.class);
			} else if (hasTimes) {
				addTab(Tag_Times, R.string.live_tab_title_times, TimeTrialTabFragment.class);
			}
		} else {
			// On the old page at most one leading tab is added, in the order filler, groups,
			// times, and there may be none.
			if (hasFiller) {
				addTab(Tag_Situation, R.string.live_tab_title_info, InfoSituationFragment.class);
			} else if (hasGroups) {
				addTab(Tag_Situation, R.string.live_tab_title_stats, GroupsSituationFragment.class);
			} else if (hasTimes) {
				addTab(Tag_Times, R.string.live_tab_title_times, TimeTrialSituationFragment.class);
			}
			if (putVideoTabAtLeft && hasVideo) {
				addTab(Tag_Video, R.string.live_tab_title_video, LiveVideoFragment.class);
			}
		}
		// The remaining tabs follow in a fixed order: commentary, profile and map together, video
		// unless placed at the left, videos, social, motos.
		if (hasPlays) {
			addTab(Tag_Plays, R.string.live_tab_title_commentary, LivePlaysFragment.class);
		}
		if (hasRoutes) {
			addTab(Tag_Profile, R.string.live_tab_title_profile, LiveProfileFragment.class);
			addTab(Tag_Map, R.string.live_tab_title_map, LiveStageMapFragment.class);
		}
		if (!putVideoTabAtLeft && hasVideo) {
			addTab(Tag_Video, R.string.live_tab_title_video, LiveVideoFragment.class);
		}
    if (hasVideosTest) {
      addTab(Tag_Videos, R.string.live_tab_title_videos, LiveVideosFragment.class);
    }
    if (hasSocialTest) {
			addTab(Tag_Social, R.string.live_tab_title_social, SocialMediaFragment.class);
		}
		if (hasMotos) {
			addTab(Tag_Motos, R.string.live_tab_title_motos, MotosVideoFragment.class);
		}
	}
	/**
	 * Set only through setStage here; null until a stage has been chosen.
	 */
	protected Stage stage;
}
