/*
 * Lists videos either of a Stage set through setData or setStage, or of a plain list from
 * setVideos, and starts playback on tap. Taps can require login: the tap is then stored, login is
 * requested, and the LoginChanged listener replays it if login succeeds within 60 seconds. A clip
 * plays full screen through FullScreenVideoActivity, with a preroll ad URL that
 * lookForPrerollThisTime throttles, or through the base class, which opens VideoClipFragment when
 * casting, when a debug parameter forces it, or when full screen is off. setStage moves the stage
 * and tour listeners from the old stage to the new one, so the list rebuilds when videos load or
 * visibility changes.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideosFragment extends BaseListFragment {

	/**
	 * Static, so the choice applies to every instance of this fragment.
	 */
	public static boolean showVideoClipFullScreen = true;

	private ArrayList<Video> videos;
	/**
	 * Chooses whether update lists the stage's videos with replays or its plain video list.
	 */
	boolean showVideosWithReplay = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "VideosTableViewController";
		pageName = Sponsor.Videos;
		detailClass = VideoClipFragment.class;

		setEmptyText(R.string.videos_empty_text);

		Tracker.getInstance().addEventListener("LoginChanged", loginListener);

		update();
	}

	public void onDestroy() {
		videos = null;
		Tracker.getInstance().removeEventListener("LoginChanged", loginListener);
		super.onDestroy();
	}

	/**
	 * The pending fields hold one tap deferred for login; a later deferred tap overwrites them.
	 */
	private ListView pendingListView;
	private View pendingView;
	private int pendingPosition;
	private long pendingId;
	private String pendingNavigateToPathTail;
	private long loginRequestedTimestamp;
	/**
	 * Window in milliseconds (60 seconds) within which a successful login still replays the
	 * deferred tap.
	 */
	private static final long pendingMaxDelay = 60000;

	private IEventListener loginListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			if (Tracker.getInstance().getLoginSuccessful()) {
				if (pendingListView != null) {
					// A tap older than the window is dropped, and in both cases the pending state
					// is cleared so a later login cannot replay it again.
					if (System.currentTimeMillis() < loginRequestedTimestamp + pendingMaxDelay) {
						onListItemClick(pendingListView, pendingView, pendingPosition, pendingId, pendingNavigateToPathTail);
					}

					pendingListView = null;
					pendingView = null;
					pendingPosition = -1;
					pendingId = -1;
					pendingNavigateToPathTail = null;
				}
			}
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id, final String pathTail) {
		// This setting gates every video, while the check below gates only replays.
		if (Tracker.getInstance().loginRequiredForVideos) {
			if (!Tracker.getInstance().getLoginSuccessful()) {
				loginRequestedTimestamp = System.currentTimeMillis();
				pendingListView = l;
				pendingView = v;
				pendingPosition = position;
				pendingId = id;
				pendingNavigateToPathTail = pathTail;
				Tracker.getInstance().loginRequested();
				return;
			}
		}
		Video video = (Video) l.getItemAtPosition(position);
		if (Tracker.getInstance().loginRequiredForVideoReplay) {
			if (!Tracker.getInstance().getLoginSuccessful()) {
				if (video.isReplay()) {
					loginRequestedTimestamp = System.currentTimeMillis();
					pendingListView = l;
					pendingView = v;
					pendingPosition = position;
					pendingId = id;
					pendingNavigateToPathTail = pathTail;
					Tracker.getInstance().loginRequested();
					return;
				}
			}		
		}

		// if we're chromecasting then always use the detail fragment
		boolean isCastConnectedOrConnecting = BaseVideoFragment.castIsConnected(getActivity());

		// A debug parameter that defaults to false.
		boolean isForceVideoClipFragment = Tracker.getInstance().getDebugParams().booleanForKeyWithDefault("forceVideoClipFragment", false);

		if (isCastConnectedOrConnecting || isForceVideoClipFragment) {
			super.onListItemClick(l, v, position, id, pathTail);
			return;
		}
		
		if (showVideoClipFullScreen) {
			String videoClipsIGaUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url", "");
			// When no preroll is due, a null URL is passed instead of the configured one.
			if (!lookForPrerollThisTime()) {
				videoClipsIGaUrl = null;
			}
			FullScreenVideoActivity.playVideoClip(getActivity(), video, videoClipsIGaUrl, video.isReplay());
			// Page view names join fields with three pipes, for example caption "Stage 5" and
			// mpx_id "123" give "PlayVideoClip|||Stage 5|||123".
			if (video.mpx_id.length() > 0) {
				reportPageView("PlayVideoClip|||" + video.caption + "|||" + video.mpx_id);
			}
			else {
				reportPageView("PlayVideoClip|||" + video.caption);
			}
		}
		else {
			super.onListItemClick(l, v, position, id, pathTail);
		}		
	}

	private void playThisVideoFullScreen(Video video) {
		String videoClipsIGaUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url", "");
		if (!lookForPrerollThisTime()) {
			videoClipsIGaUrl = null;
		}
		FullScreenVideoActivity.playVideoClip(getActivity(), video, videoClipsIGaUrl, video.isReplay());
		if (video.mpx_id.length() > 0) {
			reportPageView("PlayVideoClip|||" + video.caption + "|||" + video.mpx_id);
		}
		else {
			reportPageView("PlayVideoClip|||" + video.caption);
		}
	}

	/**
	 * Returns true and records the current time when no preroll has been recorded (stored value 0)
	 * or when the interval has passed. With a frequency of 300 seconds the interval is 300000 ms,
	 * so a tap 120000 ms after the last preroll returns false and one 300000 ms after it returns
	 * true; a frequency of 0 makes every call return true.
	 */
	private boolean lookForPrerollThisTime() {
		long lastTime = (long) UserDefaults.getInstance().getLong("LastPrerollViewingVideoClips", 0);
		long now = new Date().getTime();
		long prerollInterval = Tracker.getInstance().getParamLongForKey("preroll_frequency_video_clips_mobile", 0) * 1000;

		if (lastTime != 0) {
			if (now - lastTime < prerollInterval) {
				return false;
			}
		}

		UserDefaults.getInstance().setLong("LastPrerollViewingVideoClips", now);

		return true;
	}

	public void setData(Object data) {
		super.setData(data);
		Stage stage = (Stage) data;
		setStage(stage);
	}

	public void setStage(Stage stage) {
		// The old stage's listeners are removed before the base class replaces this.stage;
		// otherwise the old stage would keep triggering updates.
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_VideosLoaded", stageVideosLoadedHandler);
			this.stage.removeEventListener("Stage_VideosUnloaded", stageVideosUnloadedHandler);
			if (this.stage.tour != null) {
				this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
		}
		super.setStage(stage);
		if (this.stage != null) {
			this.stage.addEventListener("Stage_VideosLoaded", stageVideosLoadedHandler);
			this.stage.addEventListener("Stage_VideosUnloaded", stageVideosUnloadedHandler);
			if (this.stage.tour != null) {
				this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
			}
			update();
		}
	}

	public void setVideos(ArrayList<Video> videos) {
		this.videos = videos;

		update();
	}

	protected void update() {
		if (getActivity() == null) {
			return;
		}
		// Reads as (no stage and no list) or not yet created; when both are set, the stage is used
		// and the list is ignored.
		if (stage == null && videos == null || created == false) {
			return;
		}
		if (stage != null) {
			if (stage.tour.userCanSeeVideos) {
				// The clone gives the adapter its own shallow copy, so later changes to the
				// stage's list do not alter the shown items.
				VideoArrayAdapter a = new VideoArrayAdapter(getActivity(), (List<Video>) (showVideosWithReplay ? stage.getVideosWithReplay() : stage.getVideos()).clone());
				setListAdapter(a);
				setEmptyText(R.string.videos_empty_text);
			}
			else {
				// Users who cannot see videos get an empty list, with a message chosen by whether
				// the tour is a bonus race.
				VideoArrayAdapter a = new VideoArrayAdapter(getActivity(), new ArrayList<Video>());
				setListAdapter(a);
				if (this.stage.tour.isBonusRace()) {
					setEmptyText(R.string.subscription_coming_soon_message_bonus);
				} else {
					setEmptyText(R.string.subscription_coming_soon_message);
				}
			}
		}
		else {
			VideoArrayAdapter a = new VideoArrayAdapter(getActivity(), (List<Video>) videos.clone());
			setListAdapter(a);
			setEmptyText(R.string.videos_empty_text);
		}
	}


	/**
	 * The handlers are held in fields so removeEventListener receives the same instance that was
	 * added.
	 */
	private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();
	private class UserCanSeeLiveDataChangedHanlder implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
			return;
		}
	}


	private StageVideosLoadedHandler stageVideosLoadedHandler = new StageVideosLoadedHandler();
	private class StageVideosLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
			return;
		}
	}


	private StageVideosUnloadedHandler stageVideosUnloadedHandler = new StageVideosUnloadedHandler();
	private class StageVideosUnloadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			return;
		}
	}


	private class VideoArrayAdapter extends BaseArrayAdapter<Video> {

		public VideoArrayAdapter(Context context, List<Video> items) {
			super(context, items);
		}

		/**
		 * Navigation tag is the video_id converted to a string.
		 */
		public String getNavigationTag(Video item) {
			return "" + item.video_id;
		}

		public String getTitle(Video item) {
			return item.caption;
		}

		public String getSubtitle(Video item) {
			// A duration of zero or less gives no subtitle.
			if (item.duration > 0) {
				return StringUtils.formatMillisWithWords(item.duration);
			}
			else {
				return null;
			}
		}

		public int getImageResourceId(Video item) {
			return R.drawable.stage_videos;
		}
	}
}
