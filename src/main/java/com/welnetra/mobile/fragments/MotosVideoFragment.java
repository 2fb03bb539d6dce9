/*
 * Offers live motorbike camera streams listed in the comma-separated tracker parameter
 * motoStreams. update() recomputes whether a launch is allowed and sets the message text to match.
 * It reruns on tracker parameter and geo events, on touch, after the player finishes and before
 * each start. A touch opens a camera picker, and the picked row is mapped back to a decoded stream
 * URL that plays full screen.
 */
package com.welnetra.mobile.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class MotosVideoFragment extends BaseVideoFragment
{
	/**
	 * When true, update() bypasses both the killVideo and ignoreGeo parameters, but
	 * motoStreamsActive still gates launching.
	 */
	public static boolean sDebug = false;
	
	private ParamsChangedHandler paramsChangedHandler = new ParamsChangedHandler();
	private GeoLoadedHandler geoLoadedHandler = new GeoLoadedHandler();
		
	public MotosVideoFragment()
	{
		super();
		
		setDefaultTitle("Motos");
		pageViewNameOverride = "Motos";
		onlyReportPageViewOnce = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		layout_file = R.layout.motos_video_fragment_layout;
		baseName = "Motos";
		
		// onDestroy removes these same handler instances, so the handler fields must stay
		// unchanged while the fragment lives.
		Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChangedHandler);
		Tracker.getInstance().addEventListener("Tracker_GeoLoaded", geoLoadedHandler);
	}
	
	@Override
	public void onDestroy() 
	{
		Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
		Tracker.getInstance().removeEventListener("Tracker_GeoLoaded", geoLoadedHandler);

		super.onDestroy();
	}
	
	@java.lang.Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		View ret = super.onCreateContentView(inflater, container, savedInstanceState);	
		
		return ret;
	}
	
	@Override
	public void onTouchEvent()
	{
		if (tryingToPlayVideo) {
			return;
		}
		update();
		if (okayToLaunch)
		{
			showCameraOptions();
		}
	}

	/**
	 * The dialog row index equals the stream index because showCameraOptions adds one row per
	 * stream in order. For example, picking the second row (which = 1) plays streams[1]. A null or
	 * empty URL is ignored.
	 */
	private DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			final String streamURL = getStreamURL(which);
			if (null != streamURL && streamURL.length() > 0) {
				start(streamURL);
			}
		}
	};

	public void showCameraOptions() {
		final String[] streams = getStreams();
		if(streams.length == 0) return;
		
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

		for(int i = 0; i < streams.length; ++i) {
			String currentStreamName = "Camera " + Integer.toString(1 + i);
			items.add(new BaseArrayAdapterItem(currentStreamName));
		}
		Alert.showListDialog(getActivity(), "Select Camera", items, listClickListener);

	}
	
	private boolean videoIsAvailable;
	private boolean okayToLaunch;
	private boolean tryingToPlayVideo;
	@java.lang.Override
	protected void update()
	{
		if (containerView == null) {
			return;
		}

		Tracker tracker = Tracker.getInstance();
		if (tracker.tour == null) {
			return;
		}

		boolean activeVideoAvailable;
		
		// killParam is true when video is not killed; for example, killVideo=true with
		// sDebug=false gives false and blocks launching.
		boolean killParam = sDebug || !tracker.getParamBooleanForKey("killVideo", false);
		boolean ignoreGeo = sDebug || tracker.getParamBooleanForKey("ignoreGeo", false);
		boolean okGeo = tracker.geoOkay || ignoreGeo;

		boolean motosVideoEnabled = tracker.getParamBooleanForKey("motoStreamsActive", false);
		
		activeVideoAvailable = killParam && MotosVideoFragment.hasStreams() && okGeo;

		videoIsAvailable = activeVideoAvailable;
		// Two levels apply: videoIsAvailable needs streams, an okay geo check and no kill, and a
		// launch also needs motoStreamsActive. With streams present, geo okay and
		// motoStreamsActive false, video is available but not launchable, so the dead message
		// shows.
		okayToLaunch = videoIsAvailable && motosVideoEnabled;
		
		if (!okayToLaunch && tryingToPlayVideo) {
			stop();
		}

		if(okayToLaunch) {
			messageView.setText(R.string.moto_message_live);
		} else {
			messageView.setText(R.string.moto_message_dead);
		}
	}
	
	/**
	 * Unlike update(), this ignores sDebug and the killVideo, ignoreGeo and motoStreamsActive
	 * parameters, and checks only the geo flag and stream presence.
	 */
	public static boolean videoIsAvailableToUser() {
		boolean okGeo = Tracker.getInstance().geoOkay;
		if (!okGeo) {
			return false;
		}
		
		return MotosVideoFragment.hasStreams();
	}
	
	public static boolean hasStreams() {
		return MotosVideoFragment.getStreams().length > 0;
	}
		
	public static String getStreamURL(int i) {
		final String[] streams = MotosVideoFragment.getStreams();
		// An index past the end gives null, which the dialog listener treats as nothing to play.
		if(i >= streams.length) return null;
		return streams[i];
	}
	
	public static String[] getStreams() {
		String motoStreamsOption = Tracker.getInstance().getParamStringForKey("motoStreams", "");
		// An empty parameter yields an empty array, whereas split would return a single empty
		// element.
		if(motoStreamsOption.length() == 0) return new String[0];
		String[] ret = motoStreamsOption.split(",");
		for(int i = 0; i < ret.length; ++i) {
			// Each entry is decoded separately, and the array is rebuilt on every call, so it
			// reflects the current parameter value.
			ret[i] = StringUtils.videoStreamDecode(ret[i]);
		}
		return ret;
	}
	
	@java.lang.Override
	protected void videoPlayerDone()
	{
		super.videoPlayerDone();
		
		update();
	}
	
	protected void start(String streamURL)
	{
		if (getActivity() == null)	{
			return;
		}

		// Refreshes the launch flags first, so an okayToLaunch left over from an earlier update
		// cannot start playback.
		update();
		
		if (!okayToLaunch) {
			return;
		}

		FullScreenVideoActivity.playVideo(
			getActivity(), 
			null,
			null,
			streamURL,
			true,
			"Motos",
			-1,
			null
		);
	}
	
	protected void stop()
	{
		update();
	}
	
	private class ParamsChangedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			update();
		}
	}
	
	private class GeoLoadedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			update();
		}
	}
}
