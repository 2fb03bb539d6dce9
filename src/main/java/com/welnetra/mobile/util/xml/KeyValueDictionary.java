package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * String keys and values that remember the order in which keys were first added. Any change of
 * contents dispatches Changed (synchronously, on the thread making the change).
 */
public class KeyValueDictionary extends EventDispatcher
{
	public static final String Changed = "KeyValueDictionary_Changed";

	private final HashMap<String, String> values = new HashMap<String, String>();
	private final ArrayList<String> keys = new ArrayList<String>();

	public KeyValueDictionary()
	{
	}

	public synchronized String valueForKey(String key)
	{
		return values.get(key);
	}

	public String valueForKeyWithDefault(String key, String def)
	{
		String value = valueForKey(key);
		return value != null ? value : def;
	}

	/**
	 * true/yes/1 and false/no/0, in any case; a missing key or any other value gives the default.
	 */
	public boolean booleanForKeyWithDefault(String key, boolean def)
	{
		String value = valueForKey(key);
		if (value == null) return def;
		value = value.trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) return true;
		if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) return false;
		return def;
	}

	/**
	 * A null value removes the key.
	 */
	public void setValue(String key, String value)
	{
		if (key == null) return;
		synchronized (this)
		{
			String old = values.get(key);
			if (value == null)
			{
				if (old == null) return;
				values.remove(key);
				keys.remove(key);
			}
			else
			{
				if (value.equals(old)) return;
				if (old == null) keys.add(key);
				values.put(key, value);
			}
		}
		dispatchEvent(Changed);
	}

	public synchronized int numKeys()
	{
		return keys.size();
	}

	public synchronized List<String> keysInOrderAdded()
	{
		return new ArrayList<String>(keys);
	}

	public void deleteAllKeys()
	{
		synchronized (this)
		{
			if (keys.size() == 0) return;
			values.clear();
			keys.clear();
		}
		dispatchEvent(Changed);
	}

	/**
	 * Empties the dictionary without telling anyone.
	 */
	public synchronized void reset()
	{
		values.clear();
		keys.clear();
	}

	/**
	 * Replaces all contents at once, with one Changed when anything differs.
	 */
	void replaceAll(List<String> newKeys, HashMap<String, String> newValues)
	{
		synchronized (this)
		{
			if (keys.equals(newKeys) && values.equals(newValues)) return;
			keys.clear();
			keys.addAll(newKeys);
			values.clear();
			values.putAll(newValues);
		}
		dispatchEvent(Changed);
	}
}
