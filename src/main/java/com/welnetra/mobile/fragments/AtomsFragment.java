/*
 * Loads an Atom feed through an AtomLoader and renders its items as one HTML page in the inherited
 * web view. update creates the loader only once, when getURL is non-empty, subscribes to its
 * loaded event and starts it with getDelay; that event calls update again, which turns the
 * loader's items into HTML via createContent. createContent escapes each item, picks one of four
 * layouts by whether a link and a date exist, and fills the template's body and colour
 * placeholders. With getURL returning an empty string, as it does here, no loader is created and
 * nothing is shown.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;
import com.welnetra.mobile.model.AtomLoader;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AtomsFragment extends WebViewFragment
{
	private AtomsLoadedHandler atomsLoadedHandler = new AtomsLoadedHandler();
	
	/**
	 * Static, so every instance shares it; getDelay returns it in seconds and the value is passed
	 * to the loader's start call.
	 */
	public static int defaultDelayInSeconds = 300;
	
	/**
	 * Placeholders between dollar signs are replaced in createContent: the body with the items'
	 * markup and the three colours with hex strings from colour resources.
	 */
	String TEMPLATE = "" +
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
			"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
			"<head>\n" +
			"<meta name = \"viewport\" content = \"width = device-width\"/>\n" +
			"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
			"<title>Cycling News</title>\n" +
			"<style type=\"text/css\">\n" +
			"body {\n" +
			"font-family: Arial, Helvetica, sans-serif;\n" +
			"background-color: $BACKGROUND_COLOR$;\n" +
			"color: $TEXT_COLOR$;\n" +
			"margin-left: 10px;\n" +
			"margin-top: 10px;\n" +
			"margin-right: 10px;\n" +
			"margin-bottom: 10px;\n" +
			"font-size: 100%;\n" +
			"}\n" +
			".title_text {\n" +
			"color: $LINK_COLOR$;\n" +
			"font-weight: bold;\n" +
			"}\n" +
			"a:link {color:$LINK_COLOR$;}\n" +
			"a:visited {color:$LINK_COLOR$;}\n" +
			"a:hover {color:$LINK_COLOR$;}\n" +
			"a:active {color:$LINK_COLOR$;}\n" +
			"</style>\n" +
			"</head>\n" +
			"<body>$BODY$</body>\n" +
			"</html>";
	
	private AtomLoader loader;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Links in the rendered feed are to open in Chrome rather than inside the web view.
		this.alwaysLoadLinksInChrome = true;
		// Calling update here starts the loader as soon as the fragment is created, before any
		// view exists.
		this.update();
	}
	
	@Override
	protected int getBackgroundColor() {
		return this.getResources().getColor(R.color.atom_view_background_color);
	}
	
	protected int getDelay() {
		return defaultDelayInSeconds;
	}
	
	@Override
	protected void update() {
		if (this.getActivity() == null) return;
		// The null check keeps update idempotent: later calls, including those from the loaded
		// event, reuse the running loader.
		if (this.loader == null && this.getURL().length() > 0) {
			this.loader = new AtomLoader();
			this.loader.addEventListener("AtomLoader_AtomsLoaded", this.atomsLoadedHandler);
			this.loader.start(this.getURL(), this.getDelay());
			this.showSpinner(true);	
		}
		// The web view may not exist yet, and an empty item list leaves whatever is already shown
		// untouched.
		if (this.webView != null && this.loader != null) {
			if (this.loader.items.size() > 0) {
				this.loadHtml(this.createContent(this.loader.items));
			}
		}
	}
	
	@Override
	protected String getURL() {
		return "";
	}
	
	String createContent(ArrayList<AtomItem> items) {
		// A new formatter per call, with default locale and time zone, producing weekday, month,
		// day, hour and zone.
		DateFormat dateFormat = new SimpleDateFormat("EEEE, LLLL d, h:mm a zzz");
		String body = "";
		for (AtomItem item : items) {
			String title = TextUtils.htmlEncode(item.title);
			String description = TextUtils.htmlEncode(item.description);
			// pubDate is taken as epoch milliseconds; zero or less means no date, so no italic
			// date line is written.
			Date date = item.pubDate > 0 ? new Date(item.pubDate) : null;
			String dateString = null;
			if (date != null) {
				dateString = dateFormat.format(date);
			}
			// Four layouts follow from link and date presence; an item with a link but pubDate 0
			// takes the second branch, giving a linked bold title and the description with no
			// date.
			if (item.link != null && item.link.length() > 0 && dateString != null) {
				body += "<span style=''><a href=\"" + TextUtils.htmlEncode(item.link) + "\"><b>" + title + "</b></a></span><br/><i>" + dateString + "</i><p>" + description + "</p><hr/>";
			} else if (item.link != null && item.link.length() > 0) {
				body += "<span style=''><a href=\"" + TextUtils.htmlEncode(item.link) + "\"><b>" + title + "</b></a></span><p>" + description + "</p><hr/>";
			} else if (dateString != null) {
				body += "<span style=''><b>" + title + "</b></span><br/><i>" + dateString + "</i><p>" + description + "</p><hr/>";
			} else {
				body += "<span style=''><b>" + title + "</b></span><p>" + description + "</p><hr/>";
			}
		}
		// The body is substituted first, then the three colours converted from resource ints by
		// intToHexColor.
		return this.TEMPLATE
			.replace("$BODY$", body)
			.replace("$BACKGROUND_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_background_color)))
			.replace("$TEXT_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_text_color)))
			.replace("$LINK_COLOR$", StringUtils.intToHexColor(this.getResources().getColor(R.color.atom_view_link_color)));
	}
	

	@Override
	public void setData(Object data) {
		// We don't need this.		
	}
	
	/**
	 * Called when the loader finishes, so update can render the newly loaded items.
	 */
	private class AtomsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event e) {
			AtomsFragment.this.update();
		}
	}
}
