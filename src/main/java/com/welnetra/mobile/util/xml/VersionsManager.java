package com.welnetra.mobile.util.xml;

import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Polls the server's versions file (remoteRoot + fileName) every delay seconds and tells the
 * loaders which files changed.
 *
 * The versions file lists one version per data file, by path relative to remoteRoot:
 *
 *   <versions>
 *     <file path="live/gps.xml" version="12"/>
 *   </versions>
 *
 * A file of the same form in the documents folder (localRoot + fileName) records the version of
 * each local copy that the loaders keep below localRoot; deleting it makes every copy count as
 * out of date.
 *
 * Events, all on the main thread: Loaded after the first successful poll, Error when the first
 * poll fails (later successes then report Updated), Updated (data: the changed paths) when a poll
 * finds changed versions, and UpdatingFile (data: the path) when a loader fetches a changed file.
 * With isFirstLaunch false, the local versions file, when there is one, stands in for the
 * server's until the first poll answers, and Loaded is sent at once.
 */
public class VersionsManager extends EventDispatcher
{
	public static final String Loaded = "VersionsManager_Loaded";
	public static final String Error = "VersionsManager_Error";
	public static final String Updated = "VersionsManager_Updated";
	public static final String UpdatingFile = "VersionsManager_UpdatingFile";

	private static final long kTimeout = 30;		// seconds

	public String localRoot = "";
	public String remoteRoot = "";
	public String fileName = "versions.xml";
	public boolean isFirstLaunch = true;

	/**
	 * When the versions were first loaded or last seen to change (ms).
	 */
	public long lastUpdateTime;

	private long delay = 30;						// seconds
	private HashMap<String, Long> remoteVersions;
	private HashMap<String, Long> localVersions;
	private boolean started;
	private boolean announced;
	private boolean polling;
	private int generation;
	private Runnable pollTimer;

	public VersionsManager()
	{
	}

	//***********************************************************************************
	// Control
	//***********************************************************************************

	public void setDelay(long seconds)
	{
		delay = seconds;
		synchronized (this)
		{
			// A waiting poll is moved to the new delay.
			if (started && pollTimer != null) schedulePoll(generation, delay);
		}
	}

	public void load()
	{
		final int gen;
		synchronized (this)
		{
			stopPolling();
			started = true;
			announced = false;
			remoteVersions = null;
			localVersions = null;
			gen = ++generation;
		}
		XMLLoader.runInBackground(new Runnable()
		{
			public void run()
			{
				HashMap<String, Long> local = readVersions(XMLLoader.readFile(localVersionsPath()));
				synchronized (VersionsManager.this)
				{
					if (gen != generation) return;
					localVersions = (local != null) ? local : new HashMap<String, Long>();
				}
				if (!isFirstLaunch && local != null)
				{
					XMLLoader.getMainHandler().post(new Runnable()
					{
						public void run()
						{
							synchronized (VersionsManager.this)
							{
								if (gen != generation || announced) return;
								remoteVersions = new HashMap<String, Long>(localVersions);
								announced = true;
								lastUpdateTime = System.currentTimeMillis();
							}
							dispatchEvent(Loaded);
						}
					});
				}
				poll(gen);
			}
		});
	}

	/**
	 * Stops polling and forgets all versions. Nothing on disk changes.
	 */
	public void reset()
	{
		synchronized (this)
		{
			stopPolling();
			generation++;
			started = false;
			announced = false;
			polling = false;
			remoteVersions = null;
			localVersions = null;
			lastUpdateTime = 0;
		}
	}

	public void updateNow()
	{
		int gen;
		synchronized (this)
		{
			if (!started) return;
			stopPolling();
			gen = generation;
		}
		poll(gen);
	}

	//***********************************************************************************
	// For the loaders
	//***********************************************************************************

	/**
	 * The path of a URL below remoteRoot (query dropped), or null for other URLs.
	 */
	String pathForURL(String url)
	{
		String root = remoteRoot;
		if (url == null || root == null || root.length() == 0 || !url.startsWith(root)) return null;
		String path = url.substring(root.length());
		int query = path.indexOf('?');
		if (query >= 0) path = path.substring(0, query);
		return path.length() > 0 ? path : null;
	}

	/**
	 * The server's version of the file, or -1 when unknown.
	 */
	synchronized long remoteVersionForPath(String path)
	{
		if (remoteVersions == null) return -1;
		Long version = remoteVersions.get(path);
		return version != null ? version : -1;
	}

