package com.welnetra.mobile.model;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

///////////////////////////////////////////////////////////////
//
// AtomLoader
//
///////////////////////////////////////////////////////////////

public class AtomLoader extends XMLLoader
{
	///////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////

    public static final String AtomsLoaded                          = "AtomLoader_AtomsLoaded";

	///////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////
	
    public ArrayList<AtomItem> items = new ArrayList<AtomItem>();
	
	/**
	 * This stays null until the first feed is processed. A channel without lastBuildDate yields
	 * "", so every such load is parsed.
	 */
	private String lastBuildDate;

	///////////////////////////////////////////////////////////////
	// Member Methods
	///////////////////////////////////////////////////////////////
	
	public void start(String url, long updateMS)
	{
		// The loader retries forever and reloads every updateMS milliseconds.
		loadString(url, null, XMLLoader.RetryForever, updateMS);
	}

	@Override
	protected void loadFromXMLWithData(XML xml, Object userData) throws Exception
	{
		// Ensure it's valid
		XML rss = xml.getChild("rss");
		if (rss == null)
		{
			return;
		}
		
		// Get channel node in news feed
		XML channel = rss.getChild("channel");
		if (channel == null)
		{
			return;
		}
		
		// Check for latest build date
		String latestBuildDate = channel.getChildString("lastBuildDate", "");
		
		// Return if we've already got it
		if ( lastBuildDate != null && latestBuildDate.length() > 0 && latestBuildDate.equalsIgnoreCase(lastBuildDate) )
		{
			// An unchanged build date (compared case-insensitively) skips parsing entirely, and no
			// AtomsLoaded event is sent.
			return;
		}
		
		// Cache it
		lastBuildDate = latestBuildDate;
		
		// Clear out old items
		items.clear();
		
        // Parse item nodes
        ArrayList<XML> itemXMLs = channel.getChildren("item");
        // results mirrors items for this load only. The event is dispatched even when it is empty.
        ArrayList<AtomItem> results = new ArrayList<AtomItem>();

        for (XML itemXML : itemXMLs)
        {
        	// Pub date (set default to blank)
        	String pubDateString	= itemXML.getChildString("pubDate", "");
        	
        	// Create date if we have them
        	Date pubDate	= pubDateString.length() > 0 ? getDateFromString(pubDateString) : null;
        	// A missing or unparseable pubDate is stored as 0.
        	long dateLong	= pubDate != null ? pubDate.getTime() : 0;

        	// Title (default to blank)
        	String title	= itemXML.getChildString("title", "");
            // Items without a title, or without a description, are skipped entirely.
            if (title.length() == 0)
            {
                continue;
            }
            
            // Convert HTML value
            title = StringEscapeUtils.unescapeHtml3(title);

        	// Description (default to blank)
            String desc		= itemXML.getChildString("description", "");
            if (desc.length() == 0)
            {
                continue;
            }
            
            // Convert HTML values
            desc = StringEscapeUtils.unescapeHtml3(desc);

            // Create item and add it in
            AtomItem item   = new AtomItem();
            item.title      = title;
            item.description= desc;
            item.pubDate    = dateLong;
            item.link       = itemXML.getChildString("link", "");
            
            this.items.add(item);
            results.add(item);
        }
        
        // Dispatch event we have loaded news
    	dispatchEventOnMainThread(new Event(AtomsLoaded, results));
	}
	
	Date getDateFromString(String str)
	{
		try
		{
			// SimpleDateFormat should expand 'GMT' but doesn't handle 'AEST'
			// Replace AEST with what it represents
			if (str.contains("AEST"))
			{
				// Only " AEST" with its leading space is rewritten, e.g. "Mon, 22 Sep 2014
				// 18:20:00 AEST" becomes "... GMT+10:00".
				str = str.replace(" AEST", " GMT+10:00");
				
		        // 'Mon, 22 Sep 2014 18:20:00 GMT+10:00'
		        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		        dateFormat.setLenient(true);
		        
		        return dateFormat.parse(str);
			}
			else
			{
		        // 'Fri, 20 Sep 2014 10:00:00 GMT'
		        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		        dateFormat.setLenient(true);
		        
		        return dateFormat.parse(str);
			}
		}
		catch (Exception e)
		{			
			// A parse failure returns null, which the caller stores as pubDate 0.
			return null;
		}
	}
}
