package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LocalCache;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.KeyValueLoader;
import com.welnetra.mobile.util.xml.KeyValueLoaderEvent;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExtrasFragment extends BaseListFragment {
	private TourLoadedHandler tourLoadedHandler = new TourLoadedHandler();
	private KeyValueLoader moreTabsLoader;
	public String remoteURL;
	public String localFilename;
	public String keyValuesName;
	private KeyValueDictionary currentDictionary;
	private int currentCount = 0;
	public String localCacheName;
	private LocalCache localCache;
	private boolean localIsLanguageSpecific;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = getBaseName();

		if (getTitleID() != 0)
			setDefaultTitle(getTitleID());
		
		if (moreTabsLoader == null)
			moreTabsLoader = new KeyValueLoader();
		// Paired with the removal in onDestroy.
		Tracker.getInstance().addEventListener("Tracker_TourLoaded", tourLoadedHandler);
		startLoading();
	}
	
	@Override
	public void onDestroy() {
		// Listeners are removed and requests killed before the fields are nulled, since the
		// callbacks dereference moreTabsLoader.
		if (currentDictionary != null) {
			currentDictionary.deleteAllKeys();
			currentDictionary = null;
		}
		
		if (moreTabsLoader != null) {
			moreTabsLoader.removeAllListeners();
			moreTabsLoader.killAllRequests();
			moreTabsLoader = null;
		}
		
		if (localCache != null) {
			localCache.removeAllListeners();
			localCache = null;
		}
		
		Tracker.getInstance().removeEventListener("Tracker_TourLoaded", tourLoadedHandler);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected String getBaseName() {
		// Falls back to "Extras" when no keyValuesName is set.
		return (keyValuesName == null) ? "Extras" : keyValuesName;
	}
	
	protected int getTitleID() {
		return 0;
	}
	
	protected String getRemoteURL() {
		return remoteURL;
	}
	
	private class TourLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			tourLoaded();
		}
	}
	
	private void tourLoaded() {
		// our tour has loaded
		if (currentDictionary != null)
			reloadExtras(currentDictionary);
	}
	
	// returns the bundled local file to use, if there is one
	private String getFinalLocalURL() {
		String filename;
		// A non-empty keyValuesName takes precedence over localFilename and has no language
		// variant.
		if (keyValuesName != null && keyValuesName.length() > 0) {
			filename = keyValuesName + ".xml";
			if (bundleFileExists(filename)) {
				return addBundleIfNeeded(filename);
			}
			return null;
		}
		if (localFilename == null || localFilename.length() == 0)
			return null;
		
		// try language specific first
		filename = insertLanguage(localFilename);
		if (bundleFileExists(filename)) {
			localIsLanguageSpecific = true;
			return addBundleIfNeeded(filename);
		}
		
		// if that failed, try the non language version
		if (bundleFileExists(localFilename)) {
			localIsLanguageSpecific = false;
			return addBundleIfNeeded(localFilename);
		}
		
		return null;
	}
	
	private String insertLanguage(String lang) {
		String filename = lang;
		if (filename.endsWith(".xml"))
			filename = filename.substring(0, filename.length() - 4);
		// For example, "store.xml" with language "fr" becomes "store_fr.xml". A name without
		// ".xml" still gets ".xml" appended.
		filename = filename + "_" + Tracker.getInstance().getLanguage();
		filename = filename + ".xml";
		return filename;
	}
	
	private String addBundleIfNeeded(String f) {
		if (!f.startsWith("bundle://")) {
			return "bundle://" + f;
		}
		return f;
	}
	
	private boolean bundleFileExists(String filename) {
		return FileUtils.fileExistsAtPath(NetUtils.filePathForBundleFile(addBundleIfNeeded(filename)));
	}
	
	private String getFinalRemoteURL() {
		String filename;
		if (keyValuesName != null && keyValuesName.length() > 0) {
			String f =  Tracker.getInstance().config.getKeyValuesURL(keyValuesName); 
			return f;
		}
		filename = getRemoteURL();
		if (filename == null || filename.length() == 0)
			return null;
		
		// if the original file was language specific, use the language version remotely
		String localFile = getFinalLocalURL();
		// getFinalLocalURL sets localIsLanguageSpecific as a side effect, so it must run before
		// the flag is read here.
		if (localFile != null && localIsLanguageSpecific) {
			filename = insertLanguage(filename);
		}
		return filename;
	}
	
	private boolean hasLocalCacheAndRemoteURL() {
		if (getFinalRemoteURL() != null) {
			if (localCacheName != null && localCacheName.length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * With shouldDownload true, cachedFile is asked to fetch. With false, only an existing cached
	 * path is looked up. Returns null if there is no remote URL or no cache name.
	 */
	private String getCachedRemoteURL(boolean shouldDownload) {
		String remoteURL = getFinalRemoteURL();
		if (remoteURL == null)
			return null;
		
		if (localCacheName != null && localCacheName.length() > 0) {
			String remoteDir = StringUtils.pathByDeletingLastPathComponent(remoteURL);
			if (localCache == null) {
				// transform remote URL into local dir and remote dir
				localCache = new LocalCache();
				localCache.remoteDirectory = remoteDir;
				localCache.localDirectory = localCacheName;
				localCache.startString = "<?xml";
				localCache.addEventListener(LocalCache.Loaded, cachedUpdatedListener);
			}
			else {
				// When the remote directory changes, the old cached copy is deleted before the
				// cache is pointed at the new directory.
				if (!localCache.remoteDirectory.equals(remoteDir)) {
					localCache.deleteCachedFileForURL(remoteURL);
					localCache.remoteDirectory = remoteDir;
				}
			}
			// From here the cache is addressed by file name only. The directory lives on
			// localCache.remoteDirectory.
			remoteURL = StringUtils.filenameFromPath(remoteURL);
			String remoteCachePath;
			if (shouldDownload) {
				remoteCachePath = localCache.cachedFile(remoteURL, true);
			}
			else {
				remoteCachePath = localCache.getCachedPathForURL(remoteURL);
			}
			
			if (remoteCachePath != null)
				return remoteCachePath;
		}
		return null;
	}
	
	private void loadDictionaryFromLocalURL(String path, IEventListener okListener) {
		String xmlString = XMLLoader.decodeAndloadFromURL(path, 0, false);
		KeyValueDictionary dict = new KeyValueDictionary();

		KeyValueLoader.loadDictionaryFromXML(dict, xmlString);
		// The file is read synchronously, so the listener runs before this method returns.
		okListener.handleEvent(new KeyValueLoaderEvent(moreTabsLoader, dict, "KeyValueLoader_Loaded"));
	}
	
	private void startLoading() {
		// ok. we need to decide where to start.
		// the options go like this
		// 1. we have a local cached remote file - use that. It will update in background
		// 2. we don't have a cache, so use a supplied local file (eg "store.xml") and also update remote caches in background
		// 3. if we don't have either, download remote file and made cache

		// start with local cache remote URL
		String localPath = getCachedRemoteURL(false);
		// Order of preference: cached remote copy, then bundled file, then a direct remote load.
		if (localPath != null) {
			loadDictionaryFromLocalURL(localPath, cachedFileLoaded);
			return;
		}
		
		// or a supplied local file (and fetch the cachedURL in the background if any)
		localPath = getFinalLocalURL();
		if (localPath != null) {
			loadDictionaryFromLocalURL(localPath, localFileLoaded);
			return;
		}
		
		// finally, use a remote file
		String url = getFinalRemoteURL();
		if (url != null) {
			moreTabsLoader.addEventListener("KeyValueLoader_Loaded", remoteFileLoaded);
			moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), url);
		}
	}
	
	private IEventListener cachedFileLoaded = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			// Clears loader listeners left from the previous step, so only the next stage's
			// listener is registered.
			moreTabsLoader.removeAllListeners();
			KeyValueLoaderEvent klEvent = (KeyValueLoaderEvent)event;
			// An empty cached file falls through to the bundled file instead of clearing the list.
			if (klEvent.dictionary.keysInOrderAdded().size() > 0) {
				reloadExtras(klEvent.dictionary);
				
				// start the remote file load
				getCachedRemoteURL(true);
				return;
			}
			String localPath = getFinalLocalURL();
			if (localPath != null) {
				loadDictionaryFromLocalURL(localPath, localFileLoaded);
			}
		}
	};
	
	private IEventListener localFileLoaded = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			moreTabsLoader.removeAllListeners();
			KeyValueLoaderEvent klEvent = (KeyValueLoaderEvent)event;
			
			reloadExtras(klEvent.dictionary);
			
			if (hasLocalCacheAndRemoteURL()) {
				// start the cached file download
				getCachedRemoteURL(true);
				return;
			}
			
			// did we have a remote URL?
			String url = getFinalRemoteURL();
			if (url != null) {
				moreTabsLoader.addEventListener("KeyValueLoader_Loaded", remoteFileLoaded);
				moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), url);
			}
		}
	};
	
	private IEventListener remoteFileLoaded = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			moreTabsLoader.removeAllListeners();
			KeyValueLoaderEvent klEvent = (KeyValueLoaderEvent)event;
			
			// reload the extras
			if (klEvent.dictionary.numKeys() > 0)
				reloadExtras(klEvent.dictionary);

			// cache the remote file in the background
			if (hasLocalCacheAndRemoteURL()) {
				getCachedRemoteURL(true);
			}
		}
	};
	
	private IEventListener cachedUpdatedListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			// the cache has an updated local copy of the remote file
			String localPath = getCachedRemoteURL(false);
			if (localPath != null) {
				moreTabsLoader.addEventListener("KeyValueLoader_Loaded", updatedCacheFileLoaded);
				moreTabsLoader.loadDictionaryFromURL(new KeyValueDictionary(), localPath);
			}
		}
	};
	private IEventListener updatedCacheFileLoaded = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			moreTabsLoader.removeAllListeners();
			KeyValueLoaderEvent klEvent = (KeyValueLoaderEvent)event;
			
			if (klEvent.dictionary.numKeys() > 0) {
				reloadExtras(klEvent.dictionary);
				return;
			}
			
			// the updated cache was empty, so fall back to the local file
			String localPath = getFinalLocalURL();
			if (localPath != null) {
				loadDictionaryFromLocalURL(localPath, localFileLoadedAfterEmptyCacheUpdate);
			}
		}
	};
	
	private IEventListener localFileLoadedAfterEmptyCacheUpdate = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			moreTabsLoader.removeAllListeners();
			KeyValueLoaderEvent klEvent = (KeyValueLoaderEvent)event;
			
			reloadExtras(klEvent.dictionary);
		}
	};
	
	private class ExtrasHelper {
		public String title;
		public String value;
		public int index;
	};
	// sort by index
	private static class ExtrasHelperCompare implements Comparator<ExtrasHelper> {
		@Override
		public int compare(ExtrasHelper obj1, ExtrasHelper obj2) {
			// Compares without subtraction, so extreme indexes cannot overflow.
			if (obj1.index == obj2.index)
				return 0;
			if (obj1.index < obj2.index)
				return -1;
			return 1;
		}
	}
	
	private void reloadExtras(KeyValueDictionary dict) {
		// An empty dictionary changes nothing, including currentDictionary and currentCount.
		if (dict.keysInOrderAdded().size() == 0)
			return;

		// make a list
		ArrayList<ExtrasHelper> mArray = new ArrayList<ExtrasHelper>();
		for(String key: dict.keysInOrderAdded()) {
			String value = dict.valueForKey(key);
			// Entries with empty values are never listed.
			if (value.length() > 0) {
				ExtrasHelper helper = new ExtrasHelper();
				helper.title = key;
				helper.value = value;
				
				// check for "n" as "1|||foo" and sort by numbers, with the names being the text after
				String[] array = key.split("\\|\\|\\|");
				if (array.length == 2) {
					helper.index = Integer.parseInt(array[0]);
					helper.title = array[1];
				}
				mArray.add(helper);
			}
		}
		Collections.sort(mArray, new ExtrasHelperCompare());
		
		// This first pass adds nothing (shouldReallyAdd is false). It only counts the items
		// addThisItem would accept, for the change check below.
		int count = 0;
		for(ExtrasHelper helper: mArray) {
			if (addThisItem(helper.title, helper.value, false))
				count++;
		}
		// avoid reloading the list if nothing is new
		if (dict != currentDictionary || count != currentCount) {
			removeAllItems();
			// add the items
			for(ExtrasHelper helper: mArray) {
				addThisItem(helper.title, helper.value, true);
			}
			doneAddingItems();
		}
		currentDictionary = dict;
		currentCount = count;
	}

	/**
	 * Returns whether the entry would be shown. An item is added only when shouldReallyAdd is
	 * true.
	 */
	protected boolean addThisItem(String key, String val, Boolean shouldReallyAdd) {
		String pageName = null;
		if (key.startsWith("more_page_")) {
			// "more_page_" is 10 characters, so "more_page_news" gives page name "news". It is
			// taken before updateTitle can alter the key.
			pageName = key.substring(10);
		}
		key = updateTitle(key);
		
		if (val.indexOf("class:") == 0) {
			// if this is a class, look it up by name
			String clazz = val.substring(6);
			try {
				if (!classIsSupported(clazz))
					return false;
				Class<?> className = Class.forName(clazz);
				if (shouldReallyAdd)
					this.addItem(key, null, null, 0, className, null, key, pageName);
				return true;
			}
			catch (Exception e) {
				LogUtils.log("ExtrasFragment can't find class " + clazz);
				return false;
			}
		}
		else if (val.indexOf("activity:") == 0) {
			// if this is an activity, look its class up by name
			String clazz = val.substring(9);
			try {
				if (!classIsSupported(clazz))
					return false;
				Class<?> className = Class.forName(clazz);
				if (shouldReallyAdd)
					this.addItem(key, null, null, 0, className, null, key, pageName);
				return true;
			}
			catch (Exception e) {
				LogUtils.log("ExtrasFragment can't find class " + clazz);
				return false;
			}
		}
		else {
			// otherwise it's a url
			String url = val;
			url = NetUtils.urlAfterSmartDecoding(url, true);
			
			// A value that decodes to an empty string is not listed.
			if (url.length() > 0) {
				if (shouldReallyAdd)
					this.addItem(key, null, null, 0, WebViewFragment.class, url, key, pageName);
				return true;
			}
		}
		return false;
	}
	
	// subclasses can override this to hide classes they don't support
	protected boolean classIsSupported(String clazz) {
		return true;
	}
	
	// subclasses can prefix or suffix the title
	protected String updateTitle(String title) {
		return title;
	}
}
