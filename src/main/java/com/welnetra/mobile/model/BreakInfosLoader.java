package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the recorded race situations of a stage (gps/stage$STAGE_NUMBER$gps.xml), used to replay
 * it. Each entry is one moment, its groups as an info string (see BreakInfo):
 *
 *   <breakinfos version="12">
 *     <breakinfo time="1720000800000">n|break||d|20.5||g|0||b|12,43,52|||n|peloton||d|19.1||g|190</breakinfo>
 *   </breakinfos>
 *
 * Entries come out in time order.
 */
public class BreakInfosLoader extends BaseLoader
{
	public static final String BreakInfosLoaded = "BreakInfosLoader_BreakInfosLoaded";

	public String getBreakInfosURL(Stage stage)
	{
		return (template != null && template.length() > 0) ? stringFromTemplateAndStage(template, stage) : "";
	}

	public void loadBreakInfos(Stage stage)
	{
		String url = getBreakInfosURL(stage);
		if (url.length() > 0) loadString(url, stage, XMLLoader.RetryForever, delay);
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML breakInfosXML = xml.getChild("breakinfos");
		if (breakInfosXML == null || !(data instanceof Stage)) return;
		Stage stage = (Stage) data;

		BreakInfo.BreakInfos breakInfos = new BreakInfo.BreakInfos();
		breakInfos.version = breakInfosXML.getAttributeLong("version", loadedVersion);
		for (XML breakInfoXML : breakInfosXML.getChildren("breakinfo"))
		{
			BreakInfo breakInfo = new BreakInfo();
			breakInfo.timestamp = breakInfoXML.getAttributeLong("time", 0);
			breakInfo.breakInfo = breakInfoXML.getText();
			breakInfos.breakInfos.add(breakInfo);
		}
		Collections.sort(breakInfos.breakInfos, new Comparator<BreakInfo>()
		{
			public int compare(BreakInfo lhs, BreakInfo rhs)
			{
				return (lhs.timestamp < rhs.timestamp) ? -1 : ((lhs.timestamp > rhs.timestamp) ? 1 : 0);
			}
		});

		dispatchEventOnMainThread(new StageEvent(stage, BreakInfosLoaded, breakInfos));
	}
}
