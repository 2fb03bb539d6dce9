package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.Event;

/**
 * KeyValueLoader_Loaded or KeyValueLoader_Error for one dictionary. The loader is the event's
 * host, and data is the dictionary as well.
 */
public class KeyValueLoaderEvent extends Event
{
	public KeyValueDictionary dictionary;

	public KeyValueLoaderEvent(KeyValueLoader loader, KeyValueDictionary dictionary, String type)
	{
		super(type, dictionary);
		this.host = loader;
		this.dictionary = dictionary;
	}
}
