package com.welnetra.mobile.util.xml;

import android.os.Handler;
import android.os.Looper;

import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches XML documents and hands them, parsed, to the loader's hooks or to a listener, always on
 * the main thread. Fetching and parsing run on background threads.
 *
 * URLs: http(s)://, bundle:// (the files copied from the app's assets), documents:// (files written
 * at run time), file:// and absolute paths.
 *
 * Every loadString call is a request that the loader keeps while it has work to do: it is fetched
 * at once, fetched again every updateDelay seconds after a success (0 = never), retried after
 * retryDelay seconds after a failure as the retry rule allows (RetryNever, RetryForever or a
 * number of retries; once it allows no more, the request stops), and fetched again when the
 * VersionsManager reports that the file's version changed. A request with nothing left to do
 * leaves the queue, unless removeRequestsFromQueue is false.
 *
 * Local copies: a remote file below the VersionsManager's remoteRoot is copied to the same
 * relative path below its localRoot (in the documents folder); without a VersionsManager, a loader
 * with localCacheDirectory keeps copies there by file name. A local copy whose recorded version is
 * the server's current version is used without a network request. A local copy is also used when
 * the network fails. The "timeout when a local copy exists" is the network timeout used while such
 * a fallback is at hand.
 *
 * Memory versions: the version of each URL last delivered. A later fetch that returns the same
 * text is not delivered again, except after a new loadString call for the request or a
 * flushMemoryVersionsForURL.
 */
public class XMLLoader extends EventDispatcher
{
	public static int RetryForever = -1;
	public static int RetryNever = 0;

	/**
	 * Fetches under way on background threads, for every loader.
	 */
	public static volatile int loadingCount = 0;

	/**
	 * Seconds between a VersionsManager update and the refetch of a changed file.
	 */
	public static long sVersionManagerUpdatedDelay = 0;

	private static final long kDefaultTimeout = 30;			// seconds
	private static final long kDefaultRetryDelay = 30;		// seconds

	public boolean removeRequestsFromQueue = true;
	public boolean reloadOnVersionManagerUpdate = true;

	/**
	 * Directory below the documents folder for local copies when no VersionsManager is set.
	 */
	public String localCacheDirectory;

	/**
	 * Version of the file being delivered to the hooks (0 when the server lists none).
	 */
	protected long loadedVersion;

	private VersionsManager versionsManager;
	private final ArrayList<Request> requests = new ArrayList<Request>();
	private final HashMap<String, Long> memoryVersions = new HashMap<String, Long>();

	private final IEventListener versionsUpdatedListener = new IEventListener()
	{
		public void handleEvent(Event event)
		{
			versionsUpdated();
		}
	};

	private static Handler mainHandler;
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "XMLLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private class Request
	{
		String url;
		Object data;
		int retry;
		long updateDelay;
		long retryDelay;
		IEventListener listener;
		long timeout;
		long localCopyMaxAge;
		long initialTimeout;
		long timeoutWhenLocalCopyExists;

		int failures;
		int generation;
		boolean fetchedOnce;
		boolean inFlight;
		boolean fetchAgain;
		boolean killed;
		boolean forceDelivery = true;
		String lastContentKey;
		Runnable timer;
	}

	private static class Fetched
	{
		boolean ok;
		XML xml;
		String text;
		long version = -1;
	}

	public XMLLoader()
	{
	}

	//***********************************************************************************
	// Loading
	//***********************************************************************************

	public void loadString(String url)
	{
		loadString(url, null, RetryNever, 0);
	}

	public void loadString(String url, Object data, int retry, long reloadDelay)
	{
		loadString(url, data, retry, reloadDelay, reloadDelay, null, 0, 0, 0, 0);
	}

	public void loadString(String url, Object data, int retry, long updateDelay, long retryDelay, IEventListener listener,
			long timeout, long localCopyMaxAge, long initialTimeout)
	{
		loadString(url, data, retry, updateDelay, retryDelay, listener, timeout, localCopyMaxAge, initialTimeout, 0);
	}

