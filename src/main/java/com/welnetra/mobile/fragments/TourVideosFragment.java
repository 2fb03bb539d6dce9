/*
 * Lists the tour's videos, each row opening VideoClipFragment with its Video. setTour moves one
 * shared listener for the live-data and videos-loaded events from the old tour to the new one,
 * then calls update. update rebuilds the rows and picks the empty text: a subscription message
 * (with a bonus-race variant) when the user cannot see tour videos, otherwise the normal empty
 * text.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class TourVideosFragment extends BaseListFragment {

	private UpdateListener			updateListener				= new UpdateListener();

	/**
	 * Config flag that defaults to false when the parameter is absent.
	 */
	public static boolean makeAvailableInMoreTab() {
		return Tracker.getInstance().getParamBooleanForKey("show_tour_videos_in_extras", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseName = "Tour Videos";
		setEmptyText(R.string.videos_empty_text);
		useTour(true);
		makeAvailableInMoreTab();
	}

	public void setTour(Tour tour)
	{
		// Listeners are removed from the old tour before super.setTour replaces this.tour.
		if (this.tour != null)
		{
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
			this.tour.removeEventListener("Tour_VideosLoaded", updateListener);
		}

		super.setTour(tour);

		if (this.tour != null)
		{
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", updateListener);
			this.tour.addEventListener("Tour_VideosLoaded", updateListener);
		}

		update();
	}

	protected void update()
	{
		if (getActivity() == null)
			return;

		if (created && tour!=null)
		{
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();
			for (Video video : tour.getVideos())
			{
				BaseArrayAdapterItem item = new BaseArrayAdapterItem(
				                video.caption,
				                video.duration > 0 ? StringUtils.formatMillisWithWords(video.duration) : null,
				                VideoClipFragment.class,
				                video, video.caption);
				// The video id as a string identifies the row for navigation.
				item.navigationTag = "" + video.video_id;
				items.add(item);
			}
			setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), items));
		}
		// The empty text is chosen even before the fragment is created; with no tour the normal
		// text is used.
		if (tour!=null && !tour.userCanSeeTourVideos)
            if (tour.isBonusRace())
                setEmptyText(R.string.subscription_coming_soon_message_bonus);
            else
				setEmptyText(R.string.subscription_coming_soon_message);
		else
			setEmptyText(R.string.videos_empty_text);
	}

	private class UpdateListener implements IEventListener
	{
		public void handleEvent(Event event)
		{
		    update();
		}
	}
}
