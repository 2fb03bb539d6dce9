package com.welnetra.mobile.util;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.io.File;
import java.util.HashMap;

/**
 * A file cache keyed only by the file name at the end of the URL, stored under PLATFORM_DOCUMENTS
 * + localDirectory. Background downloads dispatch Loaded or Error events on the main thread.
 */
public class LocalCache extends EventDispatcher {
	//
	// Public params
	//
	public String localDirectory = "cache";
	public String remoteDirectory = null;
	public String startString = null;
	public String threadGroup = "LocalCache";
	
	
	//
	// Private params
	//
	private HashMap<String, String> pendingRequests = new HashMap<String,String>();
	
	//
	// Constants
	//
	public static String Error = "LocalCache_Error";
	public static String Loaded = "LocalCache_Loaded";
	
	public static boolean sDebug = false;
	
	//
	// Event classes
	//
	public class LocalCacheEvent extends Event {
		public String name;
		public String localPath;
		
		public LocalCacheEvent(String type, String fileName, String pathName) {
			super(type);
			name = fileName;
			localPath = pathName;
		}
	}
	
	//
	// Main cache functions
	//
	public void seedCacheForFile(String filename,String localPath)
	{
		if (remoteDirectory == null)
			return;
		
		seedCacheForURL(remoteDirectory + "/" + filename,localPath);
	}
	
	public void seedCacheForURL(String url,String localPath)
	{
		String cachePath = getCachePathForURL(url);

		if (cachePath == null)
			return;
	
		// Seeding never overwrites an existing cached file; copy failures are ignored.
		if (FileUtils.fileExistsAtPath(cachePath))
			return;
		
		try {
			FileUtils.copyLocalFile(localPath, cachePath);
		}
		catch (Exception e)
		{
			
		}
	}
	
	public void deleteCahedFile(String filename)
	{
		if (remoteDirectory == null)
			return;
		
		deleteCachedFileForURL(remoteDirectory + "/" + filename);
	}
	
	public void deleteCachedFileForURL(String url)
	{
		String path = getCachePathForURL(url);
		
		new File(path).delete();
	}
	
	public String cachedFile(String filename)
	{
		return cachedFile(filename,true);
	}
	
	public String cachedFile(String filename, boolean backgroundLoad)
	{
		if (remoteDirectory == null)
			return null;
		
		return cachedFileForURL(remoteDirectory + "/" + filename,backgroundLoad);
	}
	
	public String cachedFileForURL(String url)
	{
		return cachedFileForURL(url,true);
	}
	
	public String cachedFileForURL(String url, boolean backgroundLoad)
	{
		String cachePath = getCachedPathForURL(url);
		
		// Returns the current file at once, which may be stale. With backgroundLoad, a refresh is
		// started even when the file exists. A null return means nothing is cached yet and a
		// download was started.
		if (cachePath == null || backgroundLoad) 
			cacheURLInBackground(url);
		
		return cachePath;
	}
	
	public String cachedFileCalledFromBackground(String filename, int minutesUntilRefresh,boolean useCachedVersionOnError)
	{
		if (remoteDirectory == null)
			return null;
		
		return cachedURLCalledFromBackground(remoteDirectory + "/" + filename,minutesUntilRefresh,useCachedVersionOnError);
	}
	
	/**
	 * Downloads on the calling thread. If that fails and the flag is set, a background retry is
	 * queued. Returns whatever is on disk afterwards, possibly null.
	 */
	public String cachedURLCalledFromBackground(String url, int minutesUntilRefresh,boolean useCachedVersionOnError)
	{
		boolean success = cacheFileRightNow(url,minutesUntilRefresh);

		if (!success &&  useCachedVersionOnError)
			cacheURLInBackground(url);
		
		return getCachedPathForURL(url);
		
	}
	private String getCachePath(String filename)
	{
		if (remoteDirectory == null)
			return null;
		
		return getCachedPathForURL(remoteDirectory + "/" + filename);
	}
	
	/**
	 * Only the file name is kept, so ".../a/x.json" and ".../b/x.json" both map to documents +
	 * "cache/x.json".
	 */
	private String getCachePathForURL(String url)
	{
		String filename = StringUtils.filenameFromPath(url);
		
		String path = NetUtils.PLATFORM_DOCUMENTS;
		
		if (localDirectory != null)
			path += localDirectory + "/";
		
		return path + filename;
	}
	