	/**
	 * @param retry              RetryNever, RetryForever or the number of retries after failures
	 * @param updateDelay        seconds between fetches after a success, 0 for none
	 * @param retryDelay         seconds before a retry, 0 to use updateDelay (or 30)
	 * @param listener           gets the XMLLoaderEvent; null calls the loader's hooks instead
	 * @param timeout            network timeout in seconds, 0 for the default (30)
	 * @param localCopyMaxAge    seconds during which a local copy is used without asking the
	 *                           network, when no VersionsManager knows the file's version; 0 for never
	 * @param initialTimeout     network timeout for the first fetch, 0 to use timeout
	 * @param timeoutWhenLocalCopyExists network timeout while a local copy can stand in, 0 to use
	 *                           the others
	 */
	public void loadString(String url, Object data, int retry, long updateDelay, long retryDelay, IEventListener listener,
			long timeout, long localCopyMaxAge, long initialTimeout, long timeoutWhenLocalCopyExists)
	{
		if (url == null || url.length() == 0) return;

		Request request = null;
		synchronized (this)
		{
			for (Request r : requests)
			{
				if (!r.killed && r.url.equals(url) && r.data == data && r.listener == listener)
				{
					request = r;
					break;
				}
			}
			if (request == null)
			{
				request = new Request();
				request.url = url;
				request.data = data;
				request.listener = listener;
				requests.add(request);
			}
			request.retry = retry;
			request.updateDelay = updateDelay;
			request.retryDelay = retryDelay;
			request.timeout = timeout;
			request.localCopyMaxAge = localCopyMaxAge;
			request.initialTimeout = initialTimeout;
			request.timeoutWhenLocalCopyExists = timeoutWhenLocalCopyExists;
			request.failures = 0;
			// Asked for again, so the answer is delivered even when unchanged.
			request.forceDelivery = true;
		}
		fetch(request);
	}

	/**
	 * Reads a URL at once, on the calling thread. bundle:// and documents:// become local files
	 * (with requireLocalFile, a missing one gives null without further tries). Returns the text, or
	 * null on any failure.
	 */
	public static String decodeAndloadFromURL(String url, int timeoutSec, boolean requireLocalFile)
	{
		if (url == null) return null;
		String decoded = NetUtils.urlAfterSmartDecoding(url, requireLocalFile);
		if (decoded == null || decoded.length() == 0) return null;
		return readURL(decoded, timeoutSec > 0 ? timeoutSec : kDefaultTimeout);
	}

	//***********************************************************************************
	// Hooks
	//***********************************************************************************

	protected void loadFromXMLWithData(XML xml, Object data) throws Exception
	{
	}

	protected void loadErrorXMLWithData(XML xml, Object data) throws Exception
	{
	}

	/**
	 * False holds every fetch until it turns true again (see updateNow).
	 */
	protected boolean canLoad()
	{
		return true;
	}

	//***********************************************************************************
	// Control
	//***********************************************************************************

	public void setVersionsManager(VersionsManager manager)
	{
		if (versionsManager != null) versionsManager.removeEventListener(VersionsManager.Updated, versionsUpdatedListener);
		versionsManager = manager;
		if (versionsManager != null) versionsManager.addEventListener(VersionsManager.Updated, versionsUpdatedListener);
	}

	/**
	 * Drops every request, the memory versions and the VersionsManager.
	 */
	public void reset()
	{
		killAllRequests();
		synchronized (this)
		{
			memoryVersions.clear();
		}
		setVersionsManager(null);
	}

	public void setUpdateDelay(long seconds)
	{
		synchronized (this)
		{
			for (Request r : requests)
			{
				r.updateDelay = seconds;
				// A waiting fetch is moved to the new delay; a waiting update is dropped with 0.
				if (r.timer == null) continue;
				if (r.failures > 0) schedule(r, retryDelay(r));
				else if (seconds > 0) schedule(r, seconds);
				else
				{
					getMainHandler().removeCallbacks(r.timer);
					r.timer = null;
				}
			}
		}
	}

