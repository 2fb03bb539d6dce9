package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

/**
 * A loader of one kind of tour data: fills URL templates for the tour and its stages, reads
 * texts in the reader's language, and can be switched off.
 */
public class BaseLoader extends XMLLoader
{
	public Tour tour;
	public String template;
	public long delay;
	public String language;
	public boolean useLanguage;
	public String region;

	private boolean enabled = true;

	/**
	 * Texts are read in the language unless it is English (see localizedStringFromXMLKeyDefault).
	 */
	public void setLanguage(String value)
	{
		language = value;
		useLanguage = (value != null && value.length() > 0 && !value.equalsIgnoreCase("en"));
	}

	/**
	 * A disabled loader keeps its requests but fetches nothing until enabled again, which fetches
	 * them at once.
	 */
	public void setEnabled(boolean value)
	{
		if (value == enabled) return;
		enabled = value;
		if (enabled) updateNow();
	}

	@Override
	protected boolean canLoad()
	{
		return enabled;
	}

	/**
	 * Replaces $TOUR_ID$ with the tour's id. Null stays null.
	 */
	public String stringFromTemplate(String template)
	{
		return stringFromTemplateAndTourID(template, (tour != null) ? tour.tour_id : 0);
	}

	public String stringFromTemplateAndTourID(String template, long tourID)
	{
		if (template == null) return null;
		return template.replace("$TOUR_ID$", "" + tourID);
	}

	/**
	 * Also replaces $STAGE_NUMBER$ with the stage's key number (its number counting the prologue
	 * as 0).
	 */
	public String stringFromTemplateAndStage(String template, Stage stage)
	{
		String result = stringFromTemplate(template);
		if (result == null) return null;
		return result.replace("$STAGE_NUMBER$", "" + stage.getKeyNumber());
	}

	/**
	 * The child text "key_<language>" when the language is in use and that child has text,
	 * otherwise the child "key", otherwise the default.
	 */
	public String localizedStringFromXMLKeyDefault(XML xml, String key, String def)
	{
		if (useLanguage && language != null)
		{
			String localized = xml.getChildString(key + "_" + language, "");
			if (localized.length() > 0) return localized;
		}
		return xml.getChildString(key, def);
	}
}
