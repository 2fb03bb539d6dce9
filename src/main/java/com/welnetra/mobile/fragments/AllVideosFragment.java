/*
 * Lists every video of every stage of the tour under per-stage headers and, on tap, plays the clip
 * full screen and reports a page view. setTour moves one shared listener from the old tour and its
 * stages to the new ones; the tour event and each stage's videos-loaded event re-run update, which
 * rebuilds the list and picks the empty text from the tour's userCanSeeVideos flag.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class AllVideosFragment  extends BaseListFragment
{
	/**
	 * Static, so the choice applies to every instance; when false, taps fall through to the base
	 * class handling of the item.
	 */
	public static boolean showVideoClipFullScreen = true;
	
	private UpdateListener updateListener = new UpdateListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.baseName = "All Videos";
		this.setEmptyText(R.string.videos_empty_text);
		this.useTour(true);		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id, String tappedItemText) {
		if (AllVideosFragment.showVideoClipFullScreen) {
			BaseArrayAdapterItem item = (BaseArrayAdapterItem)l.getItemAtPosition(position);
			// Stage headers are list rows too and must not be played.
			if (item.isSegmentHeader) return;
			Video video = (Video)item.detailData;
			// The ad URL comes from the tracker's parameters, with an empty string as default.
			String googleImaAdUrl = Tracker.getInstance().getParamStringForKey("video_clips_google_ima_url", "");
			FullScreenVideoActivity.playVideoClip(this.getActivity(), video, googleImaAdUrl, video.isReplay());
			// The id is appended only when non-empty, giving "PlayVideoClip|||" + caption + "|||"
			// + id, otherwise just the caption form.
			if (video.mpx_id.length() > 0) {
				this.reportPageView("PlayVideoClip|||" + video.caption + "|||" + video.mpx_id);
			} else {
				this.reportPageView("PlayVideoClip|||" + video.caption);
			}
		} else {
			super.onListItemClick(l, v, position, id, tappedItemText);
		}
	};

	@Override
	public void setTour(Tour tour) {
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.updateListener);
			// The same listener instance is registered on the tour and on each stage, so removal
			// must walk the old tour's stages as well.
			for (Stage stage : this.tour.stages) {
				stage.removeEventListener("Stage_VideosLoaded", this.updateListener);
			}
		}
		super.setTour(tour);
		if (this.tour != null) {
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.updateListener);
			for (Stage stage : this.tour.stages) {
				stage.addEventListener("Stage_VideosLoaded", this.updateListener);
			}
		}
		this.update();
	}
	
	
	@Override
	protected void update() {
		if (this.getActivity() == null) return;
				
		if (this.created) {
			if (this.tour != null) {
				ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
				for (Stage stage : this.tour.stages) {
					boolean addedHeader = false;
					// A header is emitted only once a stage yields its first video, so stages
					// without videos produce no section.
					for (Video video : stage.getVideos()) {
						if (!addedHeader) {
							items.add(BaseArrayAdapterItem.segmentHeader(StringHelper.localizedStageName(stage), null));
							addedHeader = true;
						}

						// Only show a duration when one is known.
						String timeString = null;
						// A duration of zero or less leaves the subtitle empty instead of showing
						// a zero time.
						if (video.duration > 0) {
							timeString = StringUtils.formatMillisWithWords(video.duration);
						}
						// VideoClipFragment and the video are the detail target used when the
						// full-screen flag is off.
						items.add(new BaseArrayAdapterItem(video.caption, timeString, VideoClipFragment.class, video, video.caption));
					}
				}				
				this.setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(this.getActivity(), items));
			}
		}
		// Users who cannot see videos get a subscription message, with a bonus-race variant,
		// instead of the plain empty text.
		if (this.tour != null && !this.tour.userCanSeeVideos) {
			if (this.tour.isBonusRace()) {
				this.setEmptyText(R.string.subscription_coming_soon_message_bonus);
			} else {
				this.setEmptyText(R.string.subscription_coming_soon_message);
			}
		} else {
			this.setEmptyText(R.string.videos_empty_text);
		}
	}

	private class UpdateListener implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			AllVideosFragment.this.update();
		}
	}
}