	/**
	 * Fetches every queued request now.
	 */
	public void updateNow()
	{
		ArrayList<Request> list;
		synchronized (this)
		{
			list = new ArrayList<Request>(requests);
		}
		for (Request r : list) fetch(r);
	}

	public void killAllRequests()
	{
		synchronized (this)
		{
			for (Request r : requests) kill(r);
			requests.clear();
		}
	}

	public void killRequestForData(Object data)
	{
		synchronized (this)
		{
			for (int i = requests.size() - 1; i >= 0; i--)
			{
				Request r = requests.get(i);
				if (r.data == data)
				{
					kill(r);
					requests.remove(i);
				}
			}
		}
	}

	/**
	 * Forgets what was delivered for the URL, so its next answer is delivered again.
	 */
	public void flushMemoryVersionsForURL(String url)
	{
		if (url == null) return;
		synchronized (this)
		{
			memoryVersions.remove(url);
			for (Request r : requests)
			{
				if (r.url.equals(url))
				{
					r.forceDelivery = true;
					r.lastContentKey = null;
				}
			}
		}
	}

	/**
	 * False when the server lists a newer version of a file that this loader holds in memory.
	 * Files whose version was not known when they were loaded count as current.
	 */
	public boolean memoryVersionsCurrent()
	{
		VersionsManager manager = versionsManager;
		if (manager == null) return true;
		synchronized (this)
		{
			for (Map.Entry<String, Long> entry : memoryVersions.entrySet())
			{
				long memoryVersion = entry.getValue();
				if (memoryVersion < 0) continue;
				String path = manager.pathForURL(entry.getKey());
				if (path == null) continue;
				long remoteVersion = manager.remoteVersionForPath(path);
				if (remoteVersion >= 0 && remoteVersion != memoryVersion) return false;
			}
		}
		return true;
	}

	//***********************************************************************************
	// Requests
	//***********************************************************************************

	private void kill(Request r)
	{
		r.killed = true;
		r.generation++;
		if (r.timer != null)
		{
			getMainHandler().removeCallbacks(r.timer);
			r.timer = null;
		}
	}

	/** Seconds before a failed request is tried again: its retryDelay, else its updateDelay, else the default. */
	private static long retryDelay(Request r)
	{
		return r.retryDelay > 0 ? r.retryDelay : (r.updateDelay > 0 ? r.updateDelay : kDefaultRetryDelay);
	}

	/**
	 * Called with the lock held. Replaces any waiting fetch.
	 */
	private void schedule(final Request r, long seconds)
	{
		if (r.killed) return;
		if (r.timer != null) getMainHandler().removeCallbacks(r.timer);
		r.timer = new Runnable()
		{
			public void run()
			{
				synchronized (XMLLoader.this)
				{
					if (r.timer != this) return;
					r.timer = null;
				}
				fetch(r);
			}
		};
		getMainHandler().postDelayed(r.timer, Math.max(0, seconds) * 1000);
	}

	private void finished(Request r)
	{
		if (removeRequestsFromQueue) requests.remove(r);
	}

	private void fetch(final Request r)
	{
		final int generation;
		synchronized (this)
		{
			if (r.killed) return;
			if (r.timer != null)
			{
				getMainHandler().removeCallbacks(r.timer);
				r.timer = null;
			}
			// A disabled loader keeps the request until updateNow.
			if (!canLoad()) return;
			if (r.inFlight)
			{
				r.fetchAgain = true;
				return;
			}
			r.inFlight = true;
			generation = r.generation;
		}
		changeLoadingCount(1);
		final VersionsManager manager = versionsManager;
		executor.execute(new Runnable()
		{
			public void run()
			{
				Fetched fetched;
				try
				{
					fetched = fetchInBackground(r, manager);
				}
				catch (Exception e)
				{
					fetched = new Fetched();
				}
				changeLoadingCount(-1);
				final Fetched result = fetched;
				getMainHandler().post(new Runnable()
				{
					public void run()
					{
						deliver(r, generation, result);
					}
				});
			}
		});
	}

