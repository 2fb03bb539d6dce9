package com.welnetra.mobile.model;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

/**
 * A video advert played before a video. reportURL is called when it starts and completeURL when
 * it ends; clickURL opens on a tap.
 *
 * As an info string (the form of param preroll_info_mobile and of the intent extra):
 * "videoURL|...||clickURL|...||reportURL|...||completeURL|...", keys in any order, empty ones left
 * out.
 */
public class Advertisement
{
	public String videoURL;
	public String clickURL;
	public String reportURL;
	public String completeURL;

	public String toInfoString()
	{
		String s = "";
		s = append(s, "videoURL", videoURL);
		s = append(s, "clickURL", clickURL);
		s = append(s, "reportURL", reportURL);
		s = append(s, "completeURL", completeURL);
		return s;
	}

	public static Advertisement fromInfoString(String info)
	{
		KeyValueDictionary dictionary = StringUtils.dictionaryFromInfoString(info);
		Advertisement advertisement = new Advertisement();
		advertisement.videoURL = dictionary.valueForKey("videoURL");
		advertisement.clickURL = dictionary.valueForKey("clickURL");
		advertisement.reportURL = dictionary.valueForKey("reportURL");
		advertisement.completeURL = dictionary.valueForKey("completeURL");
		return advertisement;
	}

	private static String append(String s, String key, String value)
	{
		if (value == null || value.length() == 0) return s;
		return (s.length() > 0 ? s + "||" : s) + key + "|" + value;
	}
}
