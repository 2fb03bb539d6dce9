/*
 * Plays one video clip once its Video, activity and container view are all present. tryToPlay runs
 * from onCreate, onAttach, onCreateContentView and setData because any of these may come last, and
 * hasPlayed ensures only the first call with everything ready starts playback. Clips with an
 * mpx_id are resolved by SbsVideoHelper on a background thread, whose callback sbsVideoConfigDone
 * picks a DAI stream, a returned URL or the clip's own source; other clips play video.source
 * directly. When casting is enabled update shows a cast status message, and the fragment pops
 * itself shortly after a cast finishes or disconnects.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.TaskUtils;

import org.json.JSONObject;

public class VideoClipFragment extends BaseVideoFragment implements SbsVideoHelper.Callback {

	private Video video;
	/**
	 * Set once playback starts and never cleared here, so a clip plays at most once per fragment
	 * instance.
	 */
	private boolean hasPlayed;
	private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseName = "VideoClipLaunchView";
		
		tryToPlay();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		tryToPlay();
	}

	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateContentView(inflater, container, savedInstanceState);
		tryToPlay();
		return rootView;
	}

	@Override
	public void setData(Object data) {
		super.setData(data);
		Video video = (Video) data;
		this.video = video;

		tryToPlay();
	}

	@Override
	protected void update() {
		if (Config.sCastEnabled) {
			if (castIsActive()) {
				setVideoMessage(getResourceString(R.string.casting_to_chromecast));
				showVideoMessage();
				return;
			}
			else {
				setVideoMessage("Connecting to Chromecast...");
				showVideoMessage();
				return;
			}
		}
	}

	@Override
	protected void castFinished() {
		super.castFinished();

		// Pops this fragment on the main thread 200 ms after the cast ends.
		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run() {
				popFragment();
				return;
			}
		}, 200);
	}

	@Override
	protected void castDisconnected() {
		super.castDisconnected();

		TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
			public void run() {
				popFragment();
				return;
			}
		}, 200);
	}


	protected void tryToPlay() {
		if (hasPlayed) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		if (containerView == null) {
			return;
		}
		if (video == null) {
			return;
		}
		// Set before the background request starts, so lifecycle calls arriving while it runs do
		// not start a second playback.
		hasPlayed = true;

		if (video.mpx_id != null && video.mpx_id.length() > 0) {
			TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
				public void run() {
					sbsVideoHelper.callSbsVideoStream(video.mpx_id, VideoClipFragment.this);
				}
			});
		}
		else {
			setVideoURL(video.source, video.caption, video.thumbnail, video.duration, false);
		}

		String videoPageViewBasedOnMetadata = getPageViewNameBasedOnVideo(video.caption, video.mpx_id);
		// The page view is reported when playback starts, on both paths, and only when a name can
		// be derived.
		if (videoPageViewBasedOnMetadata != null) {
			// if we have a page view based on metadata then use it
			reportPageView(videoPageViewBasedOnMetadata);
		}
	}

	public void sbsVideoConfigDone(String daiVideoId, String daiCmsId, String sourceUrl, JSONObject settings) {
		// A tracker parameter, when present, overrides the CMS id from the helper; the IU value
		// falls back to an empty string.
		daiCmsId =  Tracker.getInstance().getParamStringForKey("google_dai_cms_id", daiCmsId);
		String daiIuId =  Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");

		// Priority is a DAI stream id, then the helper's source URL, then the clip's own source.
		if (daiVideoId != null && daiVideoId.length() > 0) {
			// do the dai video now
			setVideoURL(video.caption, video.thumbnail, video.duration, daiCmsId, daiVideoId, daiIuId, settings, sourceUrl);
		}
		else if (sourceUrl != null && sourceUrl.length() > 0) {
			// do the video now
			setVideoURL(sourceUrl, video.caption, video.thumbnail, video.duration, false);
		}
		else {
			// use the video source
			setVideoURL(video.source, video.caption, video.thumbnail, video.duration, false);
		}
	}
}