	/**
	 * The version of the local copy, or -1 when unknown.
	 */
	synchronized long localVersionForPath(String path)
	{
		if (localVersions == null) return -1;
		Long version = localVersions.get(path);
		return version != null ? version : -1;
	}

	/**
	 * Records the version of a fresh local copy and saves the local versions file.
	 */
	void setLocalVersionForPath(String path, long version)
	{
		synchronized (this)
		{
			if (localVersions == null) localVersions = new HashMap<String, Long>();
			Long old = localVersions.put(path, version);
			if (old != null && old == version) return;
			// Written under the lock, so the saved file follows the order of the changes.
			XMLLoader.writeLocalCopy(localVersionsPath(), versionsText(localVersions));
		}
	}

	String localFilePathForPath(String path)
	{
		return NetUtils.PLATFORM_DOCUMENTS + localRoot + path;
	}

	void fileUpdating(String path)
	{
		dispatchEventOnMainThread(new Event(UpdatingFile, path));
	}

	//***********************************************************************************
	// Polling
	//***********************************************************************************

	private String localVersionsPath()
	{
		return NetUtils.PLATFORM_DOCUMENTS + localRoot + fileName;
	}

	/**
	 * Called with the lock held.
	 */
	private void stopPolling()
	{
		if (pollTimer != null)
		{
			XMLLoader.getMainHandler().removeCallbacks(pollTimer);
			pollTimer = null;
		}
	}

	/**
	 * Called with the lock held.
	 */
	private void schedulePoll(final int gen, long seconds)
	{
		stopPolling();
		if (seconds <= 0) return;
		pollTimer = new Runnable()
		{
			public void run()
			{
				synchronized (VersionsManager.this)
				{
					if (pollTimer != this) return;
					pollTimer = null;
				}
				poll(gen);
			}
		};
		XMLLoader.getMainHandler().postDelayed(pollTimer, seconds * 1000);
	}

	private void poll(final int gen)
	{
		synchronized (this)
		{
			if (gen != generation || polling) return;
			polling = true;
		}
		final String url = remoteRoot + fileName;
		XMLLoader.runInBackground(new Runnable()
		{
			public void run()
			{
				final HashMap<String, Long> versions = readVersions(NetUtils.slurpURL(url, kTimeout));
				XMLLoader.getMainHandler().post(new Runnable()
				{
					public void run()
					{
						polled(gen, versions);
					}
				});
			}
		});
	}

	private void polled(int gen, HashMap<String, Long> versions)
	{
		String type = null;
		ArrayList<String> changed = new ArrayList<String>();
		synchronized (this)
		{
			if (gen != generation) return;
			polling = false;
			if (versions != null)
			{
				if (!announced)
				{
					type = Loaded;
					announced = true;
					lastUpdateTime = System.currentTimeMillis();
				}
				else
				{
					for (Map.Entry<String, Long> entry : versions.entrySet())
					{
						Long old = (remoteVersions != null) ? remoteVersions.get(entry.getKey()) : null;
						if (old == null || !old.equals(entry.getValue())) changed.add(entry.getKey());
					}
					if (changed.size() > 0)
					{
						type = Updated;
						lastUpdateTime = System.currentTimeMillis();
					}
				}
				remoteVersions = versions;
			}
			else if (!announced)
			{
				type = Error;
				announced = true;
			}
			schedulePoll(gen, delay);
		}
		if (type != null) dispatchEvent(new Event(type, type.equals(Updated) ? changed : null));
	}

	//***********************************************************************************
	// Versions files
	//***********************************************************************************

	/**
	 * Null when the text is missing or is not a versions document.
	 */
	private static HashMap<String, Long> readVersions(String text)
	{
		if (text == null) return null;
		try
		{
			XML versionsXML = XML.parse(text).getChild("versions");
			if (versionsXML == null) return null;
			HashMap<String, Long> versions = new HashMap<String, Long>();
			for (XML fileXML : versionsXML.getChildren("file"))
			{
				String path = fileXML.getAttributeString("path", "");
				if (path.length() > 0) versions.put(path, fileXML.getAttributeLong("version", 0));
			}
			return versions;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String versionsText(HashMap<String, Long> versions)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<versions>\n");
		for (Map.Entry<String, Long> entry : versions.entrySet())
		{
			sb.append("  <file path=\"").append(escape(entry.getKey())).append("\" version=\"").append(entry.getValue()).append("\"/>\n");
		}
		sb.append("</versions>\n");
		return sb.toString();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
