/*
 * Static helpers that read strings, drawables, colors, bitmaps, density and orientation through a
 * shared Context, returning a fallback instead of throwing when the context is null or a lookup
 * fails. Every string read passes through replaceWelneTra, so a configured replacement name shows
 * up everywhere. Lookups by name ask the Delegate first and then resolve the resource identifier
 * from the package.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ResourceUtils 
{
	/**
	 * Null or empty leaves every string unchanged.
	 */
	public static String welneTraReplacement;
	public static Context context;
	/**
	 * Asked first by getResourceString(String); a null answer falls through to the app resources.
	 */
	public static Delegate delegate;
	
	private static String replaceWelneTra(String text)
	{
		// replace inserts welneTraReplacement literally, so '$' and '\' have no special
		// meaning. Example: "Tour Tracker" becomes "My App".
		if (welneTraReplacement != null && welneTraReplacement.length() > 0 && text.contains("Tour Tracker"))
		{
			text = text.replace("Tour Tracker", welneTraReplacement);
		}
		
		return text;
	}
	
	/**
	 * Every occurrence of find is replaced, after the name replacement; a missing resource gives
	 * "".
	 */
	public static String getResourceString(int resourceId, String find, String replace)
	{
		return getResourceString(resourceId).replace(find, replace);
	}

	public static String getResourceString(int resourceId, String find, long number)
	{
		return getResourceString(resourceId).replace(find, "" + number);
	}
	
	/**
	 * Null arrays or arrays of different lengths apply no replacements. Pairs are applied in
	 * order, so text produced by one pair can be matched by a later find.
	 */
	public static String getResourceString(int resourceId, String[] find, String[] replace)
	{
		String result = getResourceString(resourceId);
		
		if (find != null && replace != null && find.length == replace.length)
		{
			for (int i = 0; i < find.length; i++)
			{
				result = result.replace(find[i], replace[i]);
			}
		}
		
		return result;
	}
	
	public static String getResourceString(int resourceId) 
	{
		try 
		{
			// A null context gives ""; an id that is not found throws, and that exception is
			// caught so the method also returns "".
			return (context != null) ? replaceWelneTra(context.getResources().getString(resourceId)) : "";
		} 
		catch (Exception ex) 
		{
		}

		return "";
	}
	
	/**
	 * The default is used only when the lookup gives an empty string, and the default goes through
	 * the same name replacement.
	 */
	public static String getResourceString(int resourceId, String defaultValue)
	{
		String result = getResourceString(resourceId);
		
		if (result == null || result.length() == 0)
		{
			return replaceWelneTra(defaultValue);
		}
		
		return result;
	}

	public static String getResourceString(String stringId) 
	{
		try 
		{
			// Both "R.string.title" and "title" resolve to the key "title".
			stringId = stringId.replace("R.string.", "");
			
			if (delegate != null)
			{
				String localized = delegate.localizedStringForKey(stringId);
				
				if (localized != null)
				{
					return replaceWelneTra(localized);
				}
			}
			
			// A name that is not found gives identifier 0; the getString call on it throws and the
			// method returns "".
			int resourceId = getResourceIdentifier(stringId, "string");
			
			return (context != null) ? replaceWelneTra(context.getResources().getString(resourceId)) : "";
		} 
		catch (Exception ex) 
		{
		}

		return "";
	}

	public static String getResourceString(String stringId, String defaultValue)
	{
		String result = getResourceString(stringId);
		
		if (result == null || result.length() == 0)
		{
			return replaceWelneTra(defaultValue);
		}
		
		return result;
	}

	/**
	 * 0 means not found or no context; Android never assigns 0 to a real resource.
	 */
	public static int getResourceIdentifier(String name, String type)
	{
		int resourceId = 0;

		try
		{
			resourceId = (context != null) ? context.getResources().getIdentifier(name, type, context.getPackageName()) : 0;
		}
		catch (Exception e)
		{
		}

		return resourceId;
	}

	public static int getDrawableResourceIdentifier(String name)
	{
		return getResourceIdentifier(name, "drawable");
	}

	public static int getStringResourceIdentifier(String name)
	{
		return getResourceIdentifier(name, "string");
	}
	
	public static Drawable getResourceDrawable(int resourceId)
	{
		Drawable drawable = null;

		try
		{
			drawable = (context != null) ? context.getResources().getDrawable(resourceId) : null;
		}
		catch (Exception e)
		{
		}

		return drawable;
	}

	public static Drawable getResourceDrawable(String name)
	{
		Drawable drawable = null;

		try
		{
			int resourceId = getDrawableResourceIdentifier(name);
			// Only a positive identifier is loaded, so an unknown name returns null without a
			// second lookup.
			drawable = (resourceId > 0 && context != null) ? getResourceDrawable(resourceId) : null;
		}
		catch (Exception e)
		{
		}

		return drawable;
	}

	public static float getDensity()
	{
		// 1 is the fallback density when there is no context or reading the display metrics fails.
		float density = 1;

		try
		{
			if (context != null)
			{
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				density = metrics.density;
			}
		}
		catch (Exception e)
		{
		}

		return density;
	}

	public static int getColor(int resourceId)
	{
		try
		{
			return (context != null) ? context.getResources().getColor(resourceId) : 0xffffff;
		}
		catch (Exception ex)
		{
		}

		return 0xffffffff;
	}

	public static Bitmap decodeResource(int resourceId)
	{
		Bitmap bitmap = null;

		try
		{
			// Returns null when there is no context, when decoding throws, or when BitmapFactory
			// cannot decode the resource.
			bitmap = (context != null) ? BitmapFactory.decodeResource(context.getResources(), resourceId) : null;
		}
		catch (Exception ex)
		{
		}

		return bitmap;
	}

	public static int getOrientation()
	{
		// Portrait is the fallback when there is no context or reading the configuration fails.
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		
		try
		{
			orientation = context != null ? context.getResources().getConfiguration().orientation : Configuration.ORIENTATION_PORTRAIT;
		}
		catch (Exception e)
		{
			
		}
		
		return orientation;
	}
	
	/**
	 * Supplies localized text by key. Returning null for a key hands it to the app's string
	 * resources.
	 */
	public interface Delegate
	{
		String localizedStringForKey(String key);
	}
}
