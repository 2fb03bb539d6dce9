/*
 * Builds a URL from the template and the last handle given to loadHandle, and fetches it with
 * endless retries. Each tweet with text becomes a feed item, and the items are sorted newest first
 * before one event carries the list to main-thread listeners.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Loads the posts of one social media handle (template tweets/$HANDLE$.xml) as feed items, newest
 * first, and dispatches TweetsLoader_TweetsLoaded with them:
 *
 *   <tweets>
 *     <tweet>
 *       <time>1720000000000</time>      ms
 *       <user>Race Radio</user>         item title
 *       <text>...</text>                item description
 *       <link>https://...</link>        optional
 *     </tweet>
 *   </tweets>
 */
public class TweetsLoader extends BaseLoader
{
	public static final String TweetsLoaded = "TweetsLoader_TweetsLoaded";

	private String handle;

	public String getTweetsURL()
	{
		// An empty result tells loadHandle to skip the request.
		if (template == null || template.length() == 0 || handle == null) return "";
		return stringFromTemplate(template).replace("$HANDLE$", handle);
	}

	public void loadHandle(String value)
	{
		// Stored before the URL is built, so getTweetsURL and a later unloaded use this handle.
		handle = value;
		String url = getTweetsURL();
		if (url.length() > 0) loadString(url, null, XMLLoader.RetryForever, delay);
	}

	public void unloaded()
	{
		killAllRequests();
		flushMemoryVersionsForURL(getTweetsURL());
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
		XML tweetsXML = xml.getChild("tweets");
		if (tweetsXML == null) return;

		ArrayList<AtomItem> items = new ArrayList<AtomItem>();
		for (XML tweetXML : tweetsXML.getChildren("tweet"))
		{
			AtomItem item = new AtomItem();
			item.pubDate = tweetXML.getChildLong("time", 0);
			item.title = tweetXML.getChildString("user", "");
			item.description = tweetXML.getChildString("text", "");
			item.link = tweetXML.getChildString("link", "");
			// Tweets without text are dropped; a missing time, user or link defaults to 0 or an
			// empty string.
			if (item.description.length() > 0) items.add(item);
		}
		Collections.sort(items, new Comparator<AtomItem>()
		{
			public int compare(AtomItem lhs, AtomItem rhs)
			{
				// Descending by pubDate, so times 200 and 100 come out as 200, 100, and a tweet
				// with no time (0) sorts last.
				return (lhs.pubDate < rhs.pubDate) ? 1 : ((lhs.pubDate > rhs.pubDate) ? -1 : 0);
			}
		});

		dispatchEventOnMainThread(new Event(TweetsLoaded, items));
	}
}