	private Fetched fetchInBackground(Request r, VersionsManager manager)
	{
		String url = r.url;
		if (!isRemote(url))
		{
			return parsed(readURL(NetUtils.urlAfterSmartDecoding(url, false), kDefaultTimeout), -1);
		}

		String path = (manager != null) ? manager.pathForURL(url) : null;
		String localPath = localCopyPath(url, manager, path);
		long remoteVersion = (path != null) ? manager.remoteVersionForPath(path) : -1;
		long localVersion = (path != null) ? manager.localVersionForPath(path) : -1;
		File localFile = (localPath != null) ? new File(localPath) : null;
		boolean haveLocal = localFile != null && localFile.isFile();

		// The local copy is the server's current version.
		if (haveLocal && remoteVersion >= 0 && localVersion == remoteVersion)
		{
			Fetched local = parsed(readFile(localPath), remoteVersion);
			if (local.ok) return local;
		}

		// No version to go by, but the local copy is recent enough.
		if (haveLocal && remoteVersion < 0 && r.localCopyMaxAge > 0 &&
				System.currentTimeMillis() - localFile.lastModified() < r.localCopyMaxAge * 1000)
		{
			Fetched local = parsed(readFile(localPath), localVersion);
			if (local.ok) return local;
		}

		long timeout;
		if (haveLocal && r.timeoutWhenLocalCopyExists > 0) timeout = r.timeoutWhenLocalCopyExists;
		else if (!r.fetchedOnce && r.initialTimeout > 0) timeout = r.initialTimeout;
		else if (r.timeout > 0) timeout = r.timeout;
		else timeout = kDefaultTimeout;

		Fetched remote = parsed(NetUtils.slurpURL(url, timeout), remoteVersion);
		if (remote.ok)
		{
			// Only well-formed XML replaces the local copy.
			if (localPath != null && writeLocalCopy(localPath, remote.text) && path != null && remoteVersion >= 0)
				manager.setLocalVersionForPath(path, remoteVersion);
			return remote;
		}

		// The network failed: fall back on the local copy.
		if (haveLocal) return parsed(readFile(localPath), localVersion);

		return remote;
	}

	private void deliver(Request r, int generation, Fetched fetched)
	{
		boolean fetchAgain;
		boolean deliver = false;
		synchronized (this)
		{
			if (r.killed || generation != r.generation) return;
			r.inFlight = false;
			r.fetchedOnce = true;
			fetchAgain = r.fetchAgain;
			r.fetchAgain = false;
			if (fetched.ok)
			{
				r.failures = 0;
				memoryVersions.put(r.url, fetched.version);
				String key = fetched.text.length() + ":" + fetched.text.hashCode();
				deliver = r.forceDelivery || !key.equals(r.lastContentKey);
				r.forceDelivery = false;
				r.lastContentKey = key;
			}
			else
			{
				r.failures++;
			}
		}

		if (fetched.ok)
		{
			if (deliver) callLoaded(r, fetched);
		}
		else
		{
			callError(r);
		}

		synchronized (this)
		{
			if (r.killed) return;
			if (fetchAgain)
			{
				// fetch() takes the lock again, which is fine for this thread.
				fetch(r);
			}
			else if (fetched.ok)
			{
				if (r.updateDelay > 0) schedule(r, r.updateDelay);
				else finished(r);
			}
			else
			{
				if (r.retry == RetryForever || r.failures <= r.retry)
					schedule(r, retryDelay(r));
				else
					finished(r);
			}
		}
	}

	private void callLoaded(Request r, Fetched fetched)
	{
		try
		{
			loadedVersion = Math.max(0, fetched.version);
			if (r.listener != null)
			{
				XMLLoaderEvent event = new XMLLoaderEvent(XMLLoaderEvent.Loaded, fetched.xml, r.data);
				event.host = this;
				r.listener.handleEvent(event);
			}
			else
			{
				loadFromXMLWithData(fetched.xml, r.data);
			}
		}
		catch (Exception e)
		{
			LogUtils.log("XMLLoader: error handling " + r.url + ": " + e);
		}
	}

