package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////
//
// WeatherFragment
//
///////////////////////////////////////////////////////////////

public class WeatherFragment extends BaseListFragment
{
	///////////////////////////////////////////////////////////////
	// WeatherFragment Methods
	///////////////////////////////////////////////////////////////
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set base class params
		baseName = "WeatherViewController";
        
		// Set title
		setTitle(R.string.weather_title);

		// Update now
		update();
    }
	
 	/**
 	 * Returns the raw "iconLink" entry with no formatting, or whatever the dictionary gives for a
 	 * missing key.
 	 */
 	public static String getIconURL(Stage stage)
 	{
 		KeyValueDictionary weather = getWeatherDictionary(stage);

 		String iconLink = weather.valueForKey("iconLink");
 		
 		return iconLink;
 	}
 	
 	/**
 	 * The stored reading is in Celsius. The result is "" when the reading is missing or doesn't
 	 * parse.
 	 */
 	public static String getTemperature(Stage stage)
 	{
 		// Get weather dict
 		KeyValueDictionary weather = getWeatherDictionary(stage);
 		
 		// Get temperature string in Celsius
		String str = weather.valueForKey("temperature");
		
		// Convert to Fahrenheit
		return new TemperatureFormatter().format(str);
 	}
     
	/**
	 * Parses the tracker param for this stage, e.g. key number 3 reads "current_weather_stage_3".
	 * A missing param is parsed from "".
	 */
	public static KeyValueDictionary getWeatherDictionary(Stage stage)
	{
		// Get key for stage
 		String key = getKeyForStage(stage);
		
		// Get weather param info
    	String weatherInfo		= Tracker.getInstance().getParamStringForKey(key, "");
    	KeyValueDictionary dict	= StringUtils.dictionaryFromInfoString(weatherInfo);
    	
 		return dict;
 	}
 	
 	private static String getKeyForStage(Stage stage)
 	{
 		// e.g. current_weather_stage_1
 		String key = "current_weather_stage_KEYNUMBER";

 		// Replace key number
 		key = key.replace("KEYNUMBER", "" + stage.getKeyNumber());

 		return key;
 	}
	
	@Override
	public void setData(Object data)
	{
		super.setData(data);
	}

	@Override
	protected void update()
	{
		// Get activity
		Activity activity = getActivity();
		// update() can run before the fragment is attached or created, or before a stage is set.
		// Each guard leaves the current list untouched.
		if (activity == null)
		{
			return;
		}
		    	
    	// Ensure create has been called
    	if (!created)
    	{
    		return;
    	}
    	
    	// Ensure we have a stage
    	if (stage == null)
    	{
    		return;
    	}
    	
    	// Get weather for stage
    	KeyValueDictionary weather = getWeatherDictionary(stage);
    	
    	// Create items list
    	ArrayList<BaseArrayAdapterItem> itemList = new ArrayList<BaseArrayAdapterItem>();
		
    	// Add conditions
    	add(itemList, R.string.weather_conditions, "description", weather, null, Tracker.getInstance().getLanguage());
    	
    	// Add temperature
    	add(itemList, R.string.weather_temperature, "temperature", weather, new TemperatureFormatter(), Tracker.getInstance().getLanguage());
    	
    	// Add humidity
    	add(itemList, R.string.weather_humidity, "humidity", weather, new HumidityFormatter(), Tracker.getInstance().getLanguage());

    	// Add wind speed
    	add(itemList, R.string.weather_wind_speed, "windSpeed", weather, new WindSpeedFormatter(), Tracker.getInstance().getLanguage());
    	
    	// Add wind direction
    	add(itemList, R.string.weather_wind_direction, "windDirection", weather, new WindDirectionFormatter(), Tracker.getInstance().getLanguage());
		
		// Create and set adapter
		setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), R.layout.climb_item_layout, true, itemList));
	}
	
	/**
	 * Adds one row, or nothing. For a two-letter non-English language the suffixed key is tried
	 * first, e.g. "description_fr". An empty localized value falls back to the default key.
	 */
	private void add(ArrayList<BaseArrayAdapterItem> itemList, int titleRes, String key, KeyValueDictionary weather, Formatter formatter, String language)
	{
		// Lookup default value
		String value = weather.valueForKey(key);
		
		// Lookup localized value, if language is not english
		if (language != null && language.length() == 2 && !language.equalsIgnoreCase("en"))
		{
			// Lookup localized value
			String localizedKey		= key + "_" + language;
			String localizedValue	= weather.valueForKey(localizedKey);

			// Use localized value if it exists
			if (localizedValue != null && localizedValue.length() > 0)
			{
				value = localizedValue;
			}
		}

		// Return nothing if no value
		if (value == null || value.length() <= 0)
		{
			return;
		}
				
		// Format value if given a formatter
		if (formatter != null)
		{
			// The formatter only ever sees a non-empty value. A formatter result of "" drops the
			// row below.
			value = formatter.format(value);
		}
		
		// Return nothing if no formatted value
		if (value.length() <= 0)
		{
			return;
		}
		
		// Add item to the list
		itemList.add(new BaseArrayAdapterItem(getResourceString(titleRes), null, value));
	}
	
	///////////////////////////////////////////////////////////////
	// Formatter
	///////////////////////////////////////////////////////////////
	
	static class Formatter
	{
		String format(String value)
		{
			// The base class has no format of its own, so every subclass must override it.
			throw new NullPointerException();
		}
	}
	
	static class TemperatureFormatter extends Formatter
	{
		String format(String value)
		{
			// Return nothing if null or empty
			if (value == null || value.length() == 0)
			{
				return "";
			}
			
			// Parse celsius value
			double fVal = StringUtils.parseDouble(value, -666.0);
			// -666.0 is the parse fallback. Any input that ends up equal to it is treated as
			// unparseable and hides the row.
			if (fVal == -666.0)
			{
				return "";
			}
			
			// Convert celsius value to fahrenheit
			return StringUtils.formatTemperature( Conversions.celsiusToFahrenheit(fVal) );
		}
	}

	static class HumidityFormatter extends Formatter
	{
		String format(String value)
		{
			// Return nothing if null or empty
			if (value == null || value.length() == 0)
			{
				return "";
			}
			
			// Appends a percent sign without checking the value, e.g. "65" becomes "65%".
			return value + "%";
		}
	}
	
	static class WindSpeedFormatter extends Formatter
	{
		String format(String value)
		{
			// Return nothing if null or empty
			if (value == null || value.length() == 0)
			{
				return "";
			}
			
			// Parse kph value
			double fVal = StringUtils.parseDouble(value, 0.0);
			// 0.0 doubles as the parse fallback. A calm reading of "0" is hidden exactly like
			// garbage input.
			if (fVal == 0.0)
			{
				return "";
			}
			
			// Convert kph to mph
			return StringUtils.formatSpeedDecimal( Conversions.kphToMph(fVal), true );
		}
	}
	
	static class WindDirectionFormatter extends Formatter
	{
		String format(String value)
		{
			// Return nothing if null or empty
			if (value == null || value.length() == 0)
			{
				return "";
			}
			
			// Only these eight compass codes match, ignoring case. Anything else, e.g. "NNE",
			// yields "" and the row is omitted.
			if (value.equalsIgnoreCase("n"))
			{
				return ResourceUtils.getResourceString(R.string.direction_north);
			}
			
			if (value.equalsIgnoreCase("e"))
			{
				return ResourceUtils.getResourceString(R.string.direction_east);
			}
			
			if (value.equalsIgnoreCase("s"))
			{
				return ResourceUtils.getResourceString(R.string.direction_south);
			}
			
			if (value.equalsIgnoreCase("w"))
			{
				return ResourceUtils.getResourceString(R.string.direction_west);
			}
			
			if (value.equalsIgnoreCase("nw"))
			{
				return ResourceUtils.getResourceString(R.string.direction_northwest);
			}

			if (value.equalsIgnoreCase("ne"))
			{
				return ResourceUtils.getResourceString(R.string.direction_northeast);
			}

			if (value.equalsIgnoreCase("sw"))
			{
				return ResourceUtils.getResourceString(R.string.direction_southwest);
			}

			if (value.equalsIgnoreCase("se"))
			{
				return ResourceUtils.getResourceString(R.string.direction_southeast);
			}

			// Unknown direction
			return "";
		}
	}
}
