package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Collections;
import java.util.Comparator;

/**
 * Loads a stage's videos (videos/stage$STAGE_NUMBER$videos.xml), written like the tour's videos
 * file:
 *
 *   <videos version="2">
 *     <video>
 *       <id>7</id>
 *       <timestamp>1720010000000</timestamp>   when it was published (ms)
 *       <caption>...</caption>
 *       <thumbnail>https://...</thumbnail>
 *       <source_android>https://...</source_android>   (source_ios when there is no Android one)
 *       <sbs_id>...</sbs_id>                   optional
 *       <type>recap</type>                     "replay", "recap" or anything else
 *       <duration>95000</duration>             ms
 *     </video>
 *   </videos>
 *
 * Videos come out newest first. Each <video> is read by TourVideosLoader.loadVideo; VideosLoaded is
 * that class's event name too.
 */
public class VideosLoader extends TourVideosLoader
{
	public String getVideosURL(Stage stage)
	{
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadVideos(Stage stage)
	{
		String url = getVideosURL(stage);
		if (url.length() > 0) loadString(url, stage, XMLLoader.RetryForever, delay);
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getVideosURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data)
	{
		XML videosXML = xml.getChild("videos");
		if (videosXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		Video.Videos videos = new Video.Videos();
		videos.version = videosXML.getAttributeLong("version", loadedVersion);
		for (XML videoXML : videosXML.getChildren("video"))
		{
			loadVideo(videos.allVideos, videoXML);
		}
		Collections.sort(videos.allVideos, new Comparator<Video>()
		{
			public int compare(Video lhs, Video rhs)
			{
				return (lhs.timestamp < rhs.timestamp) ? 1 : ((lhs.timestamp > rhs.timestamp) ? -1 : 0);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, VideosLoaded, videos));
	}
}
