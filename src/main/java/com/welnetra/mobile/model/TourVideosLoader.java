/*
 * Fetches a videos XML feed built from the base loader's template, turns each video element into a
 * Video, and sends them together in one VideosLoaded TourEvent. The feed's timestamp is compared
 * with tour.lastVideosTimestamp, so a feed that is not newer is ignored.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class TourVideosLoader extends BaseLoader
{
	public static final String VideosLoaded = "VideosLoader_VideosLoaded";
	
	public TourVideosLoader()
	{
	}

	//***********************************************************************************
	// Public Methods
	//***********************************************************************************	
	public void loadVideos()
	{
		// if all we have is a template, construct the URL and load it
		String url = stringFromTemplate(template);
		// With RetryForever, a failed request keeps being retried; an empty URL means nothing is
		// requested.
		if (url != null && url.length() > 0)
			loadString(url, null, XMLLoader.RetryForever, delay);
	}
	
	//***********************************************************************************
	// Handle Load
	//***********************************************************************************	
	@Override
	protected void loadFromXMLWithData(XML doc, Object data)
	{
		XML videosXML = doc.getChild("videos");
		// For example, with a stored value of 500, a feed stamped 500 is skipped and one stamped
		// 600 is loaded. A feed stamped 0 is always loaded and resets the stored value to 0.
		long lastVideosTimestamp = videosXML.getAttributeLong("timestamp", 0);

		// check for newer timestamp
		if (lastVideosTimestamp > 0 && lastVideosTimestamp <= tour.lastVideosTimestamp)
			return;
			
		// load the videos
		ArrayList<Video> videos = new ArrayList<Video>(); 
		Iterator<XML> videosIterator = videosXML.getChildrenIterator("video");
		while (videosIterator.hasNext())
			loadVideo(videos, videosIterator.next());
		
		// update the tour
		tour.lastVideosTimestamp = lastVideosTimestamp;
		
		// notify listeners
		dispatchEventOnMainThread(new TourEvent(tour, VideosLoaded, videos));
	}

	//***********************************************************************************
	// Handle Video
	//***********************************************************************************	
	void loadVideo(ArrayList<Video> videos, XML videoXML)
	{
		Video video = new Video();
		video.video_id = videoXML.getChildLong("id", 0);
		video.timestamp = videoXML.getChildLong("timestamp", 0);
		video.caption = videoXML.getChildString("caption", "");
		video.thumbnail = videoXML.getChildString("thumbnail", "");
		// The Android source is preferred, then the iOS source, then an empty string.
		video.source = videoXML.getChildString("source_android", videoXML.getChildString("source_ios", ""));
		video.mpx_id = videoXML.getChildString("sbs_id", "");
		// The type falls back to Video.Video_Type_Other when the element is missing.
		video.type = videoXML.getChildString("type", Video.Video_Type_Other);
		video.duration = videoXML.getChildLong("duration", 0);
		videos.add(video);
	}

}