	public String getCachedPathForURL(String url)
	{
		String aPath = getCachePathForURL(url);
		
		if (FileUtils.fileExistsAtPath(aPath))
			return aPath;
		else
			return null;
	}
	
	private boolean copyFileFromURL(String url, String localPath, int minutesUntilRefresh)
	{
		// Locking on this instance allows only one download-and-replace at a time for this cache.
		synchronized (this) {
			boolean fileExists = false;
			boolean requireString = false;
			
			// The download goes to a temporary "<path>.<0-999>" file, so a partial download never
			// replaces the current copy.
			String targetPath = localPath + "." + (int) (Math.random() * 1000);
			
			// Start by loading the file from the server
			boolean got = FileUtils.copyFileFromURL(url, targetPath, minutesUntilRefresh);
			
			if (got) {
				fileExists = FileUtils.fileExistsAtPath(localPath);
				
				if (startString != null && startString.length() > 0)
					requireString = true;
				
				if (fileExists || requireString)
				{
					// If we require an expected string at the beginning of the file or we already
					// have a local copy, check the downloaded file.
					try {
						String line = FileUtils.slurpFile(targetPath);
						
						// A payload that does not begin with startString is discarded, and the old
						// file is kept.
						if (requireString && !line.startsWith(startString)) {
							// Doesn't start with the correct string, so fail
							new File(targetPath).delete();
							return false;
						}
						
						if (fileExists)
						{
							// Make sure that our new local file is different from our current file
							String newLine = FileUtils.slurpFile(localPath);
							
							// Identical content returns false, so callers see "no new file". A
							// background task then reports Error, not Loaded.
							if (newLine.equals(line))
							{
								// We've got an identical file, so we'll just get rid of the new one
								new File(targetPath).delete();
								return false;
							}
							else
							{
								// Remove the current local file, since we've got a new one
								new File(localPath).delete();
							}
						}
						
						new File(targetPath).renameTo(new File(localPath));
						return true;
					} catch (Exception e) {
						new File(targetPath).delete();
						return false;
					}

				}
				else
				{
					// We've got the file, however we don't need to worry about a string at the beginning and we 
					// don't have a file (so no need to compare the files).
					new File(targetPath).renameTo(new File(localPath));
					return true;
				}
			}
			else
				// We didn't get a new file
				return false;
		}
	}
	
	//
	// Cache in background functions
	//
	private void cacheURLInBackground(String url)
	{
		String filename = StringUtils.filenameFromPath(url);
		
		// Requests are de-duplicated by file name until RemoveRequestTask clears the entry on the
		// main thread.
		synchronized (pendingRequests) {
			if (pendingRequests.get(filename) != null)
				return;
			
			// The caller's URL is downloaded as given.
			pendingRequests.put(filename, url);
		}
		
		if (sDebug)
			LogUtils.log("LocalCache.caching " + filename);
		
		TaskUtils.runTaskInBackground(new CacheTask(url,filename),threadGroup);
	}
	
	private boolean cacheFileRightNow(String url, int minutesUntilRefresh)
	{
		String localPath = getCachePathForURL(url);
		
		return copyFileFromURL(url,localPath,minutesUntilRefresh);
	}

	
	//
	// Utility functions
	//
	private class CacheTask implements TaskUtils.ITask
	{
		String urlString;
		String name;
		
		CacheTask(String url,String aName)
		{
			urlString = url;
			name = aName;
		}
		
		@Override
		public void run() {
			
			String localPath = getCachePathForURL(urlString);
			
			// Background refreshes pass 0 minutes until refresh.
			boolean got = copyFileFromURL(urlString,localPath,0);
			
			if (got) {
				dispatchEventOnMainThread(new LocalCacheEvent(Loaded,name,localPath));
			}
			else 
				dispatchEventOnMainThread(new LocalCacheEvent(Error,name,null));
			
			
			TaskUtils.runTaskInMainThread(new RemoveRequestTask(name));
		}
	}
	
	private class RemoveRequestTask implements TaskUtils.ITask
	{
		String name;
		
		RemoveRequestTask(String aName)
		{
			name = aName;
		}

		@Override
		public void run() {
			synchronized (pendingRequests) {
				pendingRequests.remove(name);
			}
		}
		
	}
}