	private void callError(Request r)
	{
		try
		{
			if (r.listener != null)
			{
				XMLLoaderEvent event = new XMLLoaderEvent(XMLLoaderEvent.Error, null, r.data);
				event.host = this;
				r.listener.handleEvent(event);
			}
			else
			{
				loadErrorXMLWithData(null, r.data);
			}
		}
		catch (Exception e)
		{
			LogUtils.log("XMLLoader: error handling failure of " + r.url + ": " + e);
		}
	}

	/**
	 * The VersionsManager has new versions: requests whose file changed since it was delivered are
	 * fetched again, after sVersionManagerUpdatedDelay.
	 */
	private void versionsUpdated()
	{
		VersionsManager manager = versionsManager;
		if (manager == null || !reloadOnVersionManagerUpdate) return;
		ArrayList<String> updating = new ArrayList<String>();
		synchronized (this)
		{
			for (Request r : requests)
			{
				if (r.killed) continue;
				String path = manager.pathForURL(r.url);
				if (path == null) continue;
				long remoteVersion = manager.remoteVersionForPath(path);
				Long memoryVersion = memoryVersions.get(r.url);
				if (remoteVersion < 0 || (memoryVersion != null && memoryVersion == remoteVersion)) continue;
				if (!updating.contains(path)) updating.add(path);
				schedule(r, sVersionManagerUpdatedDelay);
			}
		}
		for (String path : updating) manager.fileUpdating(path);
	}

	//***********************************************************************************
	// Helpers
	//***********************************************************************************

	private static synchronized void changeLoadingCount(int change)
	{
		loadingCount += change;
	}

	static Handler getMainHandler()
	{
		synchronized (XMLLoader.class)
		{
			// Made again if the main looper was replaced (as between test runs).
			if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) mainHandler = new Handler(Looper.getMainLooper());
			return mainHandler;
		}
	}

	static void runInBackground(Runnable runnable)
	{
		executor.execute(runnable);
	}

	private static boolean isRemote(String url)
	{
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private String localCopyPath(String url, VersionsManager manager, String path)
	{
		if (NetUtils.PLATFORM_DOCUMENTS == null || NetUtils.PLATFORM_DOCUMENTS.length() == 0) return null;
		if (path != null) return manager.localFilePathForPath(path);
		if (localCacheDirectory != null && localCacheDirectory.length() > 0)
		{
			String name = url;
			int query = name.indexOf('?');
			if (query >= 0) name = name.substring(0, query);
			name = name.substring(name.lastIndexOf('/') + 1);
			if (name.length() == 0) return null;
			return NetUtils.PLATFORM_DOCUMENTS + localCacheDirectory + "/" + name;
		}
		return null;
	}

	private static Fetched parsed(String text, long version)
	{
		Fetched fetched = new Fetched();
		if (text == null) return fetched;
		try
		{
			fetched.xml = XML.parse(text);
			fetched.text = text;
			fetched.version = version;
			fetched.ok = true;
		}
		catch (Exception e)
		{
			fetched.xml = null;
		}
		return fetched;
	}

	/**
	 * A local path (file:// or absolute) or a network URL.
	 */
	static String readURL(String url, long timeoutSec)
	{
		if (url == null) return null;
		if (url.startsWith("file://")) return readFile(url.substring("file://".length()));
		if (url.startsWith("/")) return readFile(url);
		return NetUtils.slurpURL(url, timeoutSec);
	}

	static String readFile(String path)
	{
		try
		{
			return FileUtils.slurpFile(path);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Written next to the target first and then moved over it, so a reader never sees half a file.
	 */
	static boolean writeLocalCopy(String path, String text)
	{
		try
		{
			String temp = path + "." + Thread.currentThread().getId() + "." + System.nanoTime() + ".tmp";
			FileUtils.writeToDisk(text, temp);
			return FileUtils.moveFile(temp, path);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
