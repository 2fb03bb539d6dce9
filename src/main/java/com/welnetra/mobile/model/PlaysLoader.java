package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Loads a stage's live commentary (plays/stage$STAGE_NUMBER$plays.xml):
 *
 *   <plays version="4">
 *     <play>
 *       <id>17</id>
 *       <time>1719999900000</time>             when it was written (ms)
 *       <distanceToGo>38.5</distanceToGo>      miles, optional
 *       <title>Attack!</title>                 optional; title_<language> for other languages
 *       <comment>Galli goes clear ...</comment>   comment_<language> for other languages
 *       <image>https://...</image>             optional
 *       <video>https://...</video>             optional
 *       <region>AU</region>                    optional: shown only to readers in that region
 *     </play>
 *   </plays>
 *
 * Plays come out newest first.
 */
public class PlaysLoader extends BaseLoader
{
	public static final String PlaysLoaded = "PlaysLoader_PlaysLoaded";

	public String getPlaysURL(Stage stage)
	{
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadPlays(Stage stage)
	{
		String url = getPlaysURL(stage);
		if (url.length() > 0) loadString(url, stage, XMLLoader.RetryForever, delay);
	}

	public void unloaded(Stage stage)
	{
		killRequestForData(stage);
		flushMemoryVersionsForURL(getPlaysURL(stage));
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML playsXML = xml.getChild("plays");
		if (playsXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		Play.Plays plays = new Play.Plays();
		plays.version = playsXML.getAttributeLong("version", loadedVersion);
		for (XML playXML : playsXML.getChildren("play"))
		{
			String playRegion = playXML.getChildString("region", "");
			if (playRegion.length() > 0 && (region == null || !playRegion.equalsIgnoreCase(region))) continue;

			Play play = new Play();
			play.play_id = playXML.getChildLong("id", 0);
			play.date = new Date(playXML.getChildLong("time", 0));
			play.distanceToGo = playXML.getChildDouble("distanceToGo", 0);
			play.title = localizedStringFromXMLKeyDefault(playXML, "title", "");
			play.comment = localizedStringFromXMLKeyDefault(playXML, "comment", "");
			play.imageURL = playXML.getChildString("image", "");
			play.videoURL = playXML.getChildString("video", "");
			plays.allPlays.add(play);
		}
		Collections.sort(plays.allPlays, new Comparator<Play>()
		{
			public int compare(Play lhs, Play rhs)
			{
				long l = lhs.getTimestamp();
				long r = rhs.getTimestamp();
				return (l < r) ? 1 : ((l > r) ? -1 : 0);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, PlaysLoaded, plays));
	}
}
