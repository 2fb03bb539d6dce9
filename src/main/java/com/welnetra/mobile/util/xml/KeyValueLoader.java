package com.welnetra.mobile.util.xml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads a key/value document into the KeyValueDictionary passed as the request's data, then
 * dispatches KeyValueLoader_Loaded (or KeyValueLoader_Error) with that dictionary.
 *
 * The document's root element may have any name. Each child element with a key attribute is one
 * entry; its text is the value (a value attribute, when present, wins):
 *
 *   <keyvalues>
 *     <item key="show_start_times">true</item>
 *     <item key="1|||Rate this app" value="rate"/>
 *   </keyvalues>
 *
 * A later entry with the same key replaces the value and keeps the first position.
 */
public class KeyValueLoader extends XMLLoader
{
	public static final String Loaded = "KeyValueLoader_Loaded";
	public static final String Error = "KeyValueLoader_Error";

	public KeyValueLoader()
	{
	}

	/**
	 * Fills the dictionary from XML text, replacing what it held. Text that is missing or not XML
	 * leaves the dictionary unchanged.
	 */
	public static void loadDictionaryFromXML(KeyValueDictionary dictionary, String xmlText)
	{
		if (dictionary == null || xmlText == null) return;
		try
		{
			loadDictionaryFromXML(dictionary, XML.parse(xmlText));
		}
		catch (Exception e)
		{
		}
	}

	static void loadDictionaryFromXML(KeyValueDictionary dictionary, XML xml)
	{
		ArrayList<String> keys = new ArrayList<String>();
		HashMap<String, String> values = new HashMap<String, String>();
		for (XML root : xml.getChildren())
		{
			for (XML item : root.getChildren())
			{
				String key = item.getAttributeString("key", null);
				if (key == null || key.length() == 0) continue;
				String value = item.getAttributeString("value", item.getText());
				if (!values.containsKey(key)) keys.add(key);
				values.put(key, value);
			}
		}
		dictionary.replaceAll(keys, values);
	}

	/**
	 * Fetches the URL once into the dictionary.
	 */
	public void loadDictionaryFromURL(KeyValueDictionary dictionary, String url)
	{
		loadString(url, dictionary, RetryNever, 0);
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		KeyValueDictionary dictionary = (KeyValueDictionary) data;
		loadDictionaryFromXML(dictionary, xml);
		dispatchEvent(new KeyValueLoaderEvent(this, dictionary, Loaded));
	}

	@Override
	protected void loadErrorXMLWithData(XML xml, Object data) throws Exception
	{
		dispatchEvent(new KeyValueLoaderEvent(this, (KeyValueDictionary) data, Error));
	}
}
