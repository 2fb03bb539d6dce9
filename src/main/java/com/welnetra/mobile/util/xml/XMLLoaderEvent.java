package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.Event;

/**
 * Sent to the listener given to XMLLoader.loadString. xml is the parsed document on
 * XMLLoader_Loaded and null on XMLLoader_Error; data is the data passed with the request.
 */
public class XMLLoaderEvent extends Event
{
	public static final String Loaded = "XMLLoader_Loaded";
	public static final String Error = "XMLLoader_Error";

	public XML xml;

	public XMLLoaderEvent(String type, XML xml, Object data)
	{
		super(type, data);
		this.xml = xml;
	}
}
