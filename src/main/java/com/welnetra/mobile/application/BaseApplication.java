package com.welnetra.mobile.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.parse.Parse;
import com.raltalin.ondemand.login.LoginAnalytics;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Appirator;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ISponsorHelper;
import com.welnetra.mobile.util.ImageCache;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.views.ToastView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BaseApplication extends Application implements IActivityProvider, ISponsorHelper
{
	// base application ivars
	private static BaseApplication instance;
	private IApplicationDelegate    delegate;
	private ToursManager            toursManager;
	private AdvertisementManager    advertisementManager;
	private AssetsManager           assetsManager;
	
	// ivars we may want to offer methods to override
	public  static boolean  sDebug     = true;
	/**
	 * These debug flags are static, so they apply to every instance.
	 */
	public  static boolean  sDebugLoad = true;
	private Activity        currentActivity = null;
	private ArrayList<Activity> knownActivities = new ArrayList<Activity>();
	private Activity        rootActivity    = null;
	
	// ivars developers can set in code (default value for each)
	public  boolean  deleteDataFirstTime  = true;
	public  boolean  deleteToursXML       = false; // deletes the copied tours.xml at launch
	public  boolean  replaceTourFiles     = false; // replaces tour files with the new copies if they exist
	public  boolean  alwaysCopyConfigAndExtras = false;
	public  boolean  alwaysDeleteUserDefaults = false;
	public  boolean  replaceTourFilesOnMajorReleases = false;
	public  String   toursXmlRoot                = "";   // default location for app
	public  String   debugToursURL               = "";   // default location for debug; leave blank if set to toursXmlRoot
	/**
	 * The tour IDs are looked up by language code in initializePartTwo.
	 */
	public  String   languageTourInfoString      = "";   // tour ids, values as below,  $en^144~ru^152~es^136~fr^158$
	public  String   defaultTourLanguage         = "en"; // fall back language if we don't have one specified or available
	public  Boolean  showToursInPerfectOrder     = false;
	public  Boolean  showToursOldToNew           = false;
	public  Boolean  hideYearInToursList         = true;
	public  Boolean  hideFlagsInToursList        = false;
	public  Boolean  showToursInOriginalOrder    = false;
	/**
	 * This value is copied into ToursManager when it is created.
	 */
	public  long     hoursToRememberLastTourID   = 24;
	public  String   sponsorImagesURL            = null;
	public  String   leftButtonTouchedTitle      = "Tour Tracker";   // title for about view
	public  String   leftButtonTouchedURL        = null;
	public  String   rightButtonTouchedTitle     = "Tour Tracker";   // title for about view
	public  String   rightButtonTouchedURL       = null;
	public  String   defaultWelcomePageURL       = null;
	public  String   defaultWelcomeVideoURL      = null;
	public  String   defaultLaunchPageURL        = null;
	public  String   defaultLaunchVideoURL       = null;
	public  boolean  imageAdvertsDisabled        = false;
	public  String   packageName                 = "";
	public  String   androidAppURL               = "";
	public  String   appleID                     = "";
	public  String   webAppURL                   = "";
	public  String   reviewURL                   = "";
	public  Boolean  showCloseButtonOnAdverts    = true;
	public  boolean  showSplashMessages          = true;
	public  boolean  showSplashSpinner           = false;
	public  boolean  sayLoadingSeasonData        = false;
	public  boolean  showLiveOrNotInRaceList     = false;
	public  boolean  showTeamOrProInRaceList     = false;
	public  boolean  onlySelectLiveCoverageTours = false;
	public  boolean  addYearsAsSections          = true;
	public  boolean  reloadOnNextActivate        = false;
	public  long     debugTourID                 = 0;
	public  boolean  alwaysShowWelcomePage       = false;
	public  ArrayList<String> promptUserForNotificationsTags = new ArrayList<String>();
	/**
	 * The delay is in seconds.
	 */
	public  long             promptUserForNotificationsDelay = 15;
	public  boolean          promptUserForNotifications = true;
	public  boolean  disableAdvertisingWithPurchase = true;
	public  boolean  disableAdvertisingDuringTrial  = true;
	public  Boolean  useFirebaseNotifications       = false;
	public  Boolean  updateVisibleNotificationsFromTour = true;
	public  String   showTabsAlertForUpdateToVersion = "";
	
	// ivars for internal use
	private boolean  _goBackEnabled     = false;
	private boolean  showingCover                    = false;
	private boolean  userEnteredDebugMode            = false;
	private boolean  forceToursURL                   = false;
	private boolean  loadingUserSelectedTour         = false;
	private boolean  haveCachedTourImages            = false;
	private boolean  hasBeenDeactivated              = false;
	private boolean  haveCalledGoogle                = false;
	private Object   currentAboutView                = null;
	private ImageCache sponsorImageCache;
	private boolean         applicationLoaded        = false;
	private Appirator       appirator;
	private SuspendNotificationsHandler suspendNotificationsHandler = new SuspendNotificationsHandler();
	private UpdatesStoppedHandler updatesStoppedHandler = new UpdatesStoppedHandler();
	
	private IEventListener updateAlertDoneListener = new IEventListener()
		{
			@Override public void handleEvent(Event event)
			{
				showingUpdateAlert = false;
			}
		};
	private boolean  showingUpdateAlert           = false;
	// how long a Toast.LENGTH_LONG toast shows
	private static final long updateAlertDuration = 3500;
	private IEventListener trackerListener        = new TrackerListener();
	private IEventListener toursErrorListener     = new ToursErrorListener();
	private IEventListener tourSelectedListener   = new TourSelectedListener();
	private IEventListener welcomeScreenListener  = new WelcomeScreenListener();
	private IEventListener todaysStageChangedListener = new IEventListener()
		{
			@Override
			public void handleEvent(Event event)
			{
				checkForPauseStuff();
			}
		};
	private boolean  haveCheckedForTimeMachineAtLaunch = false;
	private IEventListener brandingLoadedListener = new BrandingLoadedListener();
	private IEventListener aboutViewListener      = new AboutViewListener();
	private boolean          brandingImagesDone;
	private boolean          haveDonePostWelcomePageStuff;
	
	
	private IEventListener appiratorListener   = new IEventListener()
		{
			@Override
			public void handleEvent(Event event)
			{
		    	if (event.type.equals(Appirator.EmailSupport))
		    	{
		    		sendSupportEmail(getCurrentActivity());
		    	}
		    	else if (event.type.equals(Appirator.RateApplication))
		    	{
		    		showRatingPage(getCurrentActivity());
		    	}
			}
		};
		
	private IEventListener outsideExpiredListener = new IEventListener()
		{
			@Override
			public void handleEvent(Event event)
			{
				Alert.showAlert(getActivity(), R.string.partner_alert_expired);
			}
		};
		
	private SubscriptionExpiredHandler subscriptionExpiredHandler = new SubscriptionExpiredHandler();
	private boolean          pendingExpiredAlert;
	
	class SubscriptionExpiredHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			// mark that got expired message
			pendingExpiredAlert = true;
		}
	}

	private SubscriptionUpdatedHandler subscriptionUpdatedHandler = new SubscriptionUpdatedHandler();
	
	class SubscriptionUpdatedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			// subscription changed -- recheck status
			updateSubscriptionStatus();
		}
	}

	private BuySubscriptionNewAlertHandler buySubscriptionNewAlertHandler = new BuySubscriptionNewAlertHandler();
	
	class BuySubscriptionNewAlertHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			if (event.type.equals(Alert.YesClicked))
			{
			}
		}
	}

	/**
	 * The value stays "0" until the store check finds a version.
	 */
	private  String           appStoreVersion = "0";
	// the store page that checkForUpdates reads, followed by the package name (a setting)
	public static String      sStorePageURL = "https://play.google.com/store/apps/details?id=";

    
    // ==========================================================================================================
    //                                              BASIC APPLICATION STUFF
    // ==========================================================================================================
    
	// -----------------------------------------------------
	// constructor
	// -----------------------------------------------------
	public BaseApplication()
	{
		super();
		instance = this;
	}

	// -----------------------------------------------------
	// constructor -- set context for resources
	// -----------------------------------------------------
	public BaseApplication(Context context)
	{
		super();
		setContext(context);
		instance = this;
	}

	// -----------------------------------------------------
	// get the instance
	// -----------------------------------------------------
	public static BaseApplication getInstance()
	{
		return getInstance(null);
	}

	     
	// -----------------------------------------------------
	// get the instance and maybe set context
	// -----------------------------------------------------
	public static BaseApplication getInstance(Context context)
	{
		// An instance is created only when none exists and a context is given. Otherwise the
		// existing instance, possibly null, is returned.
		if (instance == null && context != null)
		{
			instance = new BaseApplication(context);
		}
		return instance;
	}
	
	// -----------------------------------------------------
	// current activity
	// -----------------------------------------------------
	public Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	// -----------------------------------------------------
	// set current activity
	// -----------------------------------------------------
	public void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
		// Entries are added to this list here. Destroyed activities are dropped at the same time.
		for (int i = knownActivities.size() - 1; i >= 0; i--)
		{
			if (knownActivities.get(i).isDestroyed())
			{
				knownActivities.remove(i);
			}
		}
		if (!knownActivities.contains(activity))
		{
			knownActivities.add(activity);
		}
		// The activity must be non-null while sDebug is true, since its class name is logged.
		if (sDebug) LogUtils.log("BaseAppliction.currentActivity = " + activity.getClass().getSimpleName());
	}
	
	// -----------------------------------------------------
	// clear current activity
	// -----------------------------------------------------
	public void clearCurrentActivity(Activity activity)
	{
		// This clears the activity only if it is still current, so an activity pausing late does
		// not wipe out the one that replaced it.
		if (currentActivity == activity)
		{
			currentActivity = null;
		}
	}
	
	// -----------------------------------------------------
	// known activities
	// -----------------------------------------------------
	public ArrayList<Activity> getKnownActivities()
	{
		return knownActivities;
	}
	
	// -----------------------------------------------------
	// root activity
	// -----------------------------------------------------
	public Activity getRootActivity()
	{
		return rootActivity;
	}
	
	// -----------------------------------------------------
	// set root activity
	// -----------------------------------------------------
	public void setRootActivity(Activity activity)
	{
		rootActivity = activity;
		if (sDebug) LogUtils.log("BaseAppliction.rootActivity = " + activity.getClass().getSimpleName());
	}
	
	// -----------------------------------------------------
	// clear root activity
	// -----------------------------------------------------
	public void clearRootActivity(Activity activity)
	{
		if (rootActivity == activity)
		{
			rootActivity = null;
		}
	}
	
	// -----------------------------------------------------
	// handle back button
	// -----------------------------------------------------
	public boolean onBackPressed()
	{
		// Back presses are swallowed while the cover is shown. true means the press was handled.
		if (showingCover)
		{
			return true;
		}
		else if (rootActivity != null)
		{
			// simulate back button
			rootActivity.onBackPressed();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// -----------------------------------------------------
	// exit on a back button press?
	// -----------------------------------------------------
	public boolean getExitOnBack()
	{
		return UserDefaults.getInstance().getBoolean("exitOnBack", true);
	}
	
	// -----------------------------------------------------
	// set if exit on a back button press
	// -----------------------------------------------------
	public void setExitOnBack(boolean exitOnBack)
	{
		UserDefaults.getInstance().setBoolean("exitOnBack", exitOnBack);
	}

	// -----------------------------------------------------
	// show the drawer on a back button press from the live tab?
	// -----------------------------------------------------
	public boolean showDrawerOnBackFromLive()
	{
		return UserDefaults.getInstance().getBoolean("show_drawer_on_back_from_live", false);
	}
	
	// -----------------------------------------------------
	// set if show the drawer on a back button press from the live tab
	// -----------------------------------------------------
	public void setShowDrawerOnBackFromLive(boolean showDrawerOnBackFromLive)
	{
		UserDefaults.getInstance().setBoolean("show_drawer_on_back_from_live", showDrawerOnBackFromLive);
	}
	
	// -----------------------------------------------------
	// ask before exit on a back button press?
	// -----------------------------------------------------
	public boolean getAskOnBack()
	{
		return UserDefaults.getInstance().getBoolean("ask_before_exit", true);
	}
	
	// -----------------------------------------------------
	// set if ask before exit on a back button press
	// -----------------------------------------------------
	public void setAskOnBack(boolean askOnBack)
	{
		UserDefaults.getInstance().setBoolean("ask_before_exit", askOnBack);
	}
	
	// -----------------------------------------------------
	// show drawer on launch?
	// -----------------------------------------------------
	public boolean getShowMenuOnLaunch()
	{
		return UserDefaults.getInstance().getBoolean("showMenuOnLaunch", false);
	}
	
	// -----------------------------------------------------
	// set if show drawer on launch
	// -----------------------------------------------------
	public void setShowMenuOnLaunch(boolean showMenuOnLaunch)
	{
		UserDefaults.getInstance().setBoolean("showMenuOnLaunch", showMenuOnLaunch);
	}
	
	// -----------------------------------------------------
	// keep screen on?
	// -----------------------------------------------------
	public boolean getKeepScreenOn()
	{
		return UserDefaults.getInstance().getBoolean("keepScreenOn", false);
	}
	
	// -----------------------------------------------------
	// set if keep screen on
	// -----------------------------------------------------
	public void setKeepScreenOn(boolean keepScreenOn)
	{
		// The preference is saved even when there is no activity to apply it to.
		UserDefaults.getInstance().setBoolean("keepScreenOn", keepScreenOn);
		
		if (getActivity() == null) return;
		
		if (keepScreenOn)
		{
			getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	// -----------------------------------------------------
	// first launch of this version
	// -----------------------------------------------------
	public boolean isFirstLaunchOfMajorVersion()
	{
		return assetsManager.isFirstLaunchOfMajorVersion();
	}
	
	// ===========================================================================================================
	//                                              HELPER METHODS
	// ===========================================================================================================

	// -----------------------------------------------------
	// shortcut to singleton tracker instance
	// -----------------------------------------------------
	public Tracker getTracker()
	{
		return Tracker.getInstance();
	}
	
	// -----------------------------------------------------
	// shortcut to tour currently being tracked
	// -----------------------------------------------------
	public Tour getTour()
	{
		return getTracker().tour;
	}
	
	// -----------------------------------------------------
	// get current activity or root activity
	// -----------------------------------------------------
	public Activity getActivity()
	{
		return currentActivity == null ? rootActivity : currentActivity;
	}
	
	// -----------------------------------------------------
	// set handler for searching
	// -----------------------------------------------------
	public void setSearchEventListener(IEventListener listener)
	{
		if (delegate != null)
		{
			delegate.setSearchEventListener(listener);
		}
	}
	
	// -----------------------------------------------------
	// set app title
	// -----------------------------------------------------
	public void setTitle(int resourceID)
	{
		String title = getResourceString(resourceID);
		if (title != null)
		{
			setTitle(title);
		}
	}
	
	// -----------------------------------------------------
	// set app title
	// -----------------------------------------------------
	public void setTitle(CharSequence title)
	{
		if (delegate != null)
		{
			delegate.setTitle(title.toString());
		}
	}
	
	// -----------------------------------------------------
	// enable go back button in titlebar?
	// -----------------------------------------------------
	public boolean getGoBackEnabled()
	{
		return _goBackEnabled;
	}
	
	// -----------------------------------------------------
	// enable go back button in titlebar?
	// -----------------------------------------------------
	public void setGoBackEnabled(boolean goBackEnabled)
	{
		_goBackEnabled = goBackEnabled;
		if (delegate != null)
		{
			delegate.setGoBackEnabled(goBackEnabled);
		}
		
	}
	
	// -----------------------------------------------------
	// load configuration file and begin tracking tour
	// -----------------------------------------------------
	public void reload()
	{
		reloadOnNextActivate = false;
		getTracker().reload();
	}
	
	// -----------------------------------------------------
	// show front cover?
	// -----------------------------------------------------
	public void showCover(boolean showCover)
	{
		if (delegate != null)
		{
			delegate.showCover(showCover);
		}

		// This is recorded even without a delegate, so back presses stay swallowed while the cover
		// is requested.
		showingCover = showCover;
	}
	
	// -----------------------------------------------------
	// do we have a tours URL set up?
	// -----------------------------------------------------
	public boolean hasToursURL()
	{
		// Either the release root or the debug URL counts as a tours URL.
		return (toursXmlRoot != null && toursXmlRoot.length() > 0) || (debugToursURL != null && debugToursURL.length() > 0);
	}
	
	// -----------------------------------------------------
	// get a resource string
	// -----------------------------------------------------
	public String getResourceString(int resourceId)
	{
		return StringUtils.getResourceString(resourceId);
	}
	
    // ===========================================================================================================
    //                                          BASE APPLICATION SETUP STUFF
    // ===========================================================================================================
    
	// -----------------------------------------------------
	// called when application created...do creation stuff here
	// -----------------------------------------------------
	public void onCreate()
	{
		if (sDebug) LogUtils.log("BaseApplication.onCreate");
		
		// The instance and shared contexts are set before Parse and Appirator use them.
		// super.onCreate runs last.
		instance = this;
		setContext(this);
		
		appirator = new Appirator(this);
		appirator.addEventListener(Appirator.EmailSupport, appiratorListener);
		appirator.addEventListener(Appirator.RateApplication, appiratorListener);
		
		// set up Parse
		String parseApplicationID = getResourceString(R.string.parseApplicationID);
		String parseClientKey     = getResourceString(R.string.parseClientKey);
		String parseServer        = getResourceString(R.string.parseServer);
		
		Parse.initialize(new Parse.Configuration.Builder(this)
		  .applicationId(parseApplicationID)
		  .clientKey(parseClientKey)
		  .server(parseServer)
		  .build()
		);
		
		// the login screens' API (they fetch it as they are created, also when opened by a link)
		LoginAnalytics.initialise(getResourceString(R.string.appName), getResourceString(R.string.login_api_base_url),
				getResourceString(R.string.login_api_context), getResourceString(R.string.login_api_device), getAppVersion());
		
		// sign-in rules, the notification kinds to offer, style switches ("key=true") and the stream lookup
		getTracker().loginRequired               = getResourceString(R.string.loginRequired).equalsIgnoreCase("true");
		getTracker().loginRequiredForVideos      = getResourceString(R.string.loginRequiredForVideos).equalsIgnoreCase("true");
		getTracker().loginRequiredForVideoReplay = getResourceString(R.string.loginRequiredForVideoReplay).equalsIgnoreCase("true");
		getTracker().liveUpdatesRequireLogin     = getResourceString(R.string.liveUpdatesRequireLogin).equalsIgnoreCase("true");
		promptUserForNotificationsTags.addAll(Arrays.asList(getResources().getStringArray(R.array.promptUserForNotificationsTags)));
		for (String style : getResources().getStringArray(R.array.styleSwitches))
		{
			String[] keyAndValue = style.split("=");
			StyleManager.instance.setBoolean(keyAndValue[0], keyAndValue[1].equalsIgnoreCase("true"));
		}
		SbsVideoHelper.sbsApiUrlBase = getResourceString(R.string.sbsApiUrlBase);
		
		super.onCreate();
	}
	
	// -----------------------------------------------------
	// set the context for everyone
	// -----------------------------------------------------
	public void setContext(Context context)
	{
		// Every static helper shares this one context, so this must run before any of them is
		// used.
		UserDefaults.context = context;
		ResourceUtils.context = context;
		Analytics.context = context;
		NotificationHelper.context = context;
		ImageCache.context = context;
		getTracker().context = context;
	}
	
	// -----------------------------------------------------
	// called when a system is terminating and we don't care
	// -----------------------------------------------------
	public void onTerminate()
	{
		if (sDebug) LogUtils.log("BaseApplication.onTerminate");
		super.onTerminate();
	}
	
	// -----------------------------------------------------
	// respond to low memory
	// -----------------------------------------------------
	public void onLowMemory()
	{
		getTracker().memoryLow();
		super.onLowMemory();
	}
	
	// -----------------------------------------------------
	// ready for action?
	// -----------------------------------------------------
	public boolean initialized()
	{
		return applicationLoaded;
	}
	
	// -----------------------------------------------------
	// activity is visible -- start listening for events
	// -----------------------------------------------------
	public void initialize(IApplicationDelegate applicationDelegate)
	{
		delegate = applicationDelegate;
		
		// The first call runs the one-time setup. Later calls reattach the managers that
		// disconnect detached.
		if (!applicationLoaded)
		{
			performOneTimeSetup();
		}
		else
		{
			if (advertisementManager != null)
			{
				advertisementManager.activityProvider = this;
			}
			if (toursManager != null)
			{
				toursManager.activityProvider = this;
			}
			getTracker().restorePurchases();
		}
		

		// This is counted on every initialize, not just the first.
		appirator.launched();
	}
	
	// -----------------------------------------------------
	// disconnect from interface
	// -----------------------------------------------------
	public void disconnect()
	{
		delegate = null;
		if (advertisementManager != null)
		{
			advertisementManager.activityProvider = null;
		}
		if (toursManager != null)
		{
			toursManager.activityProvider = null;
		}
	}

	// -----------------------------------------------------
	// activity no longer visible -- stop listening for events
	// -----------------------------------------------------
	public void deactivated()
	{
		if (sDebug) LogUtils.log("BaseApplication.deactivated()");
		hasBeenDeactivated = true;
		
		// remember last time we used the app
		UserDefaults.getInstance().setLong("lastTimeUsed", System.currentTimeMillis());
		
		getTracker().deactivated();
		if (advertisementManager != null)
		{
			advertisementManager.deactivated();
		}
	}
	
	// -----------------------------------------------------
	// activity is visible -- start listening for events
	// -----------------------------------------------------
	public void activated()
	{
		if (sDebug) LogUtils.log("BaseApplication.activated()");
		
		getTracker().activated();
		setTrackerLanguage();
		
		if (advertisementManager != null)
		{
			setUpAdvertisements();
			advertisementManager.activated();
		}
		
		// The welcome or launch screen is shown again only after a real deactivation. Returning
		// from this app's own video or web view screens does not count, since the welcome screen
		// is one of them.
		if (hasBeenDeactivated && !FullScreenVideoActivity.isOrJustWasActive() && !WebViewActivity.isOrJustWasActive())
		{
			this.showWelcomeOrLaunchScreen();
		}
		
		// This is cleared after the check, so the welcome or launch screen shows at most once per
		// return to the foreground.
		hasBeenDeactivated = false;
	}

	// -----------------------------------------------------
	// do application setup
	// -----------------------------------------------------
	public void load()
	{
		// Once loaded, a later load only replays tourLoaded, skipping the welcome screen. This
		// requires a tour to already be loaded.
		if (!applicationLoaded)
		{
			// always delete prefs?
			if (alwaysDeleteUserDefaults)
			{
				UserDefaults.getInstance().deleteAll();
			}

			// deal with assets
			if (assetsManager == null)
			{
				assetsManager = new AssetsManager(this);
			}
			// Assets are copied off the main thread. InitializePartTwoTask continues setup once
			// copying is done.
			assetsManager.copyAssetsInBackground(deleteDataFirstTime, alwaysCopyConfigAndExtras, replaceTourFiles, replaceTourFilesOnMajorReleases, new InitializePartTwoTask());
			
			// Let the user know
			if (showSplashMessages && sayLoadingSeasonData && (isFirstLaunchOfMajorVersion() || replaceTourFiles))
			{
				showSplashMessage(R.string.downloading_season_data);
			}
			else if (showSplashMessages)
			{
				showSplashMessage(R.string.loading_tour_details);
			}
			else if (showSplashSpinner && assetsManager.isFirstLaunchEver())
			{
				showSplashSpinner(true);
			}
			
			// use firebase if we should or this is android 9+
			NotificationHelper.useFirebaseNotifications = useFirebaseNotifications || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
			
			// always show welcome page?
			if (alwaysShowWelcomePage)
			{
				UserDefaults.getInstance().setBoolean(getUserHasSeenWelcomePageKey(), false);
			}
			
			// report install once per major version
			String installString = "Install_" + assetsManager.getMajorVersion();
			if (!UserDefaults.getInstance().getBoolean(installString, false))
			{
				UserDefaults.getInstance().setBoolean(installString, true);
				Analytics.reportPageView(installString);
			}
		}
		else
		{
			tourLoaded(true);
		}
	}
	
	// -----------------------------------------------------
	// do application setup - part 2 (after assets copied)
	// -----------------------------------------------------
	private void initializePartTwo()
	{			
		// Let the user know that we're loading the most recent data
		if (showSplashMessages)
		{
			showSplashMessage(R.string.loading_tour_details);
		}
		
		// local reference
		Tracker tracker = getTracker();
		
		// reset
		loadingUserSelectedTour = false;
		
		// use the bundled tours file if no tours URL set
		if (!hasToursURL() && FileUtils.fileExistsAtPath(NetUtils.filePathForBundleFile("bundle://tours.xml")))
		{
			toursXmlRoot = "bundle://";
		}
		
		// load a specific tour for debugging?
		if (debugTourID > 0)
		{
			tracker.loadWithConfigAndTourID(debugTourID);
		}
		else if (hasToursURL())
		{
			// good to proceed with loading document
			loadTours();
		}
		else if (languageTourInfoString.length() > 0)
		{
			// dictionary to hold language ids
			KeyValueDictionary dictionary = StringUtils.dictionaryFromInfoString(languageTourInfoString);
			
			// load default file for this language?
			String tourIDString = dictionary.valueForKey(tracker.getLanguage());
			if (tourIDString == null)
			{
				tourIDString = dictionary.valueForKey(defaultTourLanguage);
			}
			long defaultTourID = (tourIDString != null && tourIDString.length() > 0) ? StringUtils.parseLong(tourIDString, 0) : 0;
			
			//  load the tour
			if (defaultTourID > 0)
			{
				tracker.loadWithConfigAndTourID(defaultTourID);
			}
			else
			{
				loadTour();
			}
		}
		else
		{
			// just load the regular file(s) from the server
			loadTour();
		}
		
		// listen for changes to the subscription
		tracker.addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionUpdatedHandler);
		tracker.addEventListener("Tracker_SubscriptionExpired", subscriptionExpiredHandler);
		tracker.addEventListener("Tracker_OutsideSubscriptionExpired", outsideExpiredListener);
		
		// offer up the enable/diable advertising method
		tracker.addEventListener("EnableAdvertising", new IEventListener(){
			@Override
			public void handleEvent(Event event)
			{
				disableImageAdverts(false);
			}
		});
		tracker.addEventListener("Tracker_DisableAdvertising", new IEventListener(){
			@Override
			public void handleEvent(Event event)
			{
				disableImageAdverts(true);
			}
		});
		tracker.addEventListener("UpdatesHaveStopped", updatesStoppedHandler);
		tracker.addEventListener("UpdatesHaveStarted", updatesStoppedHandler);
		
		tracker.addEventListener("Tracker_SuspendNotifications", suspendNotificationsHandler);
		tracker.addEventListener("Tracker_UnsuspendNotifications", suspendNotificationsHandler);
 	}
	
	// -----------------------------------------------------
	// show message if updates have stopped
	// -----------------------------------------------------
	private void updatesStopped()
	{
		// While a toast shows, further stop and start toasts are blocked until
		// updateAlertDoneListener clears the flag as it goes.
		if (showingUpdateAlert) return;
		if (getTracker().getParamBooleanForKey("show_updates_stopped_alert", false))
		{
			showingUpdateAlert = true;
			TaskUtils.runTaskInMainThread(new UpdateAlertDoneTask(), updateAlertDuration);
			// If there is no connection, the no-internet message is shown instead.
			if (isNetworkAvailable())
			{
				Toast.makeText(this, R.string.updates_stopped_alert_message, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.no_internet_alert_message, Toast.LENGTH_LONG).show();
			}
		}
	}

	// -----------------------------------------------------
	// show message if updates have started
	// -----------------------------------------------------
	private void updatesStarted()
	{
		if (showingUpdateAlert) return;
		if (getTracker().getParamBooleanForKey("show_updates_started_alert", false))
		{
			showingUpdateAlert = true;
			TaskUtils.runTaskInMainThread(new UpdateAlertDoneTask(), updateAlertDuration);
			if (isNetworkAvailable())
			{
				Toast.makeText(this, R.string.updates_started_alert_message, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.yes_internet_alert_message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// -----------------------------------------------------
	// is the network available?
	// -----------------------------------------------------
	public boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // If there is no active network, false is returned.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	// -----------------------------------------------------------------
	// device has been rotated
	// -----------------------------------------------------------------
	public void screenRotated()
	{
		if (advertisementManager != null)
		{
			advertisementManager.updateAdvertisingAfterRotation();
		}
	}
	
	// -----------------------------------------------------------------
	// set message to splash screen
	// -----------------------------------------------------------------
	protected void showSplashMessage(String message)
	{
		if (delegate != null)
		{
			delegate.showSplashMessage(message);
		}
	}
	
	// -----------------------------------------------------------------
	// show or hide the splash screen spinner
	// -----------------------------------------------------------------
	protected void showSplashSpinner(Boolean visible)
	{
		if (delegate != null)
		{
			delegate.showSplashSpinner(visible);
		}
	}
	
	// -----------------------------------------------------------------
	// set message to splash screen
	// -----------------------------------------------------------------
	protected void showSplashMessage(int stringResourceID)
	{
		String string = getResourceString(stringResourceID);
		if (string != null)
		{
			showSplashMessage(string);
		}
	}

	// ===========================================================================================================
	//                                          BUTTON TOUCHED STUFF
	// ===========================================================================================================

    // -----------------------------------------------------
    // left button touch
    // -----------------------------------------------------
	public void onLeftButtonTouched()
	{
		String theURLString = getLeftButtonTouchedURL();
		if (theURLString != null && theURLString.length() > 0)
		{
			
			if (getTracker().getParamBooleanForKey("left_button_load_external", false) && StringUtils.isHttpOrHttps(theURLString))
			{
				navigateToURL(theURLString);
			}
			else
			{
				showAboutView(getLeftButtonTouchedTitle(), theURLString);
			}
		}
	}
	
    // -----------------------------------------------------
    // get url to load when left button touched
    // -----------------------------------------------------
	public String getLeftButtonTouchedURL()
	{
		String theString = getTracker().getSponsorInfoValueForKey("leftButtonURL");
		if (theString != null && theString.length() > 0)
		{
			return theString;
		}
		else
		{
			return getTracker().getParamStringForKey("left_button_url_android", leftButtonTouchedURL);
		}
	}
	
    // -----------------------------------------------------
    // get title to use for left button touched
    // -----------------------------------------------------
	public String getLeftButtonTouchedTitle()
	{
		String theString = getTracker().getSponsorInfoValueForKey("leftButtonTitle");
		if (theString != null && theString.length() > 0)
		{
			return theString;
		}
		else
		{
			return getTracker().getParamStringForKey("left_button_title_android", leftButtonTouchedTitle);
		}
	}
	
    // -----------------------------------------------------
    // right button touch
    // -----------------------------------------------------
	public void onRightButtonTouched()
	{
		String theURLString = getRightButtonTouchedURL();
		if (theURLString != null && theURLString.length() > 0)
		{
			if (getTracker().getParamBooleanForKey("right_button_load_external", false) && StringUtils.isHttpOrHttps(theURLString))
			{
				navigateToURL(theURLString);
			}
			else
			{
				showAboutView(getRightButtonTouchedTitle(), theURLString);
			}
		}
	}
	
    // -----------------------------------------------------
    // get URL to use when right button touched
    // -----------------------------------------------------
	public String getRightButtonTouchedURL()
	{
		String theString = getTracker().getSponsorInfoValueForKey("rightButtonURL");
		if (theString != null && theString.length() > 0)
		{
			return theString;
		}
		else
		{
			return getTracker().getParamStringForKey("right_button_url_android", rightButtonTouchedURL);
		}
	}
	
	// -----------------------------------------------------
    // get title to use for right button touched
    // -----------------------------------------------------
	public String getRightButtonTouchedTitle()
	{
		String theString = getTracker().getSponsorInfoValueForKey("rightButtonTitle");
		if (theString != null && theString.length() > 0)
		{
			return theString;
		}
		else
		{
			return getTracker().getParamStringForKey("right_button_title_android", rightButtonTouchedTitle);
		}
	}
	
	// ===========================================================================================================
	//                                          MISC USEFUL APPLICATION STUFF
	// ===========================================================================================================

	// -----------------------------------------------------
	// user wants to select an event
	// -----------------------------------------------------
	public void selectEvent()
	{
		if (hasToursURL())
		{
			loadingUserSelectedTour = true;
			loadTours();
		}
	}
	
	// -----------------------------------------------------
	// user wants to select an event
	// -----------------------------------------------------
	public void selectEvent(Activity activity)
	{
		if (hasToursURL())
		{
			loadingUserSelectedTour = true;
			loadTours(activity);
		}
	}
	
	// -----------------------------------------------------
	// do any setup
	// -----------------------------------------------------
	private void performOneTimeSetup()
	{
		// local reference
		Tracker tracker = getTracker();
		
		// languages
		String languagesString = Tracker.getInstance().appLanguagesString;
		// An empty language list falls back to "en". A list such as "en,fr" is split on commas.
		if (languagesString.length() == 0)
		{
			languagesString = "en";
		}
		getTracker().setAppLanguages(languagesString.split(","));
		
		// set language for environment
		setTrackerLanguage();
		
		// where to save files
		NetUtils.PLATFORM_DOCUMENTS = getFilesDir().getAbsolutePath() + "/";
		NetUtils.PLATFORM_BUNDLE = getFilesDir().getAbsolutePath() + "/";
			
		// set up the sponsor helper delegate
		SponsorHelper.delegate = this;

		// determine package name
		packageName = getPackageName();
		// Both store links are built from the package name. reviewURL uses the market scheme that
		// showRatingPage opens.
		androidAppURL = "https://play.google.com/store/apps/details?id=" + packageName;
		reviewURL = "market://details?id=" + packageName;
		
		// metric units
		setupMetric();

		// set up client and listener
		tracker.addEventListener("Tracker_ParamsChanged", trackerListener);
		
		tracker.addEventListener("Tracker_VersionsUpdatingFile", trackerListener);
		tracker.addEventListener("Tracker_VersionsLoaded", trackerListener);
		tracker.addEventListener("Tracker_ConfigError", trackerListener);
		tracker.addEventListener("Tracker_ConfigLoaded", trackerListener);
		tracker.addEventListener("Tracker_TourError", trackerListener);
		tracker.addEventListener("Tracker_TourLoaded", trackerListener);
		tracker.addEventListener("Tracker_TourUnloading", trackerListener);
		tracker.addEventListener("Tracker_ReloadRequired", trackerListener);
		tracker.addEventListener("Tracker_LoadTourRequested", trackerListener);
		tracker.addEventListener("Tracker_GeoLoaded", trackerListener);
			
		// use cluster name?
		String clusterName = getResourceString(R.string.clusterName);
		if (clusterName != null && clusterName.length() > 0)
		{
			Config.setClusterName(clusterName);
		}
		
		// cluster name and year
		String appName = getResourceString(R.string.appName);
		if (appName != null && appName.length() > 0)
		{
			tracker.setAppName(appName);
			
			String year = getResourceString(R.string.raceDataYear);
			// Anything other than a 4-character year falls back to the current year. getYear()
			// counts from 1900, so 1900 is added back.
			if (year == null || year.length() != 4)
			{
				year = "" + (new Date().getYear() + 1900);
			}
			
			// Tours, params, extra tabs, fantasy standings and sponsor images all sit under the
			// path appsRoot/appName/year. The sponsor images URL stays null when there is no app
			// name.
			String localAssetsBasePath = Config.getAppsRoot() + "/" + appName + "/" + year;
			if (getResourceString(R.string.setToursXmlRootFromAppName).equalsIgnoreCase("true"))
			{
				toursXmlRoot = localAssetsBasePath + "/xml";
			}
			Config.sExtraTabsRoot = localAssetsBasePath + "/xml";
			Config.kDefaultAppParamsURL = localAssetsBasePath + "/xml/params.xml";
			sponsorImagesURL = localAssetsBasePath + "/images";
			tracker.setFantasySeasonStandingsURL(localAssetsBasePath + "/xml/fantasy.xml");
		}
		
		// tour tracker replacement
		String replacement = getResourceString(R.string.welneTraReplacement);
		// The replacement is applied only when it differs from the default "Tour Tracker".
		if (replacement != null && replacement.length() > 0 && !replacement.equals("Tour Tracker"))
		{
			ResourceUtils.welneTraReplacement = replacement;
		}
		
		// get rid of previously copied files
		if (deleteToursXML)
		{
			String filePath = NetUtils.filePathForBundleFile("bundle://tours.xml");
			if (FileUtils.fileExistsAtPath(filePath))
			{
				FileUtils.deleteFileAtPath(filePath);
			}
		}
		
		// keep screen on?
		setKeepScreenOn(getKeepScreenOn());
	}
	
	// -----------------------------------------------------
	// set the language for the tracker
	// -----------------------------------------------------
	private void setTrackerLanguage()
	{
		String languageOverride = Tracker.getInstance().languageOverride;
		if (languageOverride.length() > 0)
		{
			getTracker().setLanguage(languageOverride);
		}
		else
		{
			getTracker().setLanguage(Locale.getDefault().getLanguage());
		}
	}
	
	// -----------------------------------------------------
	// geolocation resolved
	// -----------------------------------------------------
	private void geoLoaded()
	{
		checkForGeoBlockedVideo();
	}
	
	// -----------------------------------------------------
	// setup metric
	// -----------------------------------------------------
	private void setupMetric()
	{
		getTracker().setMetricDefaultValue(true);
	}
	
	// -----------------------------------------------------
	// enter special debugging mode
	// -----------------------------------------------------
	public void enterDebugMode()
	{
		// remember the last tour for a year
		hoursToRememberLastTourID = 24 * 365;
		getTracker().forceGeoOkay = true;
		userEnteredDebugMode = true;
		
		String string = "tdde1--nRdROd:l7d7R3q/7nRdRO3:6-d:l7SOE6I";
		debugToursURL = StringUtils.decode(string);
		String clusterName = Config.getClusterName();
		if (clusterName != null && clusterName.length() > 0)
		{
			// Every occurrence of "welnetra" in the debug URL is replaced by the cluster name.
			debugToursURL = debugToursURL.replace("welnetra", clusterName);
		}
		
		// reset forced to tours url
		forceToursURL = true;
		
		// testing tag
		NotificationHelper.addTestingTag = true;
		
		// admin tag
		NotificationHelper.addAdminTag = true;

		// show language chooser
		StyleManager.instance.setBoolean("includeLanguagesMenu", true);
	}
	
	// -----------------------------------------------------
	// Get array of Tours
	// -----------------------------------------------------
	public ArrayList<BaseArrayAdapterItem>getTours(Activity activity)
	{
		return toursManager.getTours(activity);
	}
	
	// -----------------------------------------------------
	// User selected a new tour
	// -----------------------------------------------------
	public void userSelectedTour(Tour tour)
	{
		// no-op
        if (tour.tour_id == getTracker().tour.tour_id) return;
		
		// show cover
		showCover(true);
		
		// load the tour with its config
		getTracker().loadWithConfigAndTourID(tour.tour_id);
	}
	
	// -----------------------------------------------------
	// Load tours
	// -----------------------------------------------------
    private void loadTours()
    {
    	loadTours(null);
    }
    
	// -----------------------------------------------------
	// Load tours
	// -----------------------------------------------------
    private void loadTours(Activity activity)
    {
    	// create object if necessary
    	if (toursManager == null)
    	{
        	// These settings are copied once when the manager is created. Later changes to the
        	// matching fields here are not seen by it.
        	toursManager = new ToursManager(this);
        	toursManager.addEventListener(ToursManager.TourSelected, tourSelectedListener);
        	toursManager.addEventListener(ToursManager.ToursError, toursErrorListener);
        	toursManager.showToursInPerfectOrder = showToursInPerfectOrder;
        	toursManager.showToursOldToNew = showToursOldToNew;
        	toursManager.hideYearInToursList = hideYearInToursList;
        	toursManager.hideFlagsInToursList = hideFlagsInToursList;
        	toursManager.showToursInOriginalOrder = showToursInOriginalOrder;
        	toursManager.hoursToRememberLastTourID = hoursToRememberLastTourID;
        	toursManager.isFirstLaunchOfMajorVersion = isFirstLaunchOfMajorVersion();
        	toursManager.showTeamOrPro = showTeamOrProInRaceList;
        	toursManager.showLiveOrNot = showLiveOrNotInRaceList;
        	toursManager.onlySelectLiveCoverageTours = onlySelectLiveCoverageTours;
        	toursManager.addYearsAsSections = addYearsAsSections;
    	}
    	
    	// show only live tours?
    	toursManager.showOnlyLiveTours = getTracker().getShowOnlyLiveTours();
    	
    	// admin names in debug mode
    	toursManager.useAdminNameInToursList = userEnteredDebugMode;
    	
    	// load the data
    	toursManager.loadTours(activity, toursXmlRoot, debugToursURL);
    }

	// -----------------------------------------------------
	// Check for errors loading tours
	// -----------------------------------------------------
    private void configErrorCheckForList()
    {
    	tourErrorCheckForList();
    }
    
	// -----------------------------------------------------
	// Check for errors loading tours
	// -----------------------------------------------------
    private void tourErrorCheckForList()
    {
    	// deal with error if we were loading modal list
    	if (loadingUserSelectedTour)
    	{
    		errorSelectingRaceByUser();
    	}
    	// show error loading the main list
    	else if (toursManager != null)
    	{
    		// show alert
    		showCover(false);
    		Alert.showAlert(getActivity(), R.string.unable_to_load_tour_alert, new IEventListener()
    		{
				@Override
				public void handleEvent(Event event)
				{
					showCover(true);
					// After the alert, the last remembered tour is loaded, or tour 0 (the config's
					// default) when none is remembered.
					long defaultTourID = toursManager.getLastTourID(toursManager.hoursToRememberLastTourID);
					getTracker().loadWithConfigAndTourID(defaultTourID);
				}
			});
    	}
    }
    
	// -----------------------------------------------------
	// Error selecting tour
	// -----------------------------------------------------
    private void errorSelectingRaceByUser()
    {    	
		// show alert
		showCover(false);
		Alert.showAlert(getActivity(), R.string.unable_to_load_tour_from_tours_list_alert, new IEventListener()
		{
			@Override
			public void handleEvent(Event event)
			{
				showCover(true);
				long defaultTourID = toursManager.getLastTourID(toursManager.hoursToRememberLastTourID);
				getTracker().loadWithConfigAndTourID(defaultTourID);
			}
		});
    }
	
	// -----------------------------------------------------
	// load the tour
	// -----------------------------------------------------
	private void loadTour()
	{
		getTracker().load();
	}
	
	// -----------------------------------------------------------------
	// load tour requested
	// -----------------------------------------------------------------
	private void loadTourRequested(Event event)
	{
		// Only Long payloads are acted on. Other event data is ignored.
		if (Long.class.isInstance(event.data))
		{
			Long tourID = (Long) event.data;
			// The cover hides the current tour while the new one loads. There is nothing to cover
			// on first load.
			if (getTour() != null)
			{
				showCover(true);
			}
			getTracker().loadWithConfigAndTourID(tourID);
		}
	}
	
	// -----------------------------------------------------------------
	// get ready for file updates
	// -----------------------------------------------------------------
	private void versionsUpdating()
	{
		// Splash feedback is given only before any tour exists. Later background updates stay
		// silent.
		if (getTour() == null)
		{
			if (showSplashMessages)
			{
				showSplashMessage(R.string.downloading_new_details);
			}
			else if (showSplashSpinner)
			{
				showSplashSpinner(true);
			}
		}
	}
	
	// -----------------------------------------------------------------
	// let the UI know about the versions
	// -----------------------------------------------------------------
	private void versionsLoaded()
	{
		// Let the user know that we're loading the most recent data
		if (showSplashMessages)
		{
			showSplashMessage(R.string.loading_tour_details);
		}
	}
	
	// -----------------------------------------------------------------
	// do any configuration needed when we load the configuration file
	// -----------------------------------------------------------------
	private void configLoaded()
	{
		setServerImageBehaviorFromConfigAndParams();
			
		NotificationHelper.initialize();
	}
	
	// -----------------------------------------------------------------
	// set the way we get images from the server by checking the config or the params
	// -----------------------------------------------------------------
	private void setServerImageBehaviorFromConfigAndParams()
	{
		Tracker tracker = getTracker();
		// A param value overrides the config flag for each image source. The flag name casing
		// differs for flags ("LookOnServerForFlags").
		SponsorHelper.lookOnServerForIcons = tracker.getParamBooleanForKey("lookOnServerForIcons", tracker.config.lookOnServerForIcons);
		SponsorHelper.lookOnServerForSponsorImages = tracker.getParamBooleanForKey("lookOnServerForSponsorImages", tracker.config.lookOnServerForSponsorImages);
		SponsorHelper.lookOnServerForRaceJerseys = tracker.getParamBooleanForKey("lookOnServerForRaceJerseys", tracker.config.lookOnServerForRaceJerseys);
		ImageHelper.lookOnServerForTeamJerseys = tracker.getParamBooleanForKey("lookOnServerForTeamJerseys", tracker.config.lookOnServerForTeamJerseys);
		ImageHelper.lookOnServerForFlags = tracker.getParamBooleanForKey("LookOnServerForFlags", tracker.config.lookOnServerForFlags);
		ImageHelper.alwaysUseFlagsForJerseys = tracker.getParamBooleanForKey("alwaysUseFlagsForJerseys", false);
	}
	
	// -----------------------------------------------------------------
	// update the image cache if server images timestamp changes
	// -----------------------------------------------------------------
	private void updateImageCache(Tour tour)
	{
		// if nothing then set to 0
		if (tour == null)
		{
			ImageCache.setServerTimestamp(0);
			haveCachedTourImages = false;
			return;
		}
		
		// make sure have loaded parameters
		if (!getTracker().getParamsHasLoaded())
		{
			return;
		}
		
		if (getTracker().getParamBooleanForKey("useServerImagesTimestamp", Tracker.UseServerImagesTimestamp_Default))
		{
			// The timestamp is stored per tour. The newer of the saved value and the params value
			// wins. For example, saved 100 and server 120 gives 120.
			String tourKey = "serverImagesTimestampTour" + tour.tour_id;
			long savedTimestamp = UserDefaults.getInstance().getLong(tourKey, 0);
			
			// timestamp for server images
			long serverImagesTimestamp = getTracker().getParamLongForKey("serverImagesTimestamp", 0);
			long timestamp = Math.max(savedTimestamp, serverImagesTimestamp);
			
			// might need to update cache?
			if (timestamp > ImageCache.getServerTimestamp())
			{
				// set timestamp in the image cache
				ImageCache.setServerTimestamp(timestamp);
				
				// save to disk
				UserDefaults.getInstance().setLong(tourKey, timestamp);
				
				// preload some common images
				ImageHelper.preloadTourImages(tour);
				SponsorHelper.preloadTourImages(tour);
				
				// remember we did this
				haveCachedTourImages = true;
			}
			else if (timestamp == 0 && !haveCachedTourImages)
			{
				// preload some common images
				ImageHelper.preloadTourImages(tour);
				SponsorHelper.preloadTourImages(tour);
				
				// remember we did this
				haveCachedTourImages = true;
			}
			return;
		}
		
		// we have never done it
		if (!haveCachedTourImages)
		{
			// preload some common images
			ImageHelper.preloadTourImages(tour);
			SponsorHelper.preloadTourImages(tour);
			
			// remember we did this
			haveCachedTourImages = true;
		}
	}
	
	// -----------------------------------------------------------------
	// config file not loading
	// -----------------------------------------------------------------
	private void configError()
	{
		showSplashSpinner(false);
		showSplashMessage(R.string.unable_to_load_configuration_file);
		configErrorCheckForList();
	}
	
	// -----------------------------------------------------------------
	// tour not loading
	// -----------------------------------------------------------------
	private void tourError()
	{
		showSplashSpinner(false);
		showSplashMessage(R.string.unable_to_load_tour_file);
		tourErrorCheckForList();
	}
	
	// -----------------------------------------------------------------
	// tour is currently being unloaded
	// -----------------------------------------------------------------
	private void tourUnloading()
	{
		updateImageCache(null);
		
        // stop listening for events
		if (getTour() != null)
		{
			getTour().removeEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
		}
	}
	// -----------------------------------------------------------------
	// tour completely loaded!
	// -----------------------------------------------------------------
	private void tourLoaded()
	{
		tourLoaded(false);
	}
	
	private void tourLoaded(boolean skipWelcome)
	{
		// assume if can get this message that have an application
		applicationLoaded = true;

		Tracker tracker = getTracker();

		// Remember the last tour loaded
		UserDefaults.getInstance().setLong("lastTourID", getTour().tour_id);
		
		// set up jersey images ***after*** we have a list of riders
		SponsorHelper.setUpJerseyImages(getTour());
		
		// set up jersey titles
		SponsorHelper.setUpJerseyTitles(getTour());
		
		// update image cache, if needed
		updateImageCache(getTour());
		
		// update notifications
		if (updateVisibleNotificationsFromTour)
		{
			// The numStages check prevents indexing stage 0 of a tour with no stages.
			NotificationHelper.setIncludeTagInOptions("tag_video_starting", getTour().numStages > 0 && getTour().getStageByIndex(0).videoStartTime > 0);
			NotificationHelper.setIncludeTagInOptions("tag_registration_open", tracker.getParamBooleanForKey("fantasy_enabled", getTracker().fantasyCyclingEnabled));
			NotificationHelper.setIncludeTagInOptions("tag_photos_available", getTour().getPropertyBoolean("hasStagePhotos"));
			NotificationHelper.setIncludeTagInOptions("tag_videos_available", getTour().getPropertyBoolean("hasStageVideos"));
			NotificationHelper.setIncludeTagInOptions("tag_replay_available", getTour().getPropertyBoolean("hasVideoReplay"));
			NotificationHelper.setIncludeTagInOptions("tag_recap_available", getTour().getPropertyBoolean("hasStageSummaries"));
		}
		
		// let the delegate know
		if (delegate != null)
		{
			delegate.tourLoaded();
		}
		
		// get rid of cover
		showCover(false);
		
		// get rid of spinner
		if (showSplashSpinner)
		{
			showSplashSpinner(false);
		}
		
		if (!skipWelcome)
		{
			// display the welcome screen or a launch video?
			if (showWelcomeOrLaunchScreen())
			{
				getTour().addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
				checkForPauseStuff();
				return;
			}
		}
		
		doFinalThingsAfterWelcomeScreen();
		
		// a new stage day started
		getTour().addEventListener("Tour_TodaysStageChanged", todaysStageChangedListener);
		
		checkForPauseStuff();
	}
	
	// -----------------------------------------------------
	// check for pause stuff!
	// -----------------------------------------------------
	private void checkForPauseStuff()
	{
		// nothing to pause while replay is active
		if (getTour().getReplayActive()) return;
		
		// restart time machine at launch?
		if (!haveCheckedForTimeMachineAtLaunch)
		{
			haveCheckedForTimeMachineAtLaunch = true;
			if (getTracker().restartTimeMachineAtLaunch())
			{
				return;
			}
		}
		
		// pause the live stage on load?
		if (getTracker().getPauseLiveStageOnLoad())
		{
			getTracker().pauseLiveCoverageAtStart();
		}
	}

	// -----------------------------------------------------
	// things specific to the subclass...called once branding is loaded
	// -----------------------------------------------------
	protected void tourCompletelyLoaded()
	{
		// intentionally left blank
	}
	
	// -----------------------------------------------------
	// final things after welcome screen...called from tourLoaded() and welcomeScreenClosed()
	// -----------------------------------------------------
	private void doFinalThingsAfterWelcomeScreen()
	{
		// Both tourLoaded and welcomeScreenClosed call this. The flag is never reset here, so
		// these steps run only once per process, even when a different tour is loaded later.
		if (haveDonePostWelcomePageStuff) return;
		haveDonePostWelcomePageStuff = true;
		
		setUpAdvertisements();
		paramsChanged();
		
		// ready for action!
		if (delegate != null)
		{
			delegate.appReady();
		}
		
		checkForUpdates();
		
		checkForGeoBlockedVideo();
		
		checkForSwitchToTabs();
	}
	
	// -----------------------------------------------------
	// check for alert letting user know this version has switched to tabs
	// -----------------------------------------------------
	private void checkForSwitchToTabs()
	{
		// An empty version string turns this alert off.
		if (showTabsAlertForUpdateToVersion.length() > 0 && assetsManager.isUpdateAndFirstLaunchOfVersion(showTabsAlertForUpdateToVersion))
		{
			Alert.showAlert(getActivity(), R.string.new_tabs_layout_alert);
		}
	}
	
	// -----------------------------------------------------
	// check for alert letting user know video is blocked to their location
	// -----------------------------------------------------
	private void checkForGeoBlockedVideo()
	{
		Tracker tracker = getTracker();
		
		// if can't get to true or have nothing then return
		if (getTour() == null || getTour().isOver || !tracker.geoOkayReady || tracker.geoOkay) return;
		
		// make sure user wants to see
		if (!tracker.getParamBooleanForKey("video_geo_blocked_show_alert", false)) return;
		
		// end if tour has no live video
		if (!getTour().getPropertyBoolean("hasLiveVideo")) return;
		
		// The key is per tour ID and is stored before the alert, so each tour warns once.
		String blockedKey = "blocked_announced_tour_id_" + getTour().tour_id;
		
		// don't show if we already did
		if (UserDefaults.getInstance().getBoolean(blockedKey, false)) return;
		UserDefaults.getInstance().setBoolean(blockedKey, true);
		
		// get message from params or resource
		String message = tracker.getParamStringForKey("video_geo_blocked_message", getResourceString(R.string.live_video_video_geo_blocked));
		
		// show alert
		Alert.showAlert(getActivity(), message);
	}
	
	// -----------------------------------------------------
	// should we ask user for notificatons?
	// -----------------------------------------------------
	private void promptUserForNotificationsIfNeeded()
	{
		if (!shouldPromptUserForNotifications()) return;
		if (UserDefaults.getInstance().getBoolean("promptedUserForNotifications", false)) return;
		
		// run task after delay
		TaskUtils.runTaskInMainThread(new PromptUserForNotificationsTask(), promptUserForNotificationsDelay * 1000);
	}
	
	// -----------------------------------------------------
	// should we prompt user for notifications?
	// -----------------------------------------------------
	private boolean shouldPromptUserForNotifications()
	{
		if (!promptUserForNotifications) return false;
		if (promptUserForNotificationsTags.size() == 0) return false;
		
		// only prompt user if haven't yet
		if (UserDefaults.getInstance().getBoolean("promptedUserForNotifications", false))
		{
			return false;
		}
		
		// prompt user for notifications?
		if (!getTracker().getParamBooleanForKey("promptUserForNotifications", true))
		{
			return false;
		}
		
		// has notification helper already prompted user?
		if (NotificationHelper.havePromptedUserForNotifications())
		{
			return false;
		}
		
		// don't prompt while showing an alert views
		if (currentAboutView  != null)
		{
			return false;
		}
		
		// ok to prompt user
		return true;
	}
	
	// -----------------------------------------------------
	// should we ask user for notificatons?
	// -----------------------------------------------------
	public void promptUserForNotifications()
	{
		if (!shouldPromptUserForNotifications()) return;
		
		// get description of notification(s)
		String message = "";
		for (String tag : promptUserForNotificationsTags)
		{
			int titleResource = NotificationHelper.titleForTag(tag);
			if (titleResource > 0)
			{
				message = StringUtils.appendWithSeparator(message, getResourceString(titleResource), ", ");
			}
		}
		
		// include only with messages
		if (message.length() > 0)
		{
			message = StringUtils.getResourceString(R.string.notification_prompt, "$TYPES$", message);
			
			// show yes/no alert
			Alert.showYesNoAlert(getActivity(), message, new PromptUserForNotificationsAlertListener());

			// save so we only ask them once
			UserDefaults.getInstance().setBoolean("promptedUserForNotifications", true);
		}
	}
	
	// -----------------------------------------------------------------
	// let the UI know we have new documents
	// -----------------------------------------------------------------
	private void reloadRequired()
	{
		// The reload alert is delayed by 5,000 ms.
		TaskUtils.runTaskInMainThread(new ReloadTimerFiredTask(), 5000);
	}
	
	// -----------------------------------------------------------------
	// reload the application after the timer fires
	// -----------------------------------------------------------------
	private void reloadTimerFired()
	{
		// we've alerted the user in the last half hour?
		long lastAlertTime = UserDefaults.getInstance().getLong("lastReloadAlertTime", 0);
		// At most one alert is shown every 30 minutes (30 * 60 * 1000 = 1,800,000 ms). Within that
		// window, the reload is only flagged.
		if (lastAlertTime > 0 && System.currentTimeMillis() < (lastAlertTime + 30 * 60 * 1000))
		{
			// reload on next activate
			reloadOnNextActivate = true;
			return;
		}
		
		// save new alert time
		UserDefaults.getInstance().setLong("lastReloadAlertTime", System.currentTimeMillis());

		// show alert
		Alert.showYesNoAlert(getActivity(), R.string.restart_required, reloadAlertListener);
	}
	
	// -----------------------------------------------------
	// Respond to YES/NO press in reload application alert
	// -----------------------------------------------------
	private IEventListener reloadAlertListener = new ReloadAlertListener();
	
	private class ReloadAlertListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			if (event.type.equals(Alert.YesClicked))
			{
				reload();
			}
			else
			{
				// reload on next activate
				reloadOnNextActivate = true;
			}
		}
	}
	
	// -----------------------------------------------------
	// show the welcome or launch page if needed
	// -----------------------------------------------------
	private boolean showWelcomeOrLaunchScreen()
	{
		// already showing custom modal view
		if (currentAboutView != null)
		{
			return false;
		}

		// not ready for showing anything if haven't loaded the app
		if (!applicationLoaded)
		{
			return false;
		}
		
		// local reference
		Tracker tracker = getTracker();
		
		// When this param is true, welcome and launch screens are skipped entirely.
		if (tracker.getParamBooleanForKey("SBSForceLoginSuccessful", false))
		{
			return false;
		}
		
		// has user seen the welcome page yet?
		boolean hasSeenWelcome = UserDefaults.getInstance().getBoolean(getUserHasSeenWelcomePageKey(), false);
		
		// welcome page url and video version
		String theURLString = "";
		String theVideoURLString = "";
		boolean showAndExit = false;
		
		// first time user sees regular welcome URL?
		if (!hasSeenWelcome)
		{
			theURLString = tracker.getParamStringForKey("welcome_url", defaultWelcomePageURL);
			theVideoURLString = tracker.getParamStringForKey("welcome_video_url", defaultWelcomeVideoURL);
			// The first-time welcome is marked as seen only when there is a page or video to show.
			// This way a later params file that adds one still reaches the user.
			showAndExit = (theURLString != null && theURLString.length() > 0) || (theVideoURLString != null && theVideoURLString.length() > 0);
			
			// user should see this at least once
			if (showAndExit)
			{
				UserDefaults.getInstance().setBoolean(getUserHasSeenWelcomePageKey(), true);
			}
		}
		
		// show the launch screen if certain criteria met
		if (!showAndExit)
		{
			// launch screen is delayed unless always shown
			if (!alwaysShowWelcomePage)
			{
				String delayType = tracker.getParamStringForKey("launchScreenDelayType", "stage");
				
				// shown once per stage
				if ("stage".equals(delayType))
				{
					// Without a current stage, "stage" mode shows nothing.
					if (getTour() == null || getTour().todaysStage == null)
					{
						return false;
					}
					String launchURLKey = "launchUrlShown_tour_" + getTour().tour_id + "_stage_" + getTour().todaysStage.getKeyNumber();
					if (UserDefaults.getInstance().getBoolean(launchURLKey, false))
					{
						return false;
					}
					UserDefaults.getInstance().setBoolean(launchURLKey, true);
				}
				
				// show after a certain time interval
				else if ("hours".equals(delayType))
				{
					// The default is 4 hours, which is 4 * 60 * 60 * 1000 = 14,400,000 ms since
					// the last showing. The time is stored before the URL is checked.
					long hours = tracker.getParamLongForKey("launchScreenDelayHours", 4);
					long currentTime = System.currentTimeMillis();
					long lastTimeLaunchUrlShown = UserDefaults.getInstance().getLong("lastTimeLaunchUrlShown", 0);
					if (lastTimeLaunchUrlShown > 0 && currentTime < (lastTimeLaunchUrlShown + hours * 60 * 60 * 1000))
					{
						return false;
					}
					UserDefaults.getInstance().setLong("lastTimeLaunchUrlShown", currentTime);
				}
			}

			// show the launch screen
			theURLString = getParamWithOptionalStage("launch_url", defaultLaunchPageURL);
			theVideoURLString = getParamWithOptionalStage("launch_video_url", defaultLaunchVideoURL);
		}
		
		// should show the welcome or launch page
		if ((theURLString != null && theURLString.length() != 0) || (theVideoURLString != null && theVideoURLString.length() > 0))
		{
			// make sure can't show alerts over this
			currentAboutView = new Object();
			
			// show the video
			if (theVideoURLString != null && theVideoURLString.length() > 0)
			{
				FullScreenVideoActivity.playVideoClip(getActivity(), theVideoURLString, true, welcomeScreenListener);
			}
			else
			{
				WebViewActivity.showWebView(getActivity(), theURLString, welcomeScreenListener, getResourceString(R.string.webview_continue_button), true);
			}
			
			// did show welcome
			return true;
		}
		
		// did not show welcome
		return false;
	}
	
	// -----------------------------------------------------
	// Has specific user seen the welcome page?
	// -----------------------------------------------------
	private String getUserHasSeenWelcomePageKey()
	{
		// The key is per major version, for example "userHasSeenWelcomePage_3", so the welcome
		// page can return after a major update.
		return "userHasSeenWelcomePage_" + assetsManager.getMajorVersion();
	}
	
	// -----------------------------------------------------
	// Get a URL from the params with an optional stage number
	// -----------------------------------------------------
	private String getParamWithOptionalStage(String key, String defaultValue)
	{
		// default value
		Tracker tracker = getTracker();
		String result = tracker.getParamStringForKey(key, defaultValue);
		if (getTour() != null && getTour().todaysStage != null)
		{
			// stage specific key
			String key2 = key + "_stage_" + getTour().todaysStage.getKeyNumber();
			result = tracker.getParamStringForKey(key2, result);
		}
		
		// return result
		return result;
	}
	
	private class WelcomeScreenListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			welcomeScreenClosed();
		}
	}
	
	// -----------------------------------------------------
	// welcome screen has been closed
	// -----------------------------------------------------
	private void welcomeScreenClosed()
	{
		currentAboutView = null;
		doFinalThingsAfterWelcomeScreen();
	}
	
	// -----------------------------------------------------------------
	// disable/enable image adverts
	// -----------------------------------------------------------------
	public void disableImageAdverts(boolean disable)
	{
		// The value is stored so that a manager created later picks it up in setUpAdvertisements.
		imageAdvertsDisabled = disable;
		if (advertisementManager != null)
		{
			advertisementManager.setDisabled(disable);
		}
	}

	
	// -----------------------------------------------------------------
	// set up the advertising
	// -----------------------------------------------------------------
	private void setUpAdvertisements()
	{
		// local reference
		if (delegate == null)
		{
			return;
		}
		
		// create advert manager and load images
		if (advertisementManager == null)
		{
			advertisementManager = new AdvertisementManager(this);
			advertisementManager.addEventListener(AdvertisementManager.BrandingLoaded, brandingLoadedListener);
			// The close-button setting is read only when the manager is first created.
			advertisementManager.showCloseButtonOnAdverts = getTracker().getParamBooleanForKey("showCloseButtonOnAdverts", showCloseButtonOnAdverts);
		}
		
		// set up now
		advertisementManager.advertisementContainerView = getAdvertisementContainerView();
		advertisementManager.advertisementSeparator = getAdvertisementSeparator();
		advertisementManager.advertisementCloseButton = getAdvertisementCloseButton();
		advertisementManager.sponsorImagesURL = sponsorImagesURL;
		
		// no images?
		if (imageAdvertsDisabled)
		{
			advertisementManager.setDisabled(true);
		}
		
		// set it up
		advertisementManager.setUpAdvertisements();
	}

	// -----------------------------------------------------------------
	// let the UI know about new paramater files
	// -----------------------------------------------------------------
	private void paramsChanged()
	{
		// New params may bring alerts, advert changes, image sources, conversion IDs and a geo
		// warning, so all of them are rechecked here.
		checkForAlertMessage();
				
		if (advertisementManager != null)
		{
			advertisementManager.paramsChanged();
		}
		setServerImageBehaviorFromConfigAndParams();
		reportConversions();
		checkForGeoBlockedVideo();
		
		// update image cache, if needed
		updateImageCache(getTour());
	}

	// -----------------------------------------------------------------
	// report conversions to Google
	// -----------------------------------------------------------------
	private void reportConversions()
	{
		try
		{
			// The report is sent at most once per process, and only after both an ID and a label
			// are found. Empty values are retried on the next params change.
			if (!haveCalledGoogle)
			{
				String conversionID = getTracker().getParamStringForKey("googleAdServicesConversionID", getResourceString(R.string.googleAdServicesConversionID));
				String conversionLabel = getTracker().getParamStringForKey("googleAdServicesConversionLabel", getResourceString(R.string.googleAdServicesConversionLabel));
				if (conversionID.length() > 0 && conversionLabel.length() > 0)
				{
					AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), conversionID, conversionLabel, "0", true);
					haveCalledGoogle = true;
				}
			}
		}
		catch (Exception e) { }
	}
	
	// -----------------------------------------------------------------
	// when we have a new parameter file, check for any alert messages
	// -----------------------------------------------------------------
	private void checkForAlertMessage()
	{
		if (getTour() == null) return;
		
		// get any alert message
		String paramAlert = getTracker().getParamStringForKey("alert_android", "");
		if (paramAlert.length() > 0)
		{
			// this alert string
			String key = "alert_android_" + getTour().tour_id;
			// The alert is stored per tour and shown only when its text differs from the last one
			// shown.
			String savedAlert = UserDefaults.getInstance().getString(key);
			
			// show if changed
			if (paramAlert.length() > 0 && !paramAlert.equals(savedAlert))
			{
				UserDefaults.getInstance().setDefault(key, paramAlert);
				Alert.showAlert(getActivity(), paramAlert);
			}
		}
		
		// get any alert message
		String infoAlert = getTracker().getParamStringForKey("info_alert_android", "");
		if (infoAlert.length() > 0)
		{
			// this alert string
			String key = "info_alert_android_" + getTour().tour_id;
			String savedAlert = UserDefaults.getInstance().getString(key);
			
			// show if changed
			if (infoAlert.length() > 0 && !infoAlert.equals(savedAlert))
			{
				UserDefaults.getInstance().setDefault(key, infoAlert);
				
				final KeyValueDictionary info = StringUtils.dictionaryFromInfoString(infoAlert);
				String message = info.valueForKey("message");
				String url = info.valueForKey("url");
				// A message takes priority and can carry a URL. An info string with only a URL
				// opens the URL directly.
				if (message != null)
				{
					showInfoStringAlert(info);
				}
				else if (url != null)
				{
					showAboutView(getResourceString(R.string.alert_title), url);
				}
			}
		}
	}

	// -----------------------------------------------------------------
	// show an alert from an info string, optionally opening a URL
	// -----------------------------------------------------------------
	private void showInfoStringAlert(final KeyValueDictionary info)
	{
		String message = info.valueForKey("message");
		String type = info.valueForKey("type");
		
		// A "confirmation" alert opens the URL only on Yes. A plain alert opens it on dismissal.
		boolean useConfirmation = type != null && type.equals("confirmation");
		
		// show yes/no or regular alert?
		if (useConfirmation)
		{
			Alert.showYesNoAlert(getActivity(), message, new IEventListener(){
				@Override public void handleEvent(Event event)
				{
					if (event.type.equals(Alert.YesClicked))
					{
						final String url = info.valueForKey("url");
						if (url != null)
						{
							showAboutView(getResourceString(R.string.alert_title), url);
						}
					}
				}
			});
		}
		else
		{
			Alert.showAlert(getActivity(), message, new IEventListener(){
				@Override public void handleEvent(Event event)
				{
					final String url = info.valueForKey("url");
					if (url != null)
					{
						showAboutView(getResourceString(R.string.alert_title), url);
					}
				}
			});
		}
	}
	
	// -----------------------------------------------------------------
	// app's version number
	// -----------------------------------------------------------------
	public String getAppVersion()
	{
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pinfo.versionName;
		}
        catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, version "0.0" is returned.
			return "0.0";
		}
	}
	
	// -----------------------------------------------------------------
	// app's version code
	// -----------------------------------------------------------------
	public String getAppVersionCode()
	{
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return "" + pinfo.versionCode;
		}
        catch (PackageManager.NameNotFoundException e)
		{
			return "0";
		}
	}
	
	// -----------------------------------------------------------------
	// values for app's build number
	// -----------------------------------------------------------------
	public String getAppBuildNumber()
	{
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Only the last 6 digits are kept, then leading zeros are stripped. 1234567 becomes
			// "234567" and 1000045 becomes "45". A code whose kept digits are all zeros gives an
			// empty string.
			String buildString = "" + pinfo.versionCode;
			while (buildString.length() > 6)
			{
				buildString = buildString.substring(1);
			}
			while (buildString.startsWith("0"))
			{
				buildString = buildString.substring(1);
			}
			return buildString;
		}
        catch (PackageManager.NameNotFoundException e)
		{
			return "0";
		}
	}
	
	// -----------------------------------------------------------------
	// ask the delegate for the advertisement container view
	// -----------------------------------------------------------------
	protected ViewGroup getAdvertisementContainerView()
	{
		if (delegate != null)
		{
			return delegate.getAdvertisementContainerView();
		}
		return null;
	}
	
	// -----------------------------------------------------------------
	// ask the delegate for the advertisement separator
	// -----------------------------------------------------------------
	protected View getAdvertisementSeparator()
	{
		if (delegate != null)
		{
			return delegate.getAdvertisementSeparator();
		}
		return null;
	}
	
	// -----------------------------------------------------------------
	// ask the delegate for the advertisement close button
	// -----------------------------------------------------------------
	protected ImageButton getAdvertisementCloseButton()
	{
		if (delegate != null)
		{
			return delegate.getAdvertisementCloseButton();
		}
		return null;
	}
	
	// -----------------------------------------------------------------
	// show a toast if possible
	// -----------------------------------------------------------------
	public void showToast(String msg)
	{
		showToast(msg, null);
	}
	
	// -----------------------------------------------------------------
	// show a toast if possible -- default duration in delegate
	// -----------------------------------------------------------------
	public void showToast(String msg, IEventListener closeListener)
	{ 
		// This requires a delegate to be attached.
		delegate.getToastView().showToast(msg, closeListener);
	}
	
	// -----------------------------------------------------------------
	// show a toast if possible -- specific duration
	// -----------------------------------------------------------------
	public void showToast(String msg, long toastDuration, IEventListener closeListener)
	{
		delegate.getToastView().showToast(msg, toastDuration, closeListener);
	}
	
	// -----------------------------------------------------------------
	// about view
	// -----------------------------------------------------------------
	protected void showAboutView(String title, String urlString)
	{
		showAboutView(title, urlString, null);
	}
	
	// -----------------------------------------------------------------
	// about view
	// -----------------------------------------------------------------
	protected void showAboutView(String title, String urlString, String horizontalButtonString)
	{
		// Only one about view is shown at a time. Later requests are dropped while it is up.
		if (currentAboutView != null)
		{
			return;
		}

		currentAboutView = Alert.showAboutView(getActivity(), title, urlString, horizontalButtonString, aboutViewListener);
	}
	
	// -----------------------------------------------------------------
	// Respond to YES/NO press in notificatons alert
	// -----------------------------------------------------------------
	private class PromptUserForNotificationsAlertListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			if (event.type.equals(Alert.YesClicked))
			{
	    		NotificationHelper.promptUserForDefaultNotifications(promptUserForNotificationsTags);
			}
		}
	}
	
	// -----------------------------------------------------------------
	// about view closed
	// -----------------------------------------------------------------
	private class AboutViewListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			aboutViewClosed();
		}
	}
	
	// -----------------------------------------------------------------
	// about view has been closed and we can show articles again
	// -----------------------------------------------------------------
	protected void aboutViewClosed()
	{
		currentAboutView = null;
		// The params-driven checks run again once the about view is gone.
		paramsChanged();
	}
	
	// -----------------------------------------------------------------
	// user wants to view app store page for app
	// -----------------------------------------------------------------
	public void showRatingPage(Activity activity)
	{
		if (activity == null) return;
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewURL));
		activity.startActivity(browserIntent);
	}
	
	// -----------------------------------------------------------------
	// user wants to post to social network
	// -----------------------------------------------------------------
	public void shareTheApp(Activity activity)
	{
		if (activity == null) return;
		
		if (this.getTour() == null) return;
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// $TOUR$ is replaced with the tour name.
		String intentBody = getResourceString(R.string.share_text).replace("$TOUR$", this.getTour().name);
		if (androidAppURL != null) intentBody += " Android: " + androidAppURL;
		if (appleID != null && appleID.length() > 0) intentBody += " iPhone: http://itunes.apple.com/app/id" + appleID;
		if (webAppURL != null && webAppURL.length() > 0) intentBody += " Web:" + webAppURL;
		sendIntent.putExtra(Intent.EXTRA_TEXT, intentBody);
		
		activity.startActivity(Intent.createChooser(sendIntent, getResourceString(R.string.share_chooser_title)));
	}
	
	// -----------------------------------------------------------------
	// user wants to add tour to their calendar
	// -----------------------------------------------------------------
	public void shareCalendar(Activity activity)
	{
		if (activity == null) return;
		if (this.getTour() == null) return;
		
		// The event runs from the tour's start to its finish.
		activity.startActivity(new Intent(Intent.ACTION_INSERT)
		        .setData(CalendarContract.Events.CONTENT_URI)
		        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, getTour().startTime)
		        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, getTour().finishTime)
		        .putExtra(CalendarContract.Events.TITLE, getTour().name));
		
		for (Stage stage : getTour().stages)
		{
		}
	}
	
	// -----------------------------------------------------------------
	// user wants to send e-mail
	// -----------------------------------------------------------------
	public void sendSupportEmail(Activity activity)
	{
		if (activity == null) return;
		
		Tracker tracker = getTracker();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		
		// set email
		String supportEmailAddress = getResourceString(R.string.support_email_address);
		String customEmailAddress = tracker.getParamStringForKey("supportEmailAddress", "");
		// An address in params takes priority over the resource address.
		String emailAddress = customEmailAddress.length() > 0 ? customEmailAddress : supportEmailAddress;
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
		
		// set subject
		intent.putExtra(Intent.EXTRA_SUBJECT, getResourceString(R.string.support_email_subject));
		
		// set body
		String thisAppVersion = getAppVersion();
		String thisBuildNumber = getAppBuildNumber();
		String thisOSVersion = "Android " + android.os.Build.VERSION.RELEASE;
		
		// this device
		String thisDeviceString = android.os.Build.MANUFACTURER +
		   	" - " + android.os.Build.MODEL;
		
		String subscriptionLevel = "other";
		
		// -----------------------------------------------------
		// determine subscription level
		// -----------------------------------------------------
		if (tracker.subscriptionRequired() && tracker.subscriptionPurchased())
		{
			// free subscription covered by outside company
			if (tracker.subscriptionCoveredByOutside())
			{
				subscriptionLevel = "TEAM-PARTNER";
			}
			// they bought an enterprise subscription
			else if (tracker.megaSubscriptionPurchased())
			{
				subscriptionLevel = "TEAM";
			}
			// they bought a stander subscription
			else if (tracker.proSubscriptionPurchased())
			{
				subscriptionLevel = "PRO";
			}
			else
			{
				subscriptionLevel = "OTHER";
			}
			
			// append subscription level to build number
			thisBuildNumber = thisBuildNumber + ", " + subscriptionLevel;
		}
		
		
		String emailBody = getResourceString(R.string.support_email_body)
						.replace("$APPNAME$", getResourceString(R.string.app_name))
					   	.replace("$VERSION$", thisAppVersion)
					   	.replace("$BUILD$", thisBuildNumber)
					   	.replace("$DEVICE$", thisDeviceString)
					   	.replace("$OSVERSION$",thisOSVersion);
			
		// custom body?
		Team team = Tracker.getInstance().tour != null ? Tracker.getInstance().tour.fantasyTeam : null;
		String teamName = team != null ? team.name : "";
		// A registered fantasy team adds " (name, registration time)" to the body.
		if (teamName.length() > 0)
		{
			String customBody = "";
			customBody += "(" + teamName;
			customBody += ", " + team.fantasyRegistrationTime + ")";
			emailBody += " " + customBody;
		}
		
		// set email body
		intent.putExtra(Intent.EXTRA_TEXT, emailBody);
		
		activity.startActivity(Intent.createChooser(intent, getResourceString(R.string.support_email_prompt)));	
	}

	// -----------------------------------------------------------------
	// show browser at this URL
	// -----------------------------------------------------------------
	public void navigateToURL(String urlString)
	{
		Activity activity = getActivity();
		if (activity == null) return;
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		activity.startActivity(browserIntent);
	}
		
	// =============================================================================================
	// 										ISPONSOR HELPER
	// =============================================================================================
	
	// -----------------------------------------------------
	// get default sponsor image cache
	// -----------------------------------------------------
	private void ensureSponsorImageCache()
	{
		// need the sponsor images URL if on server
		if (sponsorImagesURL == null) return;
		
		// get image cache ready
		if (sponsorImageCache == null)
		{
			sponsorImageCache = new ImageCache();
			sponsorImageCache.resizeImages = true;
			sponsorImageCache.localDirectory = "images";
			sponsorImageCache.remoteDirectory = sponsorImagesURL;
		}
	}
	
	// -----------------------------------------------------
	// get image from the local or remote file system
	// -----------------------------------------------------
	private Drawable getImage(String localFolder, String imageName, ImageCache.ImageCacheDelegate delegate, boolean checkLocalFolder)
	{
		// allow loading from the server if image cached
		ensureSponsorImageCache();
		
		// this image -- from cache or file system
		if (sponsorImageCache != null)
		{
			// The cache and server are tried first, using the name plus ".png". If that fails, a
			// drawable resource with the bare name is used. If neither exists, null is returned.
			Drawable localDrawable = sponsorImageCache.cachedFile(imageName + ".png", localFolder, false, false, true, true, false, null, null, null, delegate, checkLocalFolder);
			if (localDrawable != null)
			{
				return localDrawable;
			}
		}
		

		// get the drawable from resources if it exists
		int resourceID = ResourceUtils.getDrawableResourceIdentifier(imageName);
		if (resourceID != 0)
		{
			return ResourceUtils.getResourceDrawable(resourceID);
		}	
		
		// don't have image
		return null;
	}
	
	// -----------------------------------------------------
	// image for the upper left of the titlebar
	// -----------------------------------------------------
	@SuppressLint("DefaultLocale")
	public Drawable imageForUpperLeft(SponsorHelper.ImageUpdateDelegate delegate)
	{
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0)
		{
			// The region is lowercased into the name. For example, "US" gives "left_icon_us".
			String imageName = "left_icon_" + region.toLowerCase();
			return getImage("titlebar", imageName, new SponsorImageCacheDelegate(delegate), true);
		}
		return null;
	}
	
	// -----------------------------------------------------
	// image for the upper right of the titlebar
	// -----------------------------------------------------
	@SuppressLint("DefaultLocale")
	public Drawable imageForUpperRight(SponsorHelper.ImageUpdateDelegate delegate)
	{
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0)
		{
			// The right icon adds "@2x". For example, "US" gives "right_icon_us@2x".
			String imageName = "right_icon_" + region.toLowerCase() + "@2x";
			return getImage("titlebar", imageName, new SponsorImageCacheDelegate(delegate), true);
		}
		return null;
	}
	
	// -----------------------------------------------------
	// image for the spash screen
	// -----------------------------------------------------
	@SuppressLint("DefaultLocale")
	public Drawable imageForSplash(boolean largeImage, SponsorHelper.ImageUpdateDelegate delegate)
	{
		String region = getTracker().getRegion();
		if (region != null && region.length() > 0)
		{
			String imageName = "launch_sponsor_" + region.toLowerCase();
			// The splash image does not check the local folder, unlike the titlebar images.
			return getImage("launch", imageName, new SponsorImageCacheDelegate(delegate), false);
		}
		return null;
	}
	
	// -----------------------------------------------------
	// name of sponsor for stage
	// -----------------------------------------------------
	public String sponsorNameForStage(Stage stage)
	{
		return stage.sponsorName;
	}
	
	// -----------------------------------------------------
	// sponsor image for stage
	// -----------------------------------------------------
	public Drawable sponsorImageForStage(Stage stage, IDrawableClient client)
	{
		return null;
	}
	
	// -----------------------------------------------------
	// sponsor URL for stage
	// -----------------------------------------------------
	public String sponsorURLForStage(Stage stage)
	{
		return getTour() != null ? getTour().getProperty("stage_sponsor_url_" + stage.getKeyNumber()) : null;
	}
	
	// -----------------------------------------------------
	// name of sponsor for page
	// -----------------------------------------------------
	public String sponsorNameForPage(String pageName)
	{
		return getTour() != null ? getTour().getProperty("page_sponsor_" + pageName) : null;
	}
	
	// -----------------------------------------------------
	// sponsor image for page
	// -----------------------------------------------------
	public Drawable sponsorImageForPage(String pageName, IDrawableClient client)
	{
		return null;
	}
	
	// -----------------------------------------------------
	// sponsor URL for page
	// -----------------------------------------------------
	public String sponsorURLForPage(String pageName)
	{
		return getTour() != null ? getTour().getProperty("page_sponsor_url_" + pageName) : null;
	}
	
	// -----------------------------------------------------
	// name of sponsor for jersey
	// -----------------------------------------------------
	public String sponsorNameForJersey(String jerseyName)
	{
		return getTour() != null ? getTour().getProperty("jersey_sponsor_" + jerseyName) : null;
	}
	
	// -----------------------------------------------------
	// sponsor image for jersey
	// -----------------------------------------------------
	public Drawable sponsorImageForJersey(String jerseyName, IDrawableClient client)
	{
		return null;
	}
	
	// -----------------------------------------------------
	// sponsor URL for jersey
	// -----------------------------------------------------
	public String sponsorURLForJersey(String jerseyName)
	{
		return getTour() != null ? getTour().getProperty("jersey_sponsor_url_" + jerseyName) : null;
	}
	
	// -----------------------------------------------------
	// class for fetching sponsor images
	// -----------------------------------------------------
	private class SponsorImageCacheDelegate implements ImageCache.ImageCacheDelegate
	{
		/**
		 * This adapts cache callbacks to the sponsor helper's update delegate. A null delegate
		 * ignores results, and no backup URL is ever offered.
		 */
		public SponsorHelper.ImageUpdateDelegate delegate;
		
		public SponsorImageCacheDelegate(SponsorHelper.ImageUpdateDelegate updateDelegate)
		{
			super();
			delegate = updateDelegate;
		}
		
		public void imageCacheUpdated(Drawable drawable)
		{
			if (delegate != null) delegate.imageUpdated(drawable);
		}
		
		public void imageCacheUpdateFailed()
		{
			if (delegate != null) delegate.imageUpdateFailed();
		}
		
		public String backupUrlForName(String imageName, String localFolder, boolean checkLocal)
		{
			return null;
		}
		
		public boolean useBackupUrlOnly()
		{
			return false;
		}
	}
	
	// -----------------------------------------------------
	// title for the tracker
	// -----------------------------------------------------
	public String titleForTracker()
	{
		return null;
	}
	
	// -----------------------------------------------------
	// hook for subclasses when the user interface is ready
	// -----------------------------------------------------
	public void userInterfaceIsReady()
	{
		// intentionally left blank
	}

    
	// ==========================================================================================================
	//                                          BRANDING
	// ==========================================================================================================
    
	private class BrandingLoadedListener implements IEventListener
	{
		@Override
		public void handleEvent(Event event)
		{
			// This flag releases updateSubscriptionStatus, which is why it is set before that
			// call. This handler assumes a loaded tour.
			brandingImagesDone = true;
			tourCompletelyLoaded();
			updateSubscriptionStatus();
			promptUserForNotificationsIfNeeded();
			
			// alert if riders were removed
			if (getTour().fantasyInfo.riderWasRemovedDuringLoad && !getTour().fantasyInfo.getTeamIsRegistered())
			{
				Alert.showAlert(getActivity(), R.string.fantasy_riders_removed);
			}
		}
	}
	
	private void updateSubscriptionStatus()
	{
		// haven't loaded the branding info yet
		if (!brandingImagesDone)
		{
			return;
		}
		
		// record local reference to tracker
		Tracker tracker = getTracker();
		
		// wait until subscription has been initialized before seeing if need one
		if (!tracker.haveInitializedSubscriptionPurchase)
		{
			return;
		}
		
		// get out if no subscription
		if (!tracker.subscriptionRequired())
		{
			return;
		}
		
		// warn if login required?
		if (tracker.loginRequired)
		{
			tracker.getLoginSuccessful();
			return;
		}
		
    	// they have subscription
    	if (tracker.subscriptionPurchased())
    	{
    		// turn off ads if set to
    		if (disableAdvertisingWithPurchase)
    		{
    			disableImageAdverts(true);
    		}
    	}
    	
    	// free subscription from outside partner
    	else if (tracker.subscriptionCoveredBySponsor())
    	{
    		// alert coverage by partner
    		showSubscriptionAlertOnce(getString(R.string.subscription_alert_free_subscription), "freeSubscription");
    	}
    	
    	// they are based on free trial
    	else if (tracker.userUsingFreeTrial())
    	{
    		// remind user once per day of the trial
    		if (tracker.daysOfFreeCoverageReported() != tracker.daysOfFreeCoverageUsed())
    		{
    			// first time they see the alert
    			if (tracker.daysOfFreeCoverageReported() == 0)
    			{
    				showSubscriptionAlertOnce(getString(R.string.subscription_alert_trial_started).replace("$COUNT$", "" + tracker.daysOfFreeCoverageOffered()), "trialStarted");
    			}
    			// final day of trial
    			else if (tracker.daysOfFreeCoverageLeft() == 0)
    			{
    				showSubscriptionAlertOnce(getString(R.string.subscription_alert_trial_ending), "trialFinalDay");
    			}
    			// still more days to go
    			else if (tracker.daysOfFreeCoverageReported() != 1)
    			{
    				int daysLeft = tracker.daysOfFreeCoverageLeft() + 1;
    				String intro = getString(R.string.subscription_alert_trial_days_left);
    				String message = intro.replace("$COUNT$", "" + daysLeft);
    				Alert.showAlert(getActivity(), message);
    			}
    			
    			// don't show same alert again
    			tracker.setDaysOfFreeCoverageReported(tracker.daysOfFreeCoverageUsed());
    			
    			// turn off adverts during trial?
    			if (disableAdvertisingDuringTrial)
    			{
    				disableImageAdverts(true);
    			}
    		}
    	}
    	
    	// no subscription, and no trial in place
    	else if (tracker.getSubscriptionPurchaseStatus() == 1)
    	{
    		// free trial has ended
    		if (tracker.daysOfFreeCoverageOffered() > 0)
    		{
        		showSubscriptionAlertOnce(getString(R.string.subscription_alert_trial_done), "trialDone");
    		}
    		
    		// no free trial
    		else
    		{
    			// The expired and required alerts share the "noTrial" key, so whichever shows
    			// first blocks the other for the same product.
    			if (pendingExpiredAlert)
        		{
            		showSubscriptionAlertOnce(getString(R.string.subscription_alert_suscription_expired), "noTrial");
        		}
        		else
        		{
            		showSubscriptionAlertOnce(getString(R.string.subscription_alert_required), "noTrial");
        		}
            	// This is cleared after either alert, so an expiry only changes the wording of the
            	// next "noTrial" alert.
            	pendingExpiredAlert = false;
        	}

    		// turn adverts back on
			disableImageAdverts(false);
    	}
	}
	
	// -----------------------------------------------------
	// show an alert just once
	// -----------------------------------------------------
	private void showSubscriptionAlertOnce(String message, String key)
	{
		// The product ID is added to the key, so each product gets its own once-only alert. For
		// example, "trialDone" becomes "trialDone_" plus the ID.
		String theKey = getTracker().subscriptionProductID() != null ? key + "_" + getTracker().subscriptionProductID() : key;
		showAlertOnce(message, theKey);
	}
	
	// -----------------------------------------------------
	// show an alert just once
	// -----------------------------------------------------
	private void showAlertOnce(int stringResourceID, String key)
	{
		showAlertOnce(getString(stringResourceID), key, false, null);
	}
	
	// -----------------------------------------------------
	// show an alert just once
	// -----------------------------------------------------
	private void showAlertOnce(String message, String key)
	{
		showAlertOnce(message, key, false, null);
	}
	
	// -----------------------------------------------------
	// show an alert just once
	// -----------------------------------------------------
	private void showAlertOnce(String message, String key, boolean includeYesNo, IEventListener eventListener)
	{
		// The flag is stored before the alert is shown, so each key alerts at most once for as
		// long as UserDefaults keeps it, even if the alert is dismissed at once.
		if (UserDefaults.getInstance().getBoolean(key, false)) return;
		UserDefaults.getInstance().setBoolean(key, true);
		
		if (includeYesNo)
		{
			// show alert with yes/no buttons
			Alert.showYesNoAlert(getActivity(), message, eventListener);
		}
		else
		{
			Alert.showAlert(getActivity(), message);
		}
	}
	
	// ==========================================================================================================
	//                                          CHECK FOR UPDATES
	// ==========================================================================================================  
	
	// -----------------------------------------------------
	// check for updates in the background
	// -----------------------------------------------------
    private void checkForUpdates()
    {
    	// Start the background task
    	TaskUtils.runTaskInBackground(
    		new TaskUtils.ITask(){ public void run()
    		{
    			try
    			{
    				// Attempt to connect to the URL
    	            String reviewURL = sStorePageURL + getPackageName();
    	            // The store page is fetched on a background thread. Any failure is swallowed
    	            // and leaves appStoreVersion as it was, initially "0".
    	            URL targetURL = new URL(reviewURL);
					URLConnection connection = targetURL.openConnection();
    	            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
    	            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

    	            // Run through the data now and extract what we need out of the nasty site data
    	            String line;
    	            StringBuilder builder = new StringBuilder();
    	            try
    	            {
    	                while ((line = in.readLine()) != null)
    	                {
    	                    builder.append(line);
    	                }
    	            }
    	            finally
    	            {
    	                in.close();
    	            }
    	            
    	            // Get the infoid, then look for value
    	            String appVersionString = getAppVersionFromCrazyString("<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>", builder.toString());
    	            if (appVersionString != null)
    	            {
    	            	appStoreVersion = getAppVersionFromCrazyString("htlgb\">([^<]*)</s", appVersionString);
    	            }
    			}
    			catch (Throwable e)
    			{
    				// intentionally blank
    			}
    		}},
    		
    		// Run in the main thread when we are done
    		new TaskUtils.ITask(){ public void run()
    		{

    	        // Did we find that we have a newer version?
    	        if (StringUtils.compareVersions(getAppVersion(), appStoreVersion) == -1)
    	        {
    	    		// Let the user know we have a new version they can update
    	        	showAlertOnce(getString(R.string.new_version_available_message), "update_alert_" + appStoreVersion);
    	        }
    		}},
    		true);
    }
 
    // -----------------------------------------------------------------
	// Strip out crazy data to get app version
    // -----------------------------------------------------------------
    private static String getAppVersionFromCrazyString(String pattern, String body)
    {
    	// This returns the first capture group of the first match. It returns null when there is
    	// no match or the pattern does not compile.
    	String appVersion = null;
    	try
    	{
	    	Pattern p = Pattern.compile(pattern);
	        if (p == null) return null;
	        
	        // Get the infoid, then look for value
	        Matcher m = p.matcher(body);
	        if (m.find())
	        {
	        	appVersion = m.group(1);
	        }    		
    	}
    	catch (PatternSyntaxException e)
    	{  
    		appVersion = null;
    	}
    	return appVersion;
    }
 // =============================================================================================
  	// 									ANDROID-SPECIFIC
  	// =============================================================================================
      
      private class InitializePartTwoTask implements TaskUtils.ITask
      {
  		public void run()
  		{
  			initializePartTwo();
  		}
      }
      
      private class PromptUserForNotificationsTask implements TaskUtils.ITask
      {
  		public void run()
  		{
  			promptUserForNotifications();
  		}
      }
      
      private class UpdateAlertDoneTask implements TaskUtils.ITask
      {
  		public void run()
  		{
  			updateAlertDoneListener.handleEvent(null);
  		}
      }
      
      private class ReloadTimerFiredTask implements TaskUtils.ITask
      {
  		public void run()
  		{
  			reloadTimerFired();
  		}
      }
      
      private class TrackerListener implements IEventListener
      {
  		@Override
  		public void handleEvent(Event event)
  		{
        	// This dispatches each Tracker event to its handler. It must match the event names
        	// registered in performOneTimeSetup.
        	if (event.type.equals("Tracker_ParamsChanged"))
        	{
        		paramsChanged();
        	}
        	else if (event.type.equals("Tracker_VersionsUpdatingFile"))
        	{
        		versionsUpdating();
        	}
        	else if (event.type.equals("Tracker_VersionsLoaded"))
        	{
        		versionsLoaded();
        	}
        	else if (event.type.equals("Tracker_ConfigLoaded"))
        	{
        		configLoaded();
        	}
        	else if (event.type.equals("Tracker_ConfigError"))
        	{
        		configError();
        	}
        	else if (event.type.equals("Tracker_TourError"))
        	{
        		tourError();
        	}
        	else if (event.type.equals("Tracker_TourLoaded"))
        	{
        		tourLoaded();
        	}
        	else if (event.type.equals("Tracker_TourUnloading"))
        	{
        		tourUnloading();
        	}
        	else if (event.type.equals("Tracker_ReloadRequired"))
        	{
        		reloadRequired();
        	}
        	else if (event.type.equals("Tracker_LoadTourRequested"))
        	{
        		loadTourRequested(event);
        	}
        	else if (event.type.equals("Tracker_GeoLoaded"))
        	{
        		geoLoaded();
        	}
  		}
      }
      
     // -----------------------------------------------------------------
    	// Error loading tours
    	// -----------------------------------------------------------------
        private class ToursErrorListener implements IEventListener
        {
  		@Override
  		public void handleEvent(Event event)
  		{
        		showSplashMessage(R.string.unable_to_load_tours_file_message);
        	}
        }
    	
     // -----------------------------------------------------------------
    	// Tour was selected from list of tours
    	// -----------------------------------------------------------------
        private class TourSelectedListener implements IEventListener
        {
  		@Override
  		public void handleEvent(Event event)
  		{
	    		Tour tour = (Tour) event.data;
	    		if (tour != null)
	    		{
	    			// The cover is shown only if a tour is currently displayed.
	    			if (getTour() != null)
	    			{
	    				showCover(true);
	    			}
	    			
	    			getTracker().loadWithConfigAndTourID(tour.tour_id);
	    		}
	    	}
        }

        
        class SuspendNotificationsHandler implements IEventListener
        {
			@Override
			public void handleEvent(Event event)
			{
				if (event.type.equals("Tracker_SuspendNotifications"))
				{
		        	NotificationHelper.setNotificationsSuspended(true);
				}
				else if (event.type.equals("Tracker_UnsuspendNotifications"))
				{
		        	NotificationHelper.setNotificationsSuspended(false);
				}
			}
        }
        
        class UpdatesStoppedHandler implements IEventListener
        {
			@Override
			public void handleEvent(Event event)
			{
				if (event.type.equals("UpdatesHaveStopped"))
				{
		    		updatesStopped();
				}
				else if (event.type.equals("UpdatesHaveStarted"))
				{
		    		updatesStarted();
				}
			}
        }
    

	// ==========================================================================================================
	//                                          INTERFACE
	// ==========================================================================================================
	
	public interface IApplicationDelegate
	{
		public void		setSearchEventListener(IEventListener searchEventListener);
		public void		setTitle(String title);
		public void		setGoBackEnabled(boolean goBackEnabled);
		public void		showCover(boolean showCover);
		public ViewGroup getAdvertisementContainerView();
		public View 	getAdvertisementSeparator();
		public ImageButton getAdvertisementCloseButton();
		public void 	showSplashMessage(String message);
		public void     showSplashSpinner(boolean show);
		public void		tourLoaded();
		public void		appReady();
		public ToastView getToastView();
		public void     notificationReceived(String type, String title, String message, String longMessage, long timestamp, boolean launchedByNotification);
	}
    
	public void notificationReceived(String type, String title, String message, String longMessage, long timestamp, boolean launchedByNotification)
	{
		// This requires a delegate to be attached.
		delegate.notificationReceived(type, title, message, longMessage, timestamp, launchedByNotification);
	}
}
