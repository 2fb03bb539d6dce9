/*
 * A two-level image cache backed by background downloads from a remote directory: an optional
 * in-memory map is checked first, then files under a local documents directory. cachedFile returns
 * whatever is on hand at once and may start a CacheTask. The task downloads to a temp file, checks
 * it by decoding, can fall back to a delegate's backup URL, then moves the file into place and
 * writes a sidecar ".txt" timestamp. Results come back on the main thread as an event plus
 * SetImageTask or RemoveRequestTask, which clear the pending entry and notify the ImageView,
 * client and delegate. Static fields configure a shared instance, and file access is serialized on
 * documentsCacheLock.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class ImageCache extends EventDispatcher
{
	/**
	 * Event types dispatched by CacheTask. Error is also sent when the download matches the file
	 * already cached, because that case is treated as no update.
	 */
	public static String Loaded    = "ImageCache_Loaded";
	public static String Error     = "ImageCache_Error";
	
	// Statics, for when we're a singleton
	public static String sTaskGroup                = "images";
	/**
	 * While this is null, getInstance returns null, so every static cachedImage overload returns
	 * null without doing anything.
	 */
	public static String sRemoteDirectory          = null;
	public static String sLocalDirectory           = null;
	/**
	 * 3600 seconds. Like the other statics except the server timestamp, it is copied into the
	 * shared instance only when getInstance builds a new one.
	 */
	public static long   sSecondsBetweenCacheAttempts = 1 * 60 * 60;  // 1 hour
	private static long  sServerTimestamp          = 0;
	public static boolean sDebug                   = false;
	public static Context context                  = null;
	
	/**
	 * Unlike the other statics, this also updates an existing shared instance, so a new server
	 * timestamp takes effect without rebuilding the cache.
	 */
	public static void setServerTimestamp(long ms) {
		sServerTimestamp = ms;
		if (sImageCache != null) sImageCache.serverTimestamp = ms;
	}
	public static long getServerTimestamp() { return sServerTimestamp; }
	
	// Convenience function, returns just the one image
	public static Drawable cachedImage(String name, String folder, boolean fetchRemote, boolean refreshMemoryAndDocuments)
	{
		// The static overloads pass useEmbedded=true, preferEmbedded=false and
		// useMemoryCache=true. The memory cache is still used only if the instance field
		// useMemoryCache is also true, and getInstance never sets it.
		ImageCache cache = getInstance();
		if (cache != null) return cache.cachedFile(name, folder, true, false, fetchRemote, refreshMemoryAndDocuments, true, null, null, null);
		return null;
	}
	
	public static Drawable cachedImage(String name, String folder, boolean fetchRemote, boolean refreshMemoryAndDocuments, ImageCacheDelegate delegate)
	{
		ImageCache cache = getInstance();
		if (cache != null) return cache.cachedFile(name, folder, true, false, fetchRemote, refreshMemoryAndDocuments, true, null, null, null, delegate);
		return null;
	}

	// Convenience function, returns just the one image and loads it into the given ImageView when ready
	public static Drawable cachedImage(String name, String folder, boolean fetchRemote, boolean refreshMemoryAndDocuments, ImageView imageView)
	{
		ImageCache cache = getInstance();
		if (cache !=null) return cache.cachedFile(name, folder, true, false, fetchRemote, refreshMemoryAndDocuments, true, imageView, null, null);
		return null;
	}
	
	// Convenience function, returns just the one image and hands it to the given client when ready
	public static Drawable cachedImage(String name, String folder, boolean fetchRemote, boolean refreshMemoryAndDocuments, IDrawableClient client)
	{
		ImageCache cache = getInstance();
		if (cache !=null) return cache.cachedFile(name, folder, true, false, fetchRemote, refreshMemoryAndDocuments, true, null, client, null);
		return null;
	}
	
	// Convenience function returns just the one image and call the delegate when ready
	public static Drawable cachedImage(String name, String folder, boolean fetchRemote, boolean refreshMemoryAndDocuments, IDrawableClient client, ImageCacheDelegate delegate)
	{
		ImageCache cache = getInstance();
		if (cache !=null) return cache.cachedFile(name, folder, true, false, fetchRemote, refreshMemoryAndDocuments, true, null, client, null, delegate);
		return null;
	}
	
	/**
	 * Builds the shared instance lazily under the class lock. A different sRemoteDirectory
	 * (compared ignoring case) replaces it, which drops the old instance's pending requests,
	 * memory cache and retry times.
	 */
	private static ImageCache getInstance() {
		synchronized (ImageCache.class)
		{
			if (sRemoteDirectory == null) return null;

			if (sImageCache == null || !sImageCache.remoteDirectory.equalsIgnoreCase(sRemoteDirectory)) {
				sImageCache = new ImageCache();
				sImageCache.taskGroup                  = sTaskGroup;
				sImageCache.remoteDirectory            = sRemoteDirectory;
				sImageCache.localDirectory             = sLocalDirectory;
				sImageCache.secondsBetweenCacheAttempts= sSecondsBetweenCacheAttempts;
				sImageCache.resizeImages               = true;
				sImageCache.serverTimestamp            = sServerTimestamp;
			}
			return sImageCache;
		}
	}
	private static ImageCache sImageCache = null;
	
	
	
	
	// What we use if we're not a singleton
	public String localDirectory              = "cache";
	public String remoteDirectory             = null;
	public boolean useMemoryCache             = false;
	public boolean useDocumentsCache           = true;
	public boolean resizeImages               = false;
	public long secondsBetweenCacheAttempts    = 1 * 60 * 60;  // 1 hour
	public long serverTimestamp                = 0;
	public String taskGroup                    = "images";
	
	/**
	 * Created on first insert by addToMemoryCache. Nothing here removes entries.
	 */
	private HashMap<String, Drawable> memoryCache = null;
	/**
	 * A key is present from the moment cacheInBackground starts a CacheTask until SetImageTask or
	 * RemoveRequestTask clears it on the main thread. While present, further requests for the same
	 * folder/name start no download.
	 */
	private HashMap<String, String> pendingRequests = new HashMap<String, String>();  // folder+name => source url
	/**
	 * Consulted only when serverTimestamp is 0, to throttle repeat downloads per URL.
	 */
	private HashMap<String, Date> cacheTimes    = new HashMap<String, Date>();  // source url => cache date
	private final Object documentsCacheLock    = new Object();


	
	// Takes a full url below remoteDirectory and splits it into folder and name
	public Drawable cachedURL(String url, ImageView imageView)
	{
		if (!StringUtils.hasPrefix(url, remoteDirectory)) return null;
		String name = url.substring(remoteDirectory.length());
		if (name.startsWith("/")) name = name.substring(1);
		String folder = null;
		int lastSlash = name.lastIndexOf("/");
		if (lastSlash > 0)
		{
			folder = name.substring(0, lastSlash);
			name = name.substring(lastSlash + 1);
		}
		return cachedFileWithImageView(name, folder, imageView);
	}
	
	// Simple public functions, includes defaults
	public Drawable cachedFile(String name, String folder)  // folder can be null
	{
		// Defaults: no embedded lookup, fetch and refresh from remote, and no memory cache for
		// this call.
		return cachedFile(name, folder, false, false, true, true, false, null, null, null);
	}
	public Drawable cachedFileWithImageView(String name, String folder, ImageView imageView)
	{
		return cachedFile(name, folder, false, false, true, true, false, imageView, null, null);
	}
	public Drawable cachedFileWithDrawableClient(String name, String folder, IDrawableClient client)
	{
		return cachedFile(name, folder, false, false, true, true, false, null, client, null);
	}
	public Drawable cachedFileWithData(String name, String folder, Object data)
	{
		return cachedFile(name, folder, false, false, true, true, false, null, null, data);
	}
	
	
	// The main function
	public Drawable cachedFile(String name, String folder, boolean useEmbedded, boolean preferEmbedded, boolean fetchRemote, boolean refreshMemoryAndDocuments, boolean useMemoryCache, ImageView imageView, IDrawableClient client, Object data )
	{
		return cachedFile( name,  folder,  useEmbedded,  preferEmbedded,  fetchRemote,  refreshMemoryAndDocuments,  useMemoryCache,  imageView,  client,  data, null );
	}
	public Drawable cachedFile(String name, String folder, boolean useEmbedded, boolean preferEmbedded, boolean fetchRemote, boolean refreshMemoryAndDocuments, boolean useMemoryCache, ImageView imageView, IDrawableClient client, Object data, ImageCacheDelegate delegate)
	{
		return cachedFile( name,  folder,  useEmbedded,  preferEmbedded,  fetchRemote,  refreshMemoryAndDocuments,  useMemoryCache,  imageView,  client,  data, delegate, true);
	}
	/**
	 * Lookup order is embedded (only when preferred), memory, then the documents file; a remote
	 * fetch is started as needed. A non-null result is available immediately, while a download's
	 * result arrives later through imageView, client, delegate or the dispatched events.
	 */
	public Drawable cachedFile(String name, String folder, boolean useEmbedded, boolean preferEmbedded, boolean fetchRemote, boolean refreshMemoryAndDocuments, boolean useMemoryCache, ImageView imageView, IDrawableClient client, Object data, ImageCacheDelegate delegate, boolean superResizeImages)
	{
		// notes:
		// * fetchRemote is basically "fetch updates", whether we've cached this or not, or if we've updated it recently
		// * if we preferEmbedded, then embedded will be returned only if embedded exists. if not, then we will cache remote and return that
		
		Drawable drawable = null;
		String folderAndName = getConcatName(folder, name);
		
		// Without a remote directory only the embedded lookup is possible, and getEmbedded returns
		// null.
		if (remoteDirectory == null) return useEmbedded ? getEmbedded(name, useMemoryCache) : null;
		
		if (useEmbedded && preferEmbedded) {
			drawable = getEmbedded(name, useMemoryCache);
			if (drawable != null) return drawable;
		}

		// getFromMemoryCache checks the instance field useMemoryCache, not the parameter of the
		// same name.
		drawable = getFromMemoryCache(folderAndName);
		if (drawable != null) return drawable;
		

		drawable = getCachedImage(folder, name, superResizeImages);
		
		if (drawable != null)
		{
			if (imageView != null)   imageView.setImageDrawable(drawable);
			
			// Even with a file on disk, a refresh is requested with haveCachedVersion=true.
			// cacheInBackground's timestamp or retry-interval check decides whether it actually
			// downloads.
			if (fetchRemote && refreshMemoryAndDocuments)
				cacheInBackground(name, folder, useMemoryCache, imageView, client, data, delegate, superResizeImages, true);

			// Stored only after a disk hit, and only when both the parameter and the field
			// useMemoryCache are true.
			if (useMemoryCache)   addToMemoryCache(folderAndName, drawable);

			return drawable;
		}
		
		// Nothing is cached, so the download runs in the background and this call returns null, or
		// the embedded image if one exists.
		if (fetchRemote) cacheInBackground(name, folder, useMemoryCache, imageView, client, data, delegate, superResizeImages, false);

		if (useEmbedded)
		{
			drawable = getEmbedded(name, useMemoryCache);
			if (drawable != null) return drawable;
		}
		
		return null;
	}
	
	
	/**
	 * A null or empty folder yields the bare name; otherwise, for example, "icons" and "a.png"
	 * give "icons/a.png".
	 */
	private String getConcatName(String folder, String name)
	{
		return (folder == null || folder.length() == 0) ? name : folder + "/" + name;
	}
	
	private String getCachePath(String folder, String name)
	{
		// For example localDirectory "cache" with "icons/a.png" gives "cache/icons/a.png",
		// prefixed with the platform documents path.
		String path = localDirectory + "/" + getConcatName(folder, name);
		path = NetUtils.PLATFORM_DOCUMENTS + path;
		return path;
	}

	/**
	 * Reads the sidecar file "<cache path>.txt". A missing, empty or unparsable file, or a failed
	 * read, returns 0, which callers treat as having no timestamp.
	 */
	private long getTimestamp(String folder, String name)
	{
		synchronized (documentsCacheLock)
		{
			String path = getCachePath(folder, name);
			if (path == null || path.length() == 0) return 0;
			path += ".txt";
			if (!FileUtils.fileExistsAtPath(path)) return 0;
			try		{
				String timestampString = FileUtils.slurpFile(path);
				if (timestampString == null || timestampString.length() == 0) return 0;  // in case the file was created but empty
				long timestamp = StringUtils.parseLong(timestampString, 0);
				return timestamp;
			} catch (Exception ex)   { return 0; }
		}
	}
	
	/**
	 * Records the current serverTimestamp next to the cached file. When serverTimestamp is 0
	 * nothing is written, so in the retry-interval mode no sidecar exists. A failed write is
	 * ignored, so the next request simply downloads again.
	 */
	private void setTimestamp(String folder, String name)
	{
		synchronized (documentsCacheLock)
		{
			if (serverTimestamp == 0) return;
			String path = getCachePath(folder, name);
			if (path == null) return;
			path += ".txt";
			if (FileUtils.fileExistsAtPath(path)) FileUtils.deleteFileAtPath(path);
			String timestampString = "" + serverTimestamp;
			try {FileUtils.writeToDisk(timestampString, path); } catch (Exception ex)   {}
		}
	}


	private Drawable getFromMemoryCache(String path)
	{
		if (!useMemoryCache) return null;
		if (memoryCache != null) return memoryCache.get(path);
		return null;
	}
	

	private void addToMemoryCache(String path, Drawable drawable)
	{
		if (!useMemoryCache) return;
		if (memoryCache == null) memoryCache = new HashMap<String, Drawable>();
		memoryCache.put(path, drawable);
	}


	/**
	 * Runs under documentsCacheLock so it does not read a file while CacheTask is moving a new one
	 * into place.
	 */
	private Drawable getCachedImage(String folder, String name, boolean superResizeImages)
	{
		if (!useDocumentsCache) return null;
		synchronized (documentsCacheLock)
		{
			String path = getCachePath(folder, name);
			if (FileUtils.fileExistsAtPath(path))
			{
				if (sDebug) LogUtils.log("ImageCache.returning " + getConcatName(folder, name));
				return getImageFromPath(path, superResizeImages);
			}
		}
		return null;
	}
	

	/**
	 * With resizing enabled, a context and superResizeImages, the file is treated as 72 dpi and
	 * scaled to the screen density. For example, a 100-pixel-wide image on a 480 dpi screen
	 * decodes about 667 pixels wide. If that path throws, it retries with the same 120 dpi option
	 * used when superResizeImages is off or context is null.
	 */
	private Drawable getImageFromPath(String path, boolean superResizeImages)
	{
		if (!FileUtils.fileExistsAtPath(path)) return null;
		Bitmap bitmap = null;
		if (resizeImages)
		{
			if (context != null && superResizeImages) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTargetDensity = options.inScreenDensity = context.getApplicationContext().getResources().getDisplayMetrics().densityDpi;
					options.inDensity = 72;  // assume image at density 72
					bitmap = BitmapFactory.decodeFile(path, options);
				} catch(Exception ex) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDensity = 120;  // assume image at density 120 (ldpi)
					bitmap = BitmapFactory.decodeFile(path, options);
				}
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDensity = 120;   // assume image at density 120 (ldpi)
				bitmap = BitmapFactory.decodeFile(path, options);
			}
		}
		else {
			bitmap = BitmapFactory.decodeFile(path);
		}
		// A failed decode or an empty bitmap yields null. CacheTask relies on this to reject
		// downloads that are not images.
		if ( bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return null;
		Drawable drawable = new BitmapDrawable(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
	
	
	/**
	 * Decides whether a download is needed, marks it pending, and queues a CacheTask. It may
	 * return without starting anything: no remote directory, a request already pending, a fresh
	 * timestamp, or a recent attempt.
	 */
	private void cacheInBackground(String name, String folder, boolean useMemoryCache, ImageView imageView, IDrawableClient client, Object data, ImageCacheDelegate delegate, boolean superResizeImages, boolean haveCachedVersion)
	{
		if (remoteDirectory == null) return;
		String folderAndName = getConcatName(folder, name);
		// Keyed by folder/name, so a second caller during a download gets no callback of its own;
		// only the first caller's view, client and delegate are notified.
		if (pendingRequests.get(folderAndName) != null) return;
		String urlString = remoteDirectory + "/" + folderAndName;
		
		// Timestamp mode: download only when the sidecar is older than the server. With a server
		// value of 1000, a sidecar of 1000 skips the download and a sidecar of 900 or a missing
		// one fetches.
		if (serverTimestamp > 0)
		{
			long timestamp = getTimestamp(folder, name);
			if (timestamp > 0)
			{
				if (timestamp >= serverTimestamp)
				{
					LogUtils.log("ImageCache returning because timestamp okay: " + folderAndName);
					return;
				}
				LogUtils.log("ImageCache loading because timestamp old: " + folderAndName);
			}
			else LogUtils.log("ImageCache loading because no timestamp: " + folderAndName);
			// The timestamp is written by CacheTask once a download yields an image, so a failed
			// download is tried again on the next request.
		}
		else if (secondsBetweenCacheAttempts > 0)
		{
			// don't retry the same url more often than secondsBetweenCacheAttempts
			synchronized (this)
			{
				// With the 3600-second default, an attempt at time t blocks another at t+30 min
				// but allows one at t+61 min. The time is recorded before downloading, so failed
				// attempts are throttled too.
				Date now = new Date();
				Date lastAttempt = cacheTimes.get(urlString);
				if (lastAttempt != null && now.getTime() < lastAttempt.getTime() + secondsBetweenCacheAttempts * 1000) return;
				cacheTimes.put(urlString, now);
			}
		}
		
		// Marked pending before the task is queued, so calls that arrive during the download are
		// dropped at the check above.
		pendingRequests.put(folderAndName, urlString);
		if (sDebug) LogUtils.log("ImageCache.caching " + folderAndName);
		// Tasks are grouped per folder, for example "images_icons" for folder "icons", or just
		// "images" with no folder.
		String group = (folder != null && folder.length() > 0) ? taskGroup + "_" + folder : taskGroup;
		TaskUtils.runTaskInBackground(new CacheTask(urlString, folder, name, imageView, client, data, delegate, superResizeImages, haveCachedVersion), group);
	}

	
	/**
	 * Runs off the main thread. It touches the cache file only through documentsCacheLock, and
	 * hands UI work and the pendingRequests cleanup to main-thread tasks.
	 */
	private class CacheTask implements TaskUtils.ITask
	{
		String urlStringToLoad;
		String folder;
		String name;
		ImageView imageView;
		IDrawableClient client;
		Object data;
		ImageCacheDelegate delegate;
		boolean superResizeImage;
		boolean haveCachedVersion;
		CacheTask(String urlStringToLoad, String folder, String name, ImageView imageView, IDrawableClient client, Object data, ImageCacheDelegate delegate, boolean superResizeImage, boolean haveCachedVersion)
		{
			this.urlStringToLoad = urlStringToLoad;
			this.folder = folder;
			this.name = name;
			this.imageView = imageView;
			this.client = client;
			this.data = data;
			this.delegate = delegate;
			this.superResizeImage = superResizeImage;
			this.haveCachedVersion = haveCachedVersion;
		}
		public void run()
		{
			boolean itWorked = false;
			boolean forceDelegate = false;
			String path = getCachePath(folder, name);
			// Downloads go to "<path>.<current millis>", so a partial or bad download never
			// overwrites the cached file.
			String tempPath = path + "." + System.currentTimeMillis();
			
			// A delegate that wants its backup URL only makes the task skip the primary URL
			// entirely.
			if (delegate != null && delegate.useBackupUrlOnly()) forceDelegate = true;
			
			if (!forceDelegate) FileUtils.copyFileFromURL(urlStringToLoad, tempPath);
			// A download counts only if it decodes; decoding here ignores superResize, since the
			// image is only being checked.
			if (!forceDelegate) if (getImageFromPath(tempPath, false) != null) itWorked = true;
			// The backup URL is tried when the primary was skipped or failed. A null backup URL
			// leaves itWorked false.
			if (forceDelegate || !itWorked) if (delegate != null)
			{
				String backupUrlString = delegate.backupUrlForName(name, folder, haveCachedVersion);
				if (backupUrlString != null)
				{
					FileUtils.copyFileFromURL(backupUrlString, tempPath);
					if (getImageFromPath(tempPath, false) != null) itWorked = true;
				}
			}
			
			if ( itWorked )
			{
				File file = new File(path);
				// If the new bytes equal the cached file, the temp copy is discarded and the
				// timestamp refreshed. The request then ends on the error path: an Error event and
				// imageCacheUpdateFailed, with no SetImageTask.
				if ( file.exists() && FileUtils.areBinaryFilesEqual(path, tempPath) )
				{
					// we discard this new version of the file
					itWorked = false;  // nothing changed, so this is not reported as an update
					File tempFile = new File(tempPath);
					tempFile.delete();
					setTimestamp(folder, name);
				}
				else {
					// The move happens under the lock so readers in getCachedImage never see a
					// half-replaced file. A failed move falls through to the error path.
					synchronized (documentsCacheLock)
					{
						itWorked = FileUtils.moveFile(tempPath, path);
					}
					if (itWorked) setTimestamp(folder, name);
				}
			}
			
			if (itWorked)
			{
				// Re-read from the final path with the caller's resize choice. The Loaded event is
				// queued before SetImageTask, both on the main thread.
				Drawable drawable = getCachedImage(folder, name, superResizeImage);
				dispatchEventOnMainThread(new ImageCacheEvent(ImageCache.Loaded, folder, name, drawable, data));
				String folderAndName = getConcatName(folder, name);
				TaskUtils.runTaskInMainThread(new SetImageTask(folderAndName, imageView, client, drawable, delegate));
			}
			else {
				// Removes any leftover temp file, whether the download failed or produced a
				// non-image.
				new File(tempPath).delete();
				dispatchEventOnMainThread(new ImageCacheEvent(ImageCache.Error, folder, name, null, data));
				String folderAndName = getConcatName(folder, name);
				TaskUtils.runTaskInMainThread(new RemoveRequestTask(folderAndName, delegate));
			}
		}
	};
	
	
	
	
	/**
	 * Clearing the pending entry lets a later call retry, subject to the timestamp or
	 * retry-interval checks.
	 */
	private class RemoveRequestTask implements TaskUtils.ITask
	{
		String folderAndName;
		ImageCacheDelegate delegate;
		RemoveRequestTask(String folderAndName, ImageCacheDelegate delegate)
		{
			this.folderAndName = folderAndName;
			this.delegate = delegate;
		}
		public void run()
		{
			pendingRequests.remove(folderAndName);
			if ( delegate != null ) delegate.imageCacheUpdateFailed();
		}
	}
	
	/**
	 * Runs on the main thread, so the ImageView can be updated here; it also frees the folder/name
	 * for future requests.
	 */
	private class SetImageTask implements TaskUtils.ITask
	{
		String folderAndName;
		ImageView imageView;
		IDrawableClient client;
		Drawable drawable;
		ImageCacheDelegate delegate;
		SetImageTask(String folderAndName, ImageView imageView, IDrawableClient client, Drawable drawable, ImageCacheDelegate delegate)
		{
			this.folderAndName = folderAndName;
			this.imageView = imageView;
			this.client = client;
			this.drawable = drawable;
			this.delegate = delegate;
		}
		public void run()
		{
			pendingRequests.remove(folderAndName);
			if (imageView  != null)   imageView.setImageDrawable(drawable);
			if (client != null) client.setDrawable(drawable);
			if ( delegate != null ) delegate.imageCacheUpdated(drawable);
		}
	}
	
	
	
	
	
	
	/**
	 * Carries the folder, name and decoded drawable; the caller's data object goes into the data
	 * field of the base Event.
	 */
	public class ImageCacheEvent extends Event
	{
		public String folder;
		public String name;
		public Drawable drawable;
		public ImageCacheEvent(String type, String folder, String name, Drawable drawable, Object data)
		{
			super(type);
			this.folder = folder;
			this.name = name;
			this.drawable = drawable;
			this.data = data;
		}
	}
	
	
	
	/**
	 * backupUrlForName returning null means no fallback. hasBeenCached says whether a local copy
	 * already existed when the download was requested. The update and failure callbacks run on the
	 * main thread.
	 */
	public interface ImageCacheDelegate
	{
		public String backupUrlForName(String name, String folder, boolean hasBeenCached);
		public boolean useBackupUrlOnly();
		public void imageCacheUpdated(Drawable drawable);
		public void imageCacheUpdateFailed();
	}
	
	
	
	
	// Embedded images are not supported; always returns null
	private Drawable getEmbedded(String name, boolean useMemoryCache)
	{
		return null;
	}

	public ImageCache() {}
	
	
	

}
