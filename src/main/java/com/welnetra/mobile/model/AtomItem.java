package com.welnetra.mobile.model;

/**
 * One news item of a feed; pubDate in ms (0 when unknown).
 */
public class AtomItem
{
	public String title;
	public String description;
	public long pubDate;
	public String link;
}
