/*
 * Runs the app's root screen: it shows a splash until the sponsor image, region and timing
 * conditions allow, then builds a tab host, and optionally a navigation drawer, whose tabs depend
 * on the loaded tour and the tracker's params. Deep-link intents and notification extras go
 * through proccessNotificationsFromIntent and notificationReceived into
 * promptUserToSwitchToTourAndOrNavigateToPath. That method either switches tours, navigates at
 * once, or parks the request until onResume, tourLoaded or createUserInterface replays it.
 * navigateToPath maps the first path segment to a tab tag and hands the rest to the tab's
 * activity. Tracker events drive tab rebuilds, splash timing and the replay bar, and onDestroy
 * removes every listener registered in onCreate and createUserInterface. Cast listeners are
 * attached in onResume and detached in onPause.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.fragments.INavigateToPathHandler;
import com.welnetra.mobile.fragments.IStackHandler;
import com.welnetra.mobile.fragments.SocialMediaFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NotificationHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.MyTabHost;
import com.welnetra.mobile.views.ReplayBarView;
import com.welnetra.mobile.views.ReportResizeView;
import com.welnetra.mobile.views.TitleBarView;
import com.welnetra.mobile.views.ToastView;

import java.util.ArrayList;

/**
 * Acts as BaseApplication's delegate and, once onCreate runs, as ResourceUtils.delegate, so
 * localizedStringForKey answers resource lookups from tracker params.
 */
public class MainTabsActivity
extends MyTabActivity
implements BaseApplication.IApplicationDelegate
		, ResourceUtils.Delegate
{
	/**
	 * Tab tags are used both as TabHost spec tags and as NavDrawerItem.tabName, so setCurrentTab,
	 * setCurrentTabByTag, pathHeadToTabName and updateCheckedItem all match on these exact
	 * strings.
	 */
	private static final String Tag_AtomNews = "atom_news";
	private static final String Tag_Details = "details";
	private static final String Tag_Fantasy = "fantasy";
	private static final String Tag_HtmlNews = "html_news";
	private static final String Tag_Live = "live";
	private static final String Tag_More = "more";
	private static final String Tag_OneDayStandings = "one_day_standings";
	private static final String Tag_Results = "results";
	private static final String Tag_Riders = "riders";
	private static final String Tag_Social = "social";
	private static final String Tag_Stages = "stages";
	private static final String Tag_Standings = "standings";
	private static final String Tag_Subscriptions = "subscriptions";
	private static final String Tag_TourMap = "tour_map";
	private static final String Tag_TourVideos = "tour_videos";
	private static final String Tag_Uci = "uci";
	private static final String Tag_Videos = "videos";

	/**
	 * Nothing to do when the application reports ready; the splash and tab flow is driven by
	 * tourLoaded and the tracker events instead.
	 */
	@Override
	public void appReady() {}
	
	//
	// Notifications
	// 
	
	void reportUserInteraction(String tag, String detail) {
		// The notification tag is reduced to an analytics category by the helper; the category
		// forms the last fixed part of the action name.
		String category = NotificationHelper.notificationTagToCategory(tag);

		// The detail, when present, is appended after one more colon, so detail "abc" yields the
		// same action followed by ":abc"; a null or empty detail reports the bare action.
		String action = "TDF:PushNotification:Click:" + category;
		
		if (detail == null || detail.length() == 0) {
			Analytics.reportUserInteraction(action);
		}
		else {
			Analytics.reportUserInteraction(action + ":" + detail);
		}
	}
	
	@Override
	public void notificationReceived(
			final String message,
			final String tag,
			final String path,
			final String detail,
			final long tour_id,
			boolean foreground)
	{
		// A foreground notification with no message has nothing to show and is dropped; one with a
		// message is shown only when the showForegroundNotificationsAsToast param is true,
		// otherwise it is ignored as well.
		if (foreground) {
			if (message == null)
				return;
			else if (getTracker().getParamBooleanForKey("showForegroundNotificationsAsToast", false)) {// Show as toast
				// Runs when the toast raises its event; reporting and navigation happen then, not
				// on arrival, and only if the tracker allows showing notification content.
				IEventListener delegate = new IEventListener() {
					@Override
					public void handleEvent(Event event) {
						if (getTracker().getShowNotificationContent()) {
							reportUserInteraction(tag, detail);
							promptUserToSwitchToTourAndOrNavigateToPath(tour_id, path);
						}
					}
				};
		
				BaseApplication
					.getInstance()
					.showToast(message, notificationToastDuration, delegate);
			}
		}
		else if (getTracker().getShowNotificationContent()) {
			// A notification opened from the background needs no toast: it is reported and acted
			// on immediately, again only when notification content may be shown.
			reportUserInteraction(tag, detail);
			promptUserToSwitchToTourAndOrNavigateToPath(tour_id, path);
		}
	}
	
	/**
	 * Duration handed to BaseApplication.showToast for foreground notification toasts.
	 */
	private static final long notificationToastDuration = 5000;
	
	/**
	 * Either navigates now or parks the request. It navigates only when a tour is loaded, onResume
	 * has run and the splash is gone (the tabs exist); otherwise tour id and path are stored, and
	 * reportReadyToNavigateToPath (onResume) or reportTourLoadedForNavigation (tourLoaded,
	 * createUserInterface) replays them. A replay happens only while pendingNavigateToPathPath is
	 * non-null.
	 */
	private void promptUserToSwitchToTourAndOrNavigateToPath(long tour_id, String path) {
		if (getTour() != null && readyForNavigateToPath && splashDismissed) {
			// A tour switch takes over the request: it parks tour id and path itself, and
			// tourLoaded later replays them, so no navigation happens here.
			if (promptUserToSwitchToursFromNotification(tour_id, path))
				return;

			// A null or empty path means the notification only asked for a tour, so there is
			// nothing to navigate to.
			if (path != null && path.length() > 0) {
				TaskUtils.ITask task = new TaskUtils.ITask() {
					@Override
					public void run() { navigateToPath(path); }
				};
				
				// Queued on the main thread with a delay of 1 rather than run inline, so the
				// navigation happens after this call and any caller further up the stack have
				// returned.
				TaskUtils.runTaskInMainThread(task, 1);
			}

			// Clearing the pending request stops the next onResume or tour load from replaying the
			// same navigation again.
			pendingNavigateToPathTourID = 0;
			pendingNavigateToPathPath = null;
		}
		else {
			// Parking overwrites any earlier pending request; only the most recent notification or
			// link is replayed once the UI is ready.
			pendingNavigateToPathTourID = tour_id;
			pendingNavigateToPathPath = path;
		}
	}
	
	private boolean promptUserToSwitchToursFromNotification(long tour_id, String path) {
		// Two params decide tour switching: prompting defaults to on, forcing defaults to off; if
		// both are set, prompting wins below.
		boolean promptUserToSwitchTour = getTracker().getParamBooleanForKey("promptUserToSwitchTourFromNotification", true);
		boolean forceUserToSwitchTour = getTracker().getParamBooleanForKey("forceUserToSwitchTourFromNotification", false);
		// With both params off the notification is always handled inside the current tour.
		if (!promptUserToSwitchTour && !forceUserToSwitchTour)
			return false;

		// A tour id of 0 means the request is not tied to a tour; this is also how a replay after
		// a switch gets past this method.
		if (tour_id == 0)
			return false;
		else if (getTracker().tour == null) {
			// No tour is loaded yet, so the request is parked and true stops the caller from
			// navigating; tourLoaded replays it once a tour exists.
			pendingNavigateToPathTourID = tour_id;
			pendingNavigateToPathPath = path;
			
			return true;
		}
		else if (tour_id == getTracker().tour.tour_id)
			return false;
		else if (getTracker().toursOldToNew.size() == 0)
			return false;

		// The target tour must be one of the tracker's known tours; a linear search by id finds
		// it, and an unknown id falls back to navigating in the current tour.
		Tour destinationTour = null;
		for (Tour tour : getTracker().toursOldToNew) {
			if (tour.tour_id == tour_id) {
				destinationTour = tour;
				break;
			}
		}
		
		if (destinationTour == null)
			return false;

		// Parked before the load is requested, so reportTourLoadedForNavigation finds the path
		// when the new tour arrives.
		pendingNavigateToPathTourID = tour_id;
		pendingNavigateToPathPath = path;
		
		if (promptUserToSwitchTour) {
			// Confirmation text with $TOUR$ replaced by the destination tour's name.
			String message = StringUtils.getResourceString(
					R.string.load_tour_confirmation,
					"$TOUR$",
					destinationTour.name);
			
			IEventListener listener = new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					// On Yes the load is requested and only the tour id is zeroed; when tourLoaded
					// replays, tour id 0 returns false at the check above and the kept path is
					// navigated. E.g. tour 7 with path "riders" becomes pending (0, "riders") and
					// opens the riders tab after the load.
					if (event.type.equals(Alert.YesClicked)) {
						getTracker().requestTourLoad(pendingNavigateToPathTourID);
						pendingNavigateToPathTourID = 0;
					}
					else {
						// Any answer other than Yes discards both tour id and path, so nothing is
						// replayed.
						pendingNavigateToPathTourID = 0;
						pendingNavigateToPathPath = null;
					}
				}
			};

			Alert.showYesNoAlert(this, message, listener);
		}
		else {
			// Forced switching skips the dialog and loads the tour at once, keeping the path for
			// replay as in the Yes case.
			getTracker().requestTourLoad(pendingNavigateToPathTourID);
			pendingNavigateToPathTourID = 0;
		}
		
		// True tells the caller that the request was taken over, even while the dialog is still
		// open.
		return true;
	}
	
	private void reportTourLoadedForNavigation() {
		// Only a parked path triggers a replay; a request parked with a null path is not replayed
		// here.
		if (pendingNavigateToPathPath != null)
			promptUserToSwitchToTourAndOrNavigateToPath(pendingNavigateToPathTourID, pendingNavigateToPathPath);
	}
	
	// Omnibus solution for doing navigate after app launch and during app active

	public void navigateToPath(String path) {
		// The path is handled segment by segment with StringUtils: head is the first segment, tail
		// the rest.
		String head = StringUtils.navigateToPathHead(path);
		if (head == null)
			return;
		
		// Time-machine paths do not change tabs; they take one of two forms, with segments
		// timemachine, stage, stage number, km, distance, or timemachine, time, unix time.
		if (head.equals("timemachine")) {
			// A path too short for the expected segments, or a missing tour, ends in an exception
			// that is caught below and leaves the replay state untouched.
			try {
				String tail1 = StringUtils.navigateToPathTail(path);
				String head2 = StringUtils.navigateToPathHead(tail1);

				if (head2.equals("stage")) {
					String tail2 = StringUtils.navigateToPathTail(tail1);
					String head3 = StringUtils.navigateToPathHead(tail2);
					// The stage is looked up by its number as text; an unknown stage ends the
					// navigation.
					Stage stage = getTracker().tour.getStageByNumber(head3);
					if (stage == null)
						return;

					String tail3 = StringUtils.navigateToPathTail(tail2);
					// The segment after the stage number must be exactly km, otherwise the path is
					// ignored.
					if (!StringUtils.navigateToPathHead(tail3).equals("km"))
						return;

					String tail4 = StringUtils.navigateToPathTail(tail3);
					String head4 = StringUtils.navigateToPathHead(tail4);
					// A distance that does not parse comes back as -1 and is rejected below, as is
					// any negative value; 0 is accepted.
					double km = StringUtils.parseDouble(head4, -1);
					if (km < 0)
						return;
					
					// The tracker takes the distance in miles, so the kilometres in the path are
					// converted first; 10 km becomes about 6.21 miles.
					double miles = Conversions.kilometersToMiles(km);
					getTracker().userEnteredDistance(miles, stage);
				}
				else if (head2.equals("time")) {
					String tail2 = StringUtils.navigateToPathTail(tail1);
					// The whole remaining tail is parsed as the unix time; an unparseable or
					// non-positive value leaves the replay time unchanged.
					long unixTime = StringUtils.parseLong(tail2, 0);
					if (unixTime > 0)
						getTracker().setReplayTimeFromUserAction(unixTime);
				}
			}
			catch (Exception e) {
				return;
			}

			return;
		}
		else {
			// Every other head selects a tab first; pathHeadToTabName may resolve it to a
			// different tag, or null, depending on which tabs the tour has.
			String tabName = pathHeadToTabName(head);
			setCurrentTab(tabName);

			String tail = StringUtils.navigateToPathTail(path);
			if (tail != null) {
				// When a stages path lands on the details tab, a following stage number 1 is
				// dropped, so a path with segments stages, 1 and a rest hands only the rest to the
				// details activity.
				if (head.equals("stages") && tabName.equals(Tag_Details)) {
					String head2 = StringUtils.navigateToPathHead(tail);
					if (head2.equals("1"))
						tail = StringUtils.navigateToPathTail(tail);
				}

				// After the tab switch the current activity is the tab's own; it gets the tail
				// only if it implements INavigateToPathHandler, otherwise the tail is ignored.
				Activity activity = application.getCurrentActivity();
				if (INavigateToPathHandler.class.isInstance(activity)) {
					INavigateToPathHandler handler = (INavigateToPathHandler) activity;
					handler.navigateToPath(tail);
				}
			}
		}
	}
	
	/**
	 * Maps a path head to the tag of the tab that shows it, using the flags that updateTabs last
	 * recorded, so the result matches the tabs that actually exist.
	 */
	private String pathHeadToTabName(String head) {
		if (head.equals("live"))
			return Tag_Live;
		else if (head.equals("standings")) {
			// Standings resolve in the same priority as updateTabs adds them: one-day standings,
			// then full standings, then results only; with none of them there is no tab, and null
			// is returned.
			if (hasOneDayStandings)
				return Tag_OneDayStandings;
			else if (hasStandings)
				return Tag_Standings;
			else if (hasResults)
				return Tag_Results;
			else
				return null;
		}
		else if (head.equals("stages")) {
			// Single-stage tours have a details tab in place of stages.
			if (hasStages)
				return Tag_Stages;
			else
				return Tag_Details;
		}
		else if (head.equals("details"))
			return Tag_Details;
		else if (head.equals("riders"))
			return Tag_Riders;
		else if (head.equals("videos"))
			return getTracker().getParamBooleanForKey("show_tour_videos_in_videos_tab", false) ? Tag_TourVideos : Tag_Videos;
		else if (head.equals("tour_videos"))
			return Tag_TourVideos;
		else if (head.equals("fantasy"))
			return Tag_Fantasy;
		else if (head.equals("news")) {
			// At most one news tab exists, HTML news only being built when there is no Atom news.
			if (hasHtmlNews)
				return Tag_HtmlNews;
			else if (hasAtomNews)
				return Tag_AtomNews;
			else
				return null;
		}
		else if (head.equals("more"))
			return Tag_More;
		else
			return head;
	}
	
    /**
     * Set by the first onResume through reportReadyToNavigateToPath and never cleared afterwards
     * in this class.
     */
    private boolean readyForNavigateToPath = false;
    
    /**
     * Parked navigation request; a non-null path is what triggers a replay, and a tour id of 0
     * means no tour switch is needed.
     */
    private long pendingNavigateToPathTourID = 0;
	private String pendingNavigateToPathPath = null;
	private Boolean pendingPromptUserToSwitchTours;
	
	@Override
	public void onNewIntent(Intent intent) {
		// Intents delivered to the running activity go through the same handling as the launch
		// intent.
		super.onNewIntent(intent);
		proccessNotificationsFromIntent(intent, false);
	}

	// Omnibus solution for processing navigate-to-path when app is launched
	protected void proccessNotificationsFromIntent(Intent intent, boolean atAppLaunch) {
		// Two sources are handled: a data URI containing /app/, and notification extras when the
		// intent has no data.
		String intentString = intent.getDataString();
		if (intentString != null) {
	    	String intentKey = "/app/";

	    	int index = intentString.indexOf(intentKey);
	    	if (index >= 0) {
	    		// The path is everything after the first /app/; e.g. a URI ending in /app/stages/3
	    		// yields the path stages/3.
	    		String path = intentString.substring(index + intentKey.length());

    			// Paths starting with tour carry a tour id as the second segment and the in-tour
    			// path after it, so segments tour, 123, live give tour 123 and path live.
    			if (path.startsWith("tour")) {
    				String tail = StringUtils.navigateToPathTail(path);
    				String tourIDString = StringUtils.navigateToPathHead(tail);
    				long tourID = StringUtils.parseLong(tourIDString, 0);
    				String tourPath = StringUtils.navigateToPathTail(tail);
    				// A tour id that is missing, unparseable or 0 drops the whole link.
    				if (tourID > 0)
						promptUserToSwitchToTourAndOrNavigateToPath(tourID, tourPath);
    			}
    			else
    				promptUserToSwitchToTourAndOrNavigateToPath(0, path);
	    	}
		}
		else {
			// Each extra is removed after reading, so processing the same Intent object again
			// finds nothing and the notification is not acted on twice.
			String message = intent.getStringExtra("message");
			intent.removeExtra("message");
			
			String tag = intent.getStringExtra("tag");
			intent.removeExtra("tag");
			
			String path = intent.getStringExtra("path");
			intent.removeExtra("path");

			String detail = intent.getStringExtra("detail");
			intent.removeExtra("detail");
			
			// The tour id arrives as a string extra; a missing or empty value leaves 0, meaning no
			// tour switch.
			long tour_id = 0;
			{
				String tourIDString = intent.getStringExtra("tour_id");
				if (tourIDString != null && tourIDString.length() > 0)
					tour_id = Long.parseLong(tourIDString);
				intent.removeExtra("tour_id");
			}
			
			// The notification is forwarded, as not foreground, only when message, tag or path is
			// present; detail and tour id alone are not enough.
			if (message != null || tag != null || path != null) {
		    	BaseApplication
		    		.getInstance()
					.notificationReceived(message, tag, path, detail, tour_id, false);
			}
		}
    }
	
	@Override
	public void tourLoaded() {
		// Each tour load first tries to leave the splash; this may build the user interface now or
		// keep polling.
		tryToSwitchToMainView();

		if (getTabHost() != null) {
			// The tracker flag is consumed here: when set it keeps the user on the More tab,
			// otherwise a loaded tour always starts on the first tab, Live.
			if (Tracker.getInstance().hackToPreventResettingMoreTabDuringReload) {
				Tracker.getInstance().hackToPreventResettingMoreTabDuringReload = false;
				setCurrentTab(Tag_More);
			}
			else
				getTabHost().setCurrentTab(0);
		}

		// Runs after the tab reset above, so a replayed navigation is not overridden by it.
		reportTourLoadedForNavigation();
	}
	
	//
	// Splash
	//
	
	private void tryToSwitchToMainView() {
		// Three outcomes: past the hard deadline the UI is built regardless; once the image has
		// failed, or region and image are both loaded, it waits only for the minimum time;
		// otherwise it polls again. On a first launch with the defaults, region and image ready at
		// 1 s give the UI at 2 s, and if they never arrive the first poll after 8 s builds it.
		if (System.currentTimeMillis() > maxTimeToHideSplash) {
			if (sDebugLoad)
				LogUtils.log("MainActivity.tryToSwitchToMainView max time reached");
			createUserInterface();
		}
		else if (splashImageFailed || (regionLoaded && splashImageLoaded)) {
			if (System.currentTimeMillis() >= timeToHideSplash)
				createUserInterface();
			else {
				if (sDebugLoad)
					LogUtils.log("MainActivity.tryToSwitchToMainView waiting for minimumum time");
				TaskUtils.ITask task = new TaskUtils.ITask() {
					@Override
					public void run() { tryToSwitchToMainView(); }
				};
				// Re-checks after 500 through the main-thread queue until one of the conditions
				// above holds.
				TaskUtils.runTaskInMainThread(task, 500);
			}
		}
		else {
			if (sDebugLoad)
				LogUtils.log("MainActivity.tryToSwitchToMainView waiting for splash image");
			TaskUtils.ITask task = new TaskUtils.ITask() {
				@Override
				public void run() { tryToSwitchToMainView(); }
			};
			TaskUtils.runTaskInMainThread(task, 500);
		}
	}
	
	public void showSplashMessage(String message) {
		TextView textView = (TextView) findViewById(R.id.main_tabs_layout_splash_message);
		if (textView != null) {
			// A custom gravity is applied only once and then reset to 0, so later messages keep
			// the layout already set.
			if (splashMessageGravity != 0) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = splashMessageGravity;
				textView.setLayoutParams(params);
				splashMessageGravity = 0;
			}

			textView.setText(message);
		}
	}

	public void showSplashSpinner(boolean show) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_tabs_layout_launch_progress);
		if (progressBar != null) {
			// The spinner is tinted white with MULTIPLY before it is shown or hidden.
			progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	//	Alert view
	
	public ToastView getToastView() {
		// Views below are looked up by id on each call; any of them may be null if the current
		// layout lacks it.
		return (ToastView) findViewById(R.id.main_tabs_layout_toast_view);
	}
	
	//	Advertisement view
	
	public ViewGroup getAdvertisementContainerView() {
		return (ViewGroup) findViewById(R.id.main_tabs_layout_advertisement_container);
	}

	public View getAdvertisementSeparator() {
		return findViewById(R.id.main_tabs_layout_advertisement_spacer);
	}
	
	public ImageButton getAdvertisementCloseButton() {
		return (ImageButton) findViewById(R.id.main_tabs_layout_advertisement_close_button);
	}

	/**
	 * Each title-bar helper in this class null-checks this view, because either of the two layouts
	 * may be in use.
	 */
	private TitleBarView getTitleBarView() {
		return (TitleBarView) findViewById(R.id.sponsored_fragment_layout_title_bar_view);
	}
	
	@Override
	public void setSearchEventListener(IEventListener listener) {
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.setSearchEventListener(listener);
	}
	
	@Override
	public void setTitle(String title) {
		// The base title is set first, then mirrored into the custom title bar.
		super.setTitle(title);
		
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.setTitle(title.toString());
	}

	@Override
	public void setGoBackEnabled(boolean enabled) {
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.setGoBackEnabled(enabled);
	}
	
	@Override
	public void showCover(boolean showCover) {
		View coverView = findViewById(R.id.main_tabs_layout_coverview);
		if (coverView != null) {
			// While the cover is shown it gets a click listener that does nothing, which makes it
			// consume taps instead of letting them reach the views beneath; hiding it removes the
			// listener.
			coverView.setVisibility(showCover ? View.VISIBLE : View.INVISIBLE);
			coverView.setOnClickListener(showCover ? coverListener : null);
		}
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_tabs_layout_progress);
		if (progressBar != null) {
			// The cover's spinner is tinted white and follows the cover's visibility.
			progressBar.getIndeterminateDrawable().setColorFilter(
					Color.WHITE,
					PorterDuff.Mode.MULTIPLY);
			progressBar.setVisibility(showCover ? View.VISIBLE : View.INVISIBLE);
		}
		
	}
	
	//
	// Cast support
	//
	
	public MediaRouteButton getMediaRouteButton() {
		// The media route button lives in the title bar, so there is none when the layout has no
		// title bar.
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			return titleBarView.getMediaRouteButton();

		return null;
	}
	
	public void setupMediaRouteButton() {
		// The cast framework wires up the button only when the title bar provides one.
		if (getMediaRouteButton() != null)
			CastButtonFactory.setUpMediaRouteButton(this, getMediaRouteButton());
	}
	
	public void removeMediaRouteButton() {
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.removeMediaRouteButton();
	}
	
	public Toolbar getToolbar() {
		return (Toolbar) findViewById(R.id.toolbar);
	}
    
	/**
	 * Thin wrappers over StringUtils so subclasses and callers can fetch resource strings through
	 * the activity.
	 */
	public String getResourceString(int id, String def) {
		return StringUtils.getResourceString(id, def);
	}
	
	public String getResourceString(int id) {
		return StringUtils.getResourceString(id);
	}
	
	public String getResourceString(String name) {
		return StringUtils.getResourceString(name);
	}
	
	@Override
	public String localizedStringForKey(String key) {
		// A param named string_ plus the key is the base value; one named string_android_ plus the
		// key overrides it. E.g. for key title, string_android_title wins over string_title, and
		// with neither present the result is null.
		String localizedString = getTracker().getParamStringForKey("string_" + key, null); 
			
		localizedString = getTracker().getParamStringForKey("string_android_" + key, localizedString);
		
		// Turn escaped "\n" sequences into real line breaks
		if (localizedString != null)
			localizedString = localizedString.replaceAll("\\\\n", "\n");
		
		return localizedString;
	}
	
	/**
	 * Debug switches: sDebug logs lifecycle calls, sDebugLoad logs the splash and tab-building
	 * steps.
	 */
	public static boolean sDebug;
	public static boolean sDebugLoad;
	
	/**
	 * Combined with the application having a tours URL to decide whether the title bar shows the
	 * races button.
	 */
	protected boolean useCalendarButton = true;
	/**
	 * Both splash limits are in seconds and are multiplied by 1000 where they are added to
	 * millisecond timestamps.
	 */
	protected long minimumSplashTime = 2;			    // Seconds
	protected long maximumSplashTime = 8;		        // Seconds
	protected int splashMessageGravity = 0;			    // By default, use layout.xml

	/**
	 * Adds a Subscriptions tab only when a drawer is also present.
	 */
	protected boolean showSubscriptionsInDrawer = false;	
	
	/**
	 * Set when onCreate finishes a non-root instance; onPause, onResume and onDestroy then only
	 * call super.
	 */
	private boolean finishedInOnCreate = false;
	protected boolean applicationLoaded;
    /**
     * Set by regionReadyListener; together with splashImageLoaded it lets the splash end before
     * the hard deadline.
     */
    protected boolean regionLoaded;
  
    protected BaseApplication application;
	/**
	 * Kept so createUserInterface, which may run well after onCreate, can restore the saved tab
	 * index.
	 */
	protected Bundle savedInstanceState;
	protected long timeAppStarted;
	/**
	 * Earliest time the splash may close; SplashDelegate moves it forward when a new sponsor image
	 * arrives.
	 */
	protected long timeToHideSplash;
	/**
	 * Hard deadline after which the splash closes whatever else is pending.
	 */
	protected long maxTimeToHideSplash;
	/**
	 * Starts true in onCreate; regionReadyListener sets it false when a region exists, and
	 * updateSplashForSponsor sets it true again once an image is available.
	 */
	protected boolean splashImageLoaded;
	protected boolean splashImageFailed;
	/**
	 * Set by hideSplash; navigation requests are parked until it is true, and sponsor image
	 * updates stop once it is.
	 */
	protected boolean splashDismissed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (sDebug)
			LogUtils.log("MainActivity.onCreate()");

		super.onCreate(savedInstanceState);

		// If the activity was started from other activity
		if (!isTaskRoot()) {
		    finishedInOnCreate = true;
		    finish();
		    return;
		}

		// From here this activity answers ResourceUtils' localized string lookups.
		ResourceUtils.delegate = this;
		
		this.savedInstanceState = savedInstanceState;
		timeAppStarted = System.currentTimeMillis();

		application = BaseApplication.getInstance(this);
		
		// Read before setRootActivity and initialize, so it reflects whether an earlier instance
		// already initialized the application.
		boolean isApplicationInitialized = application.initialized(); 
		
		application.setRootActivity(this);
		application.leftButtonTouchedTitle = getResourceString(R.string.leftButtonTouchedTitle);
		application.leftButtonTouchedURL = getResourceString(R.string.leftButtonTouchedURL);
		application.rightButtonTouchedTitle = getResourceString(R.string.rightButtonTouchedTitle);
		application.rightButtonTouchedURL = getResourceString(R.string.rightButtonTouchedURL);
		application.appleID = getResourceString(R.string.appleID);
		application.defaultWelcomePageURL = getResourceString(R.string.defaultWelcomePageURL);
		application.defaultWelcomeVideoURL = getResourceString(R.string.defaultWelcomeVideoURL);
		application.defaultLaunchPageURL = getResourceString(R.string.defaultLaunchPageURL);
		application.defaultLaunchVideoURL = getResourceString(R.string.defaultLaunchVideoURL);
		
		// Resource overrides apply only on the first initialization, and only when the resource is
		// non-empty; an empty resource keeps the existing default.
		if (!isApplicationInitialized) {
			if (getResourceString(R.string.appParamsURL).length() > 0)
				Config.kDefaultAppParamsURL = getResourceString(R.string.appParamsURL);
		
			if (getResourceString(R.string.extraTabsRoot).length() > 0)
				Config.sExtraTabsRoot = getResourceString(R.string.extraTabsRoot, Config.sExtraTabsRoot);

			if (getResourceString(R.string.regionalSponsorImageRoot).length() > 0)
				application.sponsorImagesURL = getResourceString(R.string.regionalSponsorImageRoot); // Default URL

		    if (getResourceString(R.string.toursXmlRoot).length() > 0)
				application.toursXmlRoot = getResourceString(R.string.toursXmlRoot);
		}
		
		// The advertising id is fetched off the main thread, since the lookup blocks.
		TaskUtils.ITask task = new GetAdvertIdTask();
		TaskUtils.runTaskInBackground(task);
		
		// Subclass hook, run before the forced language is applied and before
		// application.initialize.
		onInitializeApplication();

		// Must force language after we initialize application, but before application.initialize()
		if (BaseFragmentActivity.updateResourcesForForcedLanguage(getResources()))
			application.setContext(this);

		// A fresh start waits at least 2 s and at most 8 s with the defaults (start + 2000 ms and
		// start + 8000 ms); an already-initialized application gets both deadlines equal to the
		// start time, so the splash closes at the first check.
		timeToHideSplash = timeAppStarted;
		timeToHideSplash += (isApplicationInitialized ? 0 : 1000 * minimumSplashTime);
	
		maxTimeToHideSplash = timeAppStarted;
		maxTimeToHideSplash += (isApplicationInitialized ? 0 : 1000 * maximumSplashTime);
								
		// Assumed loaded until a region says otherwise, so without a region the splash does not
		// wait for a sponsor image.
		splashImageLoaded = true;				
		
		application.initialize(this);
		
		if (getResourceString(R.string.adminMode).equalsIgnoreCase("true"))
			application.enterDebugMode();
		
		// The content view must exist before the tracker listeners below can touch its views.
		setMainContentView();
		
		getTracker().addEventListener("Tracker_ParamsChanged", paramsChangedListener);
		getTracker().addEventListener("Tracker_RegionReady", regionReadyListener);

		// The listeners are registered before loading starts, so events raised during the load
		// find them.
		application.load();

		if (Config.sCastEnabled) {
			// Any failure getting the cast context leaves it null, which turns off all cast
			// handling in onPause, onResume and createUserInterface.
			try {
				mCastContext = CastContext.getSharedInstance(this);
			}
			catch (Exception e) {}
		}
		
		// The replay bar listeners are registered here, before the tabs exist; the tab listeners
		// are added in createUserInterface.
		Tracker.getInstance().addEventListener(
				"Tracker_GlobalReplayStarted",
				replayStartedListener);
		
		Tracker.getInstance().addEventListener(
				"Tracker_GlobalReplayStopped",
				replayStoppedListener);
		
		// The launch intent is handled last; with no tour and no onResume yet, its navigation is
		// normally parked.
		proccessNotificationsFromIntent(getIntent(), true);
	}
	
	public View getReplayMessageBar() {
		return (View)findViewById(R.id.main_tabs_layout_replay_bar);
	}

	public View getReplayMessageViewSpacer() {
		return (View)findViewById(R.id.main_tabs_layout_replay_message_spacer);
	}

	public View getReplayMessageViewSpacerBelow() {
		return (View)findViewById(R.id.main_tabs_layout_replay_message_spacer_below);
	}
	
	/**
	 * Replay start shows the replay bar and both spacers; replayStoppedListener hides all three
	 * again.
	 */
	private IEventListener replayStartedListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			getReplayMessageViewSpacer().setVisibility(View.VISIBLE);
			getReplayMessageBar().setVisibility(View.VISIBLE);
			getReplayMessageViewSpacerBelow().setVisibility(View.VISIBLE);
		}
	};

	private IEventListener replayStoppedListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			getReplayMessageViewSpacer().setVisibility(View.GONE);
			getReplayMessageBar().setVisibility(View.GONE);
			getReplayMessageViewSpacerBelow().setVisibility(View.GONE);
		}
	};

	/**
	 * Registered in createUserInterface for replay start and adjustment, jumping to the first tab,
	 * Live, whenever the replay changes.
	 */
	private IEventListener replayTabListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			getTabHost().setCurrentTab(0);
		}
	};

	/**
	 * Rebuilds the tabs without popping fragment stacks, then selects More; the selection still
	 * happens when updateTabs returns early because nothing changed.
	 */
	private IEventListener updateMainTabsListener = new IEventListener() {
		@Override
		public void handleEvent(Event event) {
			updateTabs(false, true);
			setCurrentTab(Tag_More);
		}
	};
	
	/**
	 * Called from the tab change listener; it does nothing here, leaving styling to subclasses.
	 */
	public void setTabColors(TabHost tabHost) {
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tab index is saved; createUserInterface restores it.
		if (getTabHost() != null)
			outState.putInt("currentTabIndex", getTabHost().getCurrentTab());

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		if (sDebug)
			LogUtils.log("MainActivity.onStart()");

		super.onStart();
	}
	
	@Override
	protected void onPause() {
		if (sDebug)
			LogUtils.log("MainActivity.onPause()");

		// A finished duplicate never registered anything, so only super runs.
		if (finishedInOnCreate) {
			super.onPause();
			
			return;
		}
		
		// With deactivate_app_during_video set, pausing always deactivates the application;
		// otherwise it stays active while the full-screen video or web view activity is or just
		// was in front.
		if (getTracker().getParamBooleanForKey("deactivate_app_during_video", false)) {
			application.deactivated();
		}
		else if (!FullScreenVideoActivity.isOrJustWasActive() && !WebViewActivity.isOrJustWasActive()) {
			application.deactivated();
		}
		
		// Mirrors the registration in onResume, so cast callbacks only arrive while this activity
		// is resumed.
		if (Config.sCastEnabled && mCastContext != null) {
			mCastContext.removeCastStateListener(mCastStateListener);
			mCastContext.getSessionManager().removeSessionManagerListener(
					mSessionManagerListener, CastSession.class);
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (sDebug)
			LogUtils.log("MainActivity.onResume()");

		if (finishedInOnCreate) {
			super.onResume();

			return;
		}
		
		application.activated();
		
		// A requested reload is queued with a delay of 500 on the main thread rather than run
		// inside onResume.
		if (application.reloadOnNextActivate) {
			TaskUtils.ITask task = new TaskUtils.ITask() {
				@Override
				public void run() {
					application.reload();
				}
			};
			
			TaskUtils.runTaskInMainThread(task, 500);
		}
		
		// The drawer is rebuilt on every resume so its items match the current tabs.
		rebuildDrawer();
		
		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.refreshIcons();
		
        if (Config.sCastEnabled && mCastContext != null) {
			mCastContext.addCastStateListener(mCastStateListener);
			mCastContext.getSessionManager().addSessionManagerListener(
					mSessionManagerListener, CastSession.class);
			// The current cast session is fetched only if the session listener has not already
			// recorded one.
			if (mCastSession == null) {
				mCastSession = CastContext
						.getSharedInstance(this)
						.getSessionManager()
						.getCurrentCastSession();
			}
			updateMediaRouteButton();
        }
		
		super.onResume();
		
		// Runs after super.onResume, marking the activity ready and replaying any parked
		// navigation.
		reportReadyToNavigateToPath();
	}
	
	private void reportReadyToNavigateToPath() {
		// Once set, later requests can navigate directly as soon as a tour is loaded and the
		// splash is gone.
		readyForNavigateToPath = true;
		
		if (pendingNavigateToPathPath != null)
			promptUserToSwitchToTourAndOrNavigateToPath(pendingNavigateToPathTourID, pendingNavigateToPathPath);
	}
	
	@Override
	protected void onDestroy() {
		if (sDebug)
			LogUtils.log("MainActivity.onDestroy");

		if (finishedInOnCreate) {
			super.onDestroy();
			return;
		}
		
		// The resize listener added in setMainContentView is dropped along with the others.
		ReportResizeView resizeView = (ReportResizeView) findViewById(R.id.main_tabs_layout_resize_view);
		if (resizeView != null)
			resizeView.removeAllListeners();
		
		// Every tracker listener added in onCreate and createUserInterface is removed here.
		getTracker().removeEventListener("Tracker_ParamsChanged", paramsChangedListener);
		getTracker().removeEventListener("Tracker_RegionReady", regionReadyListener);
		getTracker().removeEventListener("Tracker_GlobalReplayStarted", replayStartedListener);
		getTracker().removeEventListener("Tracker_GlobalReplayStopped", replayStoppedListener);
		getTracker().removeEventListener("Tracker_GlobalReplayStarted", replayTabListener);
		getTracker().removeEventListener("Tracker_GlobalReplayAdjusted", replayTabListener);
		getTracker().removeEventListener("UpdateMainTabs", updateMainTabsListener);

		// The application forgets this activity as root before disconnecting.
		application.clearRootActivity(this);
		application.disconnect();

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		// Low memory is passed to the tracker before the base handling.
		getTracker().memoryLow();
		super.onLowMemory();
	}

	protected String getAdvertisingID() {
		// Stored under the key iiad; empty until GetAdvertIdTask has succeeded once.
		return UserDefaults.getInstance().getString("iiad", "");
	}
	
	private void setAdvertisingID(String iiad) {
		UserDefaults.getInstance().setString("iiad", iiad);
	}
	
	private class GetAdvertIdTask implements TaskUtils.ITask {
		@Override
		public void run() {
			try {
				// Blocking lookup done on the background thread; the result is handed to the main
				// thread for storing.
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MainTabsActivity.this);

				ReportAdvertIdTask reportTask = new ReportAdvertIdTask();
				reportTask.iiad = info.getId();
				TaskUtils.runTaskInMainThread(reportTask);
			} catch (Exception e) {
				// Any failure retries the whole lookup on a background thread after 1000,
				// repeating until a lookup succeeds.
				TaskUtils.runTaskInBackground(new GetAdvertIdTask(), 1000);
			}
		}
	};
	
	private class ReportAdvertIdTask implements TaskUtils.ITask {
		public String iiad = "";
	    @Override
	    public void run() {
	    	// Stores the id on the main thread and then notifies subclasses through
	    	// advertIdUpdated.
	    	MainTabsActivity.this.setAdvertisingID(iiad);
	        advertIdUpdated();
	    }
	};

	/**
	 * Hook for subclasses; empty here.
	 */
	protected void advertIdUpdated() {}	
	
	protected void onInitializeApplication() {}
	
	/**
	 * New params can change the button URLs and which tabs exist; the rebuild pops fragment
	 * stacks, keeping More when the tracker flag is set.
	 */
	protected void paramsChanged() {
		updateLeftButtonURL();
		updateRightButtonURL();
		updateTabs(true, getTracker().hackToPreventResettingMoreTabDuringReload);
	}
	
	/**
	 * Reapplies the splash sponsor image and refreshes the title bar icons once a region is known.
	 */
	private void refreshSponsorImages() {
		updateSplashForSponsor();

		TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null)
			titleBarView.refreshIcons();
	}
	
	private void updateLeftButtonURL() {
		TitleBarView titleBarView = getTitleBarView();
		View leftButton = (titleBarView != null ? titleBarView.getLeftButton() : null);
		if (leftButton == null)
			return;

		// A click listener is installed only for a non-empty URL; otherwise it is cleared, so a
		// URL removed by new params stops the button responding.
		String URL = application.getLeftButtonTouchedURL();
		if (URL != null && URL.length() > 0) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					application.onLeftButtonTouched();

				}
			});
		}
		else {
			leftButton.setOnClickListener(null);

		}
	}
	
	private void updateRightButtonURL() {
		TitleBarView titleBarView = getTitleBarView();
		View rightButton = (titleBarView != null ? titleBarView.getRightButton() : null);
		if (rightButton == null)
			return;

		// Same rule as the left button: non-empty URL installs the listener, anything else removes
		// it.
		String URL = application.getRightButtonTouchedURL();
		if (URL != null && URL.length() > 0) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					application.onRightButtonTouched();
				}
			});
		}
		else {
			rightButton.setOnClickListener(null);
		}
	}
	
	// Event handlers
	
	private ConnectionDetector connectionDector = null;
	
	@Override
	public void onBackPressed() {
		if (MainTabsActivity.sDebug)
			LogUtils.log("MainTabsActivity.onBackPressed()");
		
		// The fragment stack that back should pop belongs to the activity of the current tab, if
		// it implements IStackHandler.
		Activity activeActivity = application.getCurrentActivity();
		IStackHandler stackHandler = null;
		if (activeActivity != null) 
			if (IStackHandler.class.isInstance(activeActivity))
				stackHandler = (IStackHandler) activeActivity;
		
		// Back is consumed in order: close an open drawer, pop a fragment, return to the first
		// tab, then the app-level choices.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList))
			drawerLayout.closeDrawer(drawerList);
		else if (stackHandler != null && stackHandler.canGoBack())
			stackHandler.popFragment();
		else {
			// Any tab other than the first returns to the first tab, and the drawer's checked row
			// is synced.
			if (getTabHost().getCurrentTab() != 0) {
				getTabHost().setCurrentTab(0); // Switch to live tab
				updateCheckedItem();
			}
			else {
				// On the first tab: open the drawer, ask before exiting, or exit, checked in that
				// order; if none applies, back does nothing.
				if (application.showDrawerOnBackFromLive())
					showDrawer(true);
				else if (application.getAskOnBack())
					Alert.showYesNoAlert(this, R.string.exit_the_app_confirmation, new AlertListener());
				else if (application.getExitOnBack())
					exitTheApp();
			}
		}
	}
	
	private class AlertListener implements IEventListener {
		@Override
		public void handleEvent(final Event event) {
			// Only Yes exits; any other answer leaves the app as it is.
			if (event.type.equals(Alert.YesClicked))
				exitTheApp();
		}
	}
	
	/**
	 * True sends a home intent, which puts the app behind the launcher without finishing this
	 * activity; false uses the default back handling.
	 */
	static boolean useHomeForQuit = true;

	private void exitTheApp() {
		if (useHomeForQuit) {
			startActivity(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME));
		}
		else
			super.onBackPressed();
	}
	
	private boolean _useDrawerSet = false;
	private boolean _useDrawer = false;
	
	/**
	 * The tracker's choice is read once and cached, so the layout picked in setMainContentView
	 * stays the same for this activity's lifetime.
	 */
	boolean useDrawer() {
		synchronized (this) {
			if (!_useDrawerSet) {
				_useDrawer = Tracker.getInstance().getUseDrawer();
				_useDrawerSet = true;
			}
			
			return _useDrawer;
		}
	}
	
	// UI callbacks
	
	private void setMainContentView() {
		if (sDebugLoad)
			LogUtils.log("MainActivity.setMainContentView");
		
		// The drawer layout is chosen only when the cached drawer setting is on; connectToDrawer
		// later confirms the drawer views exist.
		setContentView(useDrawer()
				? R.layout.main_drawer_layout
				: R.layout.main_tabs_layout);
		
		updateSplashForSponsor();
		
		ReplayBarView replayBarView = (ReplayBarView)findViewById(R.id.main_tabs_layout_replay_bar);
		replayBarView.setActivity(this);
		
		View splashContainerView = findViewById(R.id.main_tabs_layout_splash_container);
		if (splashContainerView != null) {
			splashContainerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the splash three times enters debug mode; further taps do not
					// trigger it again since the count only grows.
					MainTabsActivity.this.debugClickCount += 1;
					
					if (MainTabsActivity.this.debugClickCount == 3)
						application.enterDebugMode();
				}
			});
		}
		
		// Must follow setContentView because it looks up the drawer views, and must precede the
		// title bar setup that reads hasDrawer.
		connectToDrawer();
		
		final TitleBarView titleBarView = getTitleBarView();
		if (titleBarView != null) {
			titleBarView.setUseDrawerButton(hasDrawer);
			titleBarView.setUseRacesButton(application.hasToursURL() && useCalendarButton);

			// The back area closes an open drawer, pops a fragment when going back is enabled, and
			// otherwise opens the drawer or the event selector.
			titleBarView.getBackFrame().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasDrawer && drawerLayout.isDrawerOpen(drawerList))
						drawerLayout.closeDrawer(drawerList);
					else {
						if (titleBarView.getGoBackEnabled()) {
							Activity activity = application.getActivity();
							if (IStackHandler.class.isInstance(activity)) {
								IStackHandler stackHandler = (IStackHandler) activity;
								stackHandler.popFragment();
							}								
						}
						else {
							if (hasDrawer)
								showDrawer(true);
							else if (application.hasToursURL())
								application.selectEvent();
						}
					}
				}
			});
		
			// Applies the current button URLs now that the title bar exists; paramsChanged
			// reapplies them later.
			updateLeftButtonURL();
			updateRightButtonURL();
		}
		
		ReportResizeView resizeView = (ReportResizeView) findViewById(R.id.main_tabs_layout_resize_view);
		// Resizes refresh the tab widget width and tell the application the screen rotated.
		if (resizeView != null)
			resizeView.addEventListener(ReportResizeView.Resized, resizedListener);

		// Tabs are measured individually rather than sized to the largest one.
		getTabWidget().setMeasureWithLargestChildEnabled(false);
	}

	private void createUserInterface() {
		if (sDebugLoad)
			LogUtils.log("MainActivity.createUserInterface");

		// The white window background replaces the splash backdrop before the splash views are
		// hidden.
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);

		// Tabs are built before the splash hides, so the first visible frame already has them.
		updateTabs(true, getTracker().hackToPreventResettingMoreTabDuringReload);

		hideSplash();

		if (hasDrawer) {
			rebuildDrawer();

			// hasShownDrawerAtLaunch is static, so the launch drawer opens at most once per
			// process, not once per activity instance.
			if (application.getShowMenuOnLaunch() && !hasShownDrawerAtLaunch) {
				hasShownDrawerAtLaunch = true;
				showDrawer(true);
			}
		}

		// A saved index restores the tab from before recreation; a missing key reads as 0, the
		// first tab.
		if (savedInstanceState != null) {
			int currentTabIndex = savedInstanceState.getInt("currentTabIndex");
			getTabHost().setCurrentTab(currentTabIndex);
		}

		// The connectivity check is created and scheduled only once, even if this method runs
		// again.
		if (connectionDector == null) {
			connectionDector = new ConnectionDetector(this);
			TaskUtils.runTaskInMainThread(connectionDector, 60000L, 180000L);
		}

		application.userInterfaceIsReady();

		// Replay and tab-update listeners are added only now, when the tab host they act on is
		// populated.
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayStarted", replayTabListener);
		Tracker.getInstance().addEventListener("Tracker_GlobalReplayAdjusted", replayTabListener);
		Tracker.getInstance().addEventListener("UpdateMainTabs", updateMainTabsListener);

		// Without a cast context the title bar's media route button is removed.
		if (Config.sCastEnabled && mCastContext != null) {
			setupMediaRouteButton();
			updateMediaRouteButton();
		}
		else
			removeMediaRouteButton();

		// The UI is ready, so a parked navigation can run once a tour is loaded.
		reportTourLoadedForNavigation();
	}

	private void hideSplash() {
		View splashMessageView = findViewById(R.id.main_tabs_layout_splash_message);
		if (splashMessageView != null)
			splashMessageView.setVisibility(View.GONE);

		View splashBackgroundView = findViewById(R.id.main_tabs_layout_splash_background);
		if (splashBackgroundView != null)
			splashBackgroundView.setVisibility(View.GONE);

		View splashContainerView = findViewById(R.id.main_tabs_layout_splash_container);
		if (splashContainerView != null)
			splashContainerView.setVisibility(View.GONE);

		// From here navigation requests run directly and sponsor images no longer update the
		// splash.
		splashDismissed = true;
	}

	private int debugClickCount = 0;
	private IEventListener resizedListener = new ResizedListener();
	
    /**
     * Hook for subclasses; empty here.
     */
    protected void onDebugApplication() {}	
	
	private class ResizedListener implements IEventListener {
		@Override
		public void handleEvent(final Event event) {
			// The tab widget is refitted to the new host width before the application is told
			// about the rotation.
			forceTabWidgetUpdate();
			
			application.screenRotated();
		}
	};
	
	//
	// Splash delegate
	//
	
	private class SplashDelegate implements SponsorHelper.ImageUpdateDelegate {
		@Override
		public void imageUpdated(Drawable image) {
			if (sDebugLoad)
				LogUtils.log("MainActivity.SplashImageUpdated()");
			
			// A newly arrived image is shown, and the minimum timer restarts so it stays visible:
			// an image arriving at 5 s with the 2 s default holds the splash to 7 s, unless the
			// hard deadline passes first.
			updateSplashForSponsor();
			
			timeToHideSplash = System.currentTimeMillis();
			timeToHideSplash += 1000 * minimumSplashTime;
		}
		
		@Override
		public void imageUpdateFailed() {
			// A failed image lets the splash close once the minimum time has passed, without
			// waiting for the region.
			splashImageFailed = true;
			
			if (sDebugLoad)
				LogUtils.log("MainActivity.SplashImageUpdateFailed()");
		}
	}
	
	/**
	 * Snapshot of the tab set last built; updateTabs compares fresh values against it, and
	 * pathHeadToTabName reads it. hasResults holds the results-only case.
	 */
	private boolean hasAtomNews = false;
	private boolean hasHtmlNews = false;
	private boolean hasStages = false;
	private boolean hasResults = false;
	private boolean hasStandings = false;
	private boolean hasOneDayStandings = false;
	private boolean hasRiders = false;
	private boolean hasFantasy = false;
	private boolean hasVideos = false;
	private boolean hasUci = false;
	private boolean hasSocial = false;
	private boolean hasTourMap = false;
	
	/**
	 * Tour and language of the last build; a change in either forces a rebuild even when the flags
	 * match.
	 */
	private long lastTourID = 0;
	private String lastUserSelectedLanguage = "";
	
	/**
	 * True while updateTabs clears and re-adds tabs, so tab taps fired during the rebuild are
	 * ignored.
	 */
	private boolean rebuildingTabs = false;

	/**
	 * Subclass hooks for extra drawer rows below and above the tab rows; empty here.
	 */
	protected void addDrawerItemsAtBottom(ArrayList<NavDrawerItem> items) {}
	protected void addDrawerItemsAtTop(ArrayList<NavDrawerItem> items) {}
	
	/**
	 * Tapping the tab that is already selected pops that tab's fragment stack back to its root.
	 */
	MyTabHost.OnCurrentTabTappedListener currentListener = new MyTabHost.OnCurrentTabTappedListener() {
		@Override
		public void onCurrentTabTapped(String tabName) {
			if (rebuildingTabs)
				return;
			
			Activity activity = application.getCurrentActivity();
			
			popAll(activity);
		}
	};

	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Each tab change lets setTabColors restyle the host.
			setTabColors(getTabHost());
		}
	};
	
	private void updateTabs(boolean reloadTabs, boolean returnToMoreTabIfFromLaunch) {
		if (sDebugLoad)
			LogUtils.log("MainActivity.updateTabs");

		// With no tour every tour-based flag defaults to present: stages, results, standings and
		// riders on, one-day standings off.
		Tour tour = application.getTour();
		
		// Worked cases: a tour with numStages 1 and hasResults gives hasStages false; with
		// intermediate jerseys it is a one-day race and gets one-day standings, without them it
		// gets results only.
		boolean hasStages = !(tour != null && tour.numStages <= 1);
		boolean hasResults = !(tour != null && !(tour.getPropertyBoolean("hasResults")));
		boolean oneDayRace = (tour != null && !hasStages && tour.hasIntermediateJerseys());
		boolean hasStandings = hasResults && hasStages;
		boolean hasOneDayStandings = hasResults && oneDayRace;
		boolean hasResultsOnly = hasResults && !hasStages && !oneDayRace;
		boolean hasRiders = !(tour != null && !(tour.getPropertyBoolean("hasRiders")));
		boolean hasFantasy = Tracker.getInstance().getIncludeFantasyTab()
				&& Tracker.getInstance().getParamBooleanForKey("fantasy_enabled", Tracker.getInstance().fantasyCyclingEnabled);
		boolean hasAtomNews = Tracker.getInstance().getIncludeNewsTab() && NewsAtomActivity.hasURL();
		// HTML news is built only when Atom news is absent, so at most one news tab exists.
		boolean hasHtmlNews = !hasAtomNews && Tracker.getInstance().getIncludeNewsTab() && NewsActivity.hasURL();
		boolean hasVideos = getTracker().getParamBooleanForKey("show_videos_tab", false)
				|| StyleManager.instance.booleanForKeyWithDefault("show_videos_tab", false);
		boolean hasUci = getTracker().getIncludeUciTab() && getTracker().supportsUciTeams();
		boolean hasSocial = getTracker().getIncludeSocialTab()
				&& SocialMediaFragment.hasURL();
		boolean hasTourMap = getTracker().getIncludeTourMapTab();

		long tour_id = getTour() != null ? getTour().tour_id : 0;
		String userSelectedLanguage = Tracker.getInstance().getUserSelectedLanguage() != null
				? Tracker.getInstance().getUserSelectedLanguage()
				: "";
		
		// Return if nothing has changed
		if (tour_id == lastTourID
			&& userSelectedLanguage.equals(lastUserSelectedLanguage)
			&& hasStages == this.hasStages
			&& hasResultsOnly == this.hasResults
			&& hasStandings == this.hasStandings
			&& hasOneDayStandings == this.hasOneDayStandings
			&& hasRiders == this.hasRiders
			&& hasFantasy == this.hasFantasy
			&& hasAtomNews == this.hasAtomNews
			&& hasHtmlNews == this.hasHtmlNews
			&& hasVideos == this.hasVideos
			&& hasUci == this.hasUci
			&& hasSocial == this.hasSocial
			&& hasTourMap == this.hasTourMap)
			return;
		
		// Set before the first tab host change and cleared only at the end of the rebuild.
		rebuildingTabs = true;
		
		lastTourID = tour_id;
		lastUserSelectedLanguage = userSelectedLanguage;

		this.hasStages = hasStages;
		this.hasResults = hasResultsOnly;
		this.hasStandings = hasStandings;
		this.hasOneDayStandings = hasOneDayStandings;
		this.hasRiders = hasRiders;
		this.hasFantasy = hasFantasy;
		this.hasAtomNews = hasAtomNews;
		this.hasHtmlNews = hasHtmlNews;
		this.hasVideos = hasVideos;
		this.hasUci = hasUci;
		this.hasTourMap = hasTourMap;
		this.hasSocial = hasSocial;

		// Counts Live and More plus each optional tab; e.g. stages, standings and riders give 5.
		// The Subscriptions tab is not counted. createTabView uses the count to pick its layout.
		int tabCount = 1
			+ (this.hasStages ? 1 : 0)
			+ (this.hasResults ? 1 : 0)
			+ (this.hasStandings ? 1 : 0)
			+ (this.hasOneDayStandings ? 1 : 0)
			+ (this.hasRiders ? 1 : 0)
			+ (this.hasFantasy ? 1 : 0)
			+ (this.hasAtomNews ? 1 : 0)
			+ (this.hasHtmlNews ? 1 : 0)
			+ (this.hasVideos ? 1 : 0)
			+ (this.hasUci ? 1 : 0)
			+ (this.hasTourMap ? 1 : 0)
			+ (this.hasSocial ? 1 : 0)
			+ 1;

		MyTabHost tabHost = getTabHost();
		// Listeners are set again on each rebuild, before the tab changes below.
		tabHost.setOnCurrentTabTappedListener(currentListener);
		tabHost.setOnTabChangedListener(listener);

		// The first tab is selected before clearing, and tabs are then rebuilt from scratch.
		tabHost.setCurrentTab(0);
		
		tabHost.clearAllTabs();
		
		// A reload pops every known activity's fragment stack; with the flag set, MoreActivity
		// keeps its stack so the user stays where they were.
		if (reloadTabs) {
			for (Activity activity : BaseApplication.getInstance().getKnownActivities())
				if (!returnToMoreTabIfFromLaunch || !(activity instanceof MoreActivity))
					popAll(activity);
		}
		
		boolean showTourVideosInVideosTab = getTracker().getParamBooleanForKey("show_tour_videos_in_videos_tab", false);
	
		
		// Drawer rows for tabs are collected alongside the tabs; rebuildDrawer copies them into
		// the drawer.
		tabItems = new ArrayList<NavDrawerItem>();

		// Live is always added first; onBackPressed, tourLoaded and the replay listener rely on it
		// being index 0.
		addTab(tabHost, Tag_Live, R.string.main_tab_title_live, R.string.main_page_title_live, R.drawable.drawer_live, LiveTabActivity.class, tabCount);
		// With putVideosAtTop the Videos tab goes right after Live; the check further down adds it
		// lower otherwise, so it appears once.
		if (hasVideos && StyleManager.instance.booleanForKeyWithDefault("putVideosAtTop", false)) {
			addTab(
					tabHost,
					showTourVideosInVideosTab ? Tag_TourVideos : Tag_Videos,
					R.string.main_tab_title_videos,
					R.string.main_page_title_videos,
					R.drawable.drawer_videos,
					showTourVideosInVideosTab ? TourVideosActivity.class : VideosActivity.class,
					tabCount);
		}
			
		// At most one of the three standings tabs is added, in the same priority pathHeadToTabName
		// uses.
		if (this.hasStandings)
			addTab(tabHost, Tag_Standings, R.string.main_tab_title_standings, R.string.main_page_title_standings, R.drawable.drawer_standings, StandingsActivity.class, tabCount);
		else if (this.hasOneDayStandings)
			addTab(tabHost, Tag_OneDayStandings, R.string.main_tab_title_results, R.string.main_page_title_results, R.drawable.drawer_standings, OneDayStandingsActivity.class, tabCount);
		else if (this.hasResults)
			addTab(tabHost, Tag_Results, R.string.main_tab_title_results, R.string.main_page_title_results, R.drawable.drawer_standings, SimpleStandingsActivity.class, tabCount);
			
		// Exactly one of Stages or Details is always added.
		if (this.hasStages)
			addTab(tabHost, Tag_Stages, R.string.main_tab_title_stages, R.string.main_page_title_stages, R.drawable.drawer_stages, StagesActivity.class, tabCount);
		else
			addTab(tabHost, Tag_Details, R.string.main_tab_title_details, R.string.main_page_title_details, R.drawable.drawer_stages, RaceDetailsActivity.class, tabCount);
				
		if (this.hasRiders)
			addTab(tabHost, Tag_Riders, R.string.main_tab_title_riders, R.string.main_page_title_riders, R.drawable.drawer_riders, RidersActivity.class, tabCount);
			
		if (this.hasVideos && !StyleManager.instance.booleanForKeyWithDefault("putVideosAtTop", false)) {
			addTab(tabHost,
					showTourVideosInVideosTab ? Tag_TourVideos : Tag_Videos,
					R.string.main_tab_title_videos,
					R.string.main_page_title_videos,
					R.drawable.drawer_videos,
					showTourVideosInVideosTab ? TourVideosActivity.class : VideosActivity.class,
					tabCount);
		}
		
		if (this.hasFantasy)
			addTab(tabHost, Tag_Fantasy, R.string.main_tab_title_fantasy, R.string.main_page_title_fantasy, R.drawable.drawer_fantasy, FantasyActivity.class, tabCount);
		if (this.hasAtomNews) {
			// News titles can be overridden from params; an empty param falls back to the resource
			// strings.
			addTabEx(
					tabHost,
					Tag_AtomNews,
					R.string.main_tab_title_news,
					R.string.main_page_title_news,
					R.drawable.drawer_news,
					NewsAtomActivity.class,
					Tracker.getInstance().getParamStringForKey("main_tab_news_tab_title", ""),
					Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", ""),
					tabCount);
		}
		if (this.hasHtmlNews) {
			addTabEx(
					tabHost,
					Tag_HtmlNews,
					R.string.main_tab_title_news,
					R.string.main_page_title_news,
					R.drawable.drawer_news,
					NewsActivity.class,
					Tracker.getInstance().getParamStringForKey("main_tab_news_tab_title", ""),
					Tracker.getInstance().getParamStringForKey("main_tab_news_page_title", ""),
					tabCount);
		}
		if (this.hasSocial) {
			// The social tab uses one string for both tab and page title.
			int socialTitle = R.string.live_tab_title_social;
			addTab(tabHost, Tag_Social, socialTitle, socialTitle, R.drawable.drawer_social, SocialMediaActivity.class, tabCount);
		}
		if (this.hasUci) {
			addTab(tabHost, Tag_Uci, R.string.main_tab_title_uci, R.string.more_page_uci_teams_and_riders, R.drawable.drawer_riders, UciTeamsActivity.class, tabCount);
		}
		if (this.hasTourMap) {
			int tabTitleID = R.string.main_tab_title_tour_map;

			addTab(tabHost, Tag_TourMap, tabTitleID, tabTitleID, R.drawable.drawer_map, TourMapActivity.class, tabCount);
		}
		
		if (showSubscriptionsInDrawer && hasDrawer)
			addTab(tabHost, Tag_Subscriptions, R.string.main_tab_title_upgrade, R.string.title_upgrade, R.drawable.drawer_live, UpgradesActivity.class, tabCount);
		
		// More is always added last.
		addTab(tabHost, Tag_More, R.string.main_tab_title_more, R.string.main_page_title_more, R.drawable.drawer_more, MoreActivity.class, tabCount);
		
		rebuildingTabs = false;
	}
	
	private void addTab(TabHost tabHost, String tag, int tabTitleID, int activityTitleID, int iconResourceID, Class<?> cls, int tabCount) {
		// Plain tabs take both titles from resources.
		addTabEx(tabHost, tag, tabTitleID, activityTitleID, iconResourceID, cls, null, null, tabCount);
	}

	private void addTabEx(TabHost tabHost, String tag, int tabTitleID, int activityTitleID, int iconResourceID, Class<?> cls, String titleOverride, String activityTitleOverride, int tabCount) {
		// A non-empty override replaces the resource title; null or empty uses the resource.
		String tabTitle = titleOverride != null && titleOverride.length() > 0 ? titleOverride : getResourceString(tabTitleID);

		// Each tab's content is an activity started from this intent.
		Intent tabIntent = new Intent().setClass(this, cls);
		TabHost.TabSpec tabSpec = tabHost
				.newTabSpec(tag)
				.setIndicator(createTabView(tabHost.getContext(), tabTitle, iconResourceID, tabCount))
				.setContent(tabIntent);
		tabHost.addTab(tabSpec);

		// Refitting after every added tab keeps the widget width in step as tabs appear.
		forceTabWidgetUpdate();

		String activityTitle = activityTitleOverride != null && activityTitleOverride.length() > 0 ? activityTitleOverride : getResourceString(activityTitleID);
		
		// The drawer row carries the tab tag and no task, so selecting it switches to this tab.
		tabItems.add(
				new NavDrawerItem(
						activityTitle,
						iconResourceID,
						null,
						tag,
						null));
	}

	private View createTabView(final Context context, final String title, final int resID, final int tabCount) {
		// The long-text layout is used only with more than 6 tabs and a title over 10 characters;
		// e.g. 7 tabs and a 15-character title use it, 6 tabs never do.
		int layoutID = tabCount > 6
				&& title.length() > 10
			?	R.layout.main_tabs_tab_layout_long_text
			:	R.layout.main_tabs_tab_layout;
		
		View view = LayoutInflater.from(context).inflate(layoutID, null);

		TextView textView = (TextView) view.findViewById(R.id.tabsText);
		if (textView != null && title != null)
			textView.setText(title);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.tabsIcon);
		// A resource id of 0 leaves the tab without an icon.
		if (imageView != null && resID != 0)
			imageView.setImageResource(resID);

		return view;
	}		
	
	/**
	 * Pops until the handler says it cannot go back, leaving its root fragment.
	 */
	private void popAll(Activity activity) {
		if (activity != null && IStackHandler.class.isInstance(activity)) {
			IStackHandler stackHandler = (IStackHandler) activity;
			while (stackHandler.canGoBack())
				stackHandler.popFragment();
		}
	}
	
	private void forceTabWidgetUpdate() {
		if (getTabWidget() != null) {
			// The widget's minimum width is set to the host's width so the tabs fill it; the
			// surrounding scroll view is then relaid out.
			getTabWidget().setMinimumWidth(getTabHost().getWidth());
			getTabWidget().requestLayout();
		}
		
		if (getTabWidgetScrollView() != null) {
			getTabWidgetScrollView().requestLayout();
		}
	}
	
    public HorizontalScrollView getTabWidgetScrollView() {
    	return (HorizontalScrollView) findViewById(R.id.tabwidgetscrollview);
    }
    
    private View.OnClickListener coverListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {}
	};
	
	protected Tracker getTracker() {
		return Tracker.getInstance();
	}
	
	/**
	 * Both lookups go through the tracker singleton, so every method sees the same shared tour.
	 */
	protected Tour getTour() { return getTracker().tour; }
	
	// Cast support
	
    private CastContext mCastContext;
    
    public class MyCastStateListener implements CastStateListener {
        @Override
        public void onCastStateChanged(int newState) {
        	// Cast state changes refresh the button through the hook, which does nothing here.
        	updateMediaRouteButton();
        }
    }
    
    private final MyCastStateListener mCastStateListener = new MyCastStateListener();
    private CastSession mCastSession;
    
	/**
	 * Hook for subclasses; empty here.
	 */
	public void updateMediaRouteButton() {}
    
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
        	// Only the session being tracked is cleared; an unrelated session ending leaves it in
        	// place.
        	if (session == mCastSession)
                mCastSession = null;

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // Started and resumed sessions become the tracked session, and the options menu is
            // rebuilt.
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }
    }
    
    private final MySessionManagerListener mSessionManagerListener = new MySessionManagerListener();
	private IEventListener paramsChangedListener = new IEventListener() {
		public void handleEvent(final Event event) {
			// Every params change runs paramsChanged.
			paramsChanged();
		}
	};
	
	private IEventListener regionReadyListener = new IEventListener() {
	    @Override
	    public void handleEvent(final Event event) {
			if (sDebugLoad)
				LogUtils.log("MainTabsActivity.regionReady: " + (getTracker().getRegion() != null ? getTracker().getRegion() : ""));
	    	
	    	// A known region means the splash should wait for its sponsor image, so the loaded
	    	// flag drops until refreshSponsorImages finds an image; without a region the splash
	    	// proceeds as it is.
	    	regionLoaded = true;

	    	if (getTracker().getRegion() != null) {
				splashImageLoaded = false;
				refreshSponsorImages();
	    	}
		}
	};
	
	//
	// Advanced navigation drawer
	// 	
	
	// slide menu items
	private ListView drawerList;
	/**
	 * Drawer views; both are null unless connectToDrawer found them, so drawer code checks
	 * hasDrawer first.
	 */
	private DrawerLayout drawerLayout;
	protected boolean hasDrawer;
	/**
	 * Static, so it survives activity recreation within the process.
	 */
	private static boolean hasShownDrawerAtLaunch = false;
	/**
	 * drawerItems is the full list the drawer shows, positions matching the adapter; tabItems
	 * holds only the tab rows from the last updateTabs.
	 */
	private ArrayList<NavDrawerItem> drawerItems = new ArrayList<NavDrawerItem>();
	private ArrayList<NavDrawerItem> tabItems = new ArrayList<NavDrawerItem>();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the drawer and is consumed even when there is no drawer.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showDrawer(!drawerIsOpen());
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	private boolean drawerIsOpen() {
		return hasDrawer && drawerLayout.isDrawerOpen(drawerList);
	}

	/**
	 * The drawer is rebuilt before opening so it shows the current tabs.
	 */
	private void showDrawer(boolean show) {
		if (!hasDrawer)
			return;

		if (show) {
			rebuildDrawer();
			drawerLayout.openDrawer(drawerList);
		}
		else
			drawerLayout.closeDrawer(drawerList);
	}
	
	private void connectToDrawer() {
		if (!useDrawer())
			return;
		else {
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerList = (ListView) findViewById(R.id.list_slidermenu);
			
			// A drawer exists only when the layout supplied both the drawer layout and its list.
			hasDrawer = (drawerLayout != null) && (drawerList != null);
			
			if (hasDrawer) {
				drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
					@Override
					public void onDrawerStateChanged(int state) {
						// Rebuilt when the user starts dragging it open, since a swipe bypasses
						// showDrawer.
						if (state == DrawerLayout.STATE_DRAGGING)
							rebuildDrawer();
					}
					
					@Override
					public void onDrawerOpened(View drawerView) {
						drawerView.requestFocus();
					}
					
					@Override
					public void onDrawerClosed(View drawerView) {
					}
					
					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {
					}
				});
		
				drawerList.setOnItemClickListener(new SlideMenuClickListener());				
			}
		}
	}
	
	private void rebuildDrawer() {
		if (!hasDrawer)
			return;
		
		try {
			// Built as: top items, a separator if there were any, tab rows, the races row if the
			// application has a tours URL, then bottom items.
			drawerItems = new ArrayList<NavDrawerItem>();

			addDrawerItemsAtTop(drawerItems);

			if (drawerItems.size() > 0)
				drawerItems.add(new NavDrawerItem(null, 0, null, null, null)); // Add separator

			drawerItems.addAll(tabItems);
			
			// Remembers where the tab rows end, so a separator goes there only if anything follows
			// them.
			int separatorIndex = drawerItems.size();

			if (application.hasToursURL())
				drawerItems.add(new NavDrawerItem(getRacesButtonTitle(), 0, null, null, selectEventTask));
			
			addDrawerItemsAtBottom(drawerItems);
			
			// E.g. no top items, 5 tabs, a tours URL and one bottom item give 5 tab rows, a
			// separator, the races row and the bottom item, 8 rows in all.
			if (drawerItems.size() > separatorIndex)
				drawerItems.add(separatorIndex, new NavDrawerItem(null, 0, null, null, null)); // Add separator
			
			// The adapter gets its own copy of the list, so later rebuilds do not change rows
			// already on screen; positions match drawerItems at the time of the click.
			drawerList.setAdapter(new NavDrawerListAdapter(getApplicationContext(), (ArrayList<NavDrawerItem>) drawerItems.clone()));
			
			updateCheckedItem();
		}
		catch (Exception e) {}
	}
	
	protected String getRacesButtonTitle() {
		return getResourceString(R.string.title_select_event);
	}
	
	private TaskUtils.ITask selectEventTask = new TaskUtils.ITask() {
		@Override
		public void run() {
			application.selectEvent();
		}
	};
	
	/**
	 * A row with a null title is a separator; a tab name switches tabs and a task is run when
	 * selected.
	 */
	public class NavDrawerItem {
		public String title;
		public int	  icon;
		public Class<?> fragmentClass;
		public String tabName;
		public Fragment fragment;
		public TaskUtils.ITask task;
	
		public NavDrawerItem(String title, int icon, Class<?> fragmentClass, String tabName, TaskUtils.ITask task) {
	    	this.title = title; 
	    	this.icon = icon;
	    	this.fragmentClass = fragmentClass;
	    	this.tabName = tabName;
	    	this.task = task;
		}
	};
	
	class NavDrawerListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<NavDrawerItem> navDrawerItems;

		public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
			this.context = context;
			this.navDrawerItems = navDrawerItems;
		}

		@Override
		public int getCount() {
			return navDrawerItems.size();
		}

		@Override
		public Object getItem(int position) {
			return navDrawerItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			if (navDrawerItems.get(position).title == null) {
				View view = new View(MainTabsActivity.this);
				int height = (int)(1.5 * ResourceUtils.getDensity());
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
				view.setBackgroundColor(ResourceUtils.getColor(R.color.list_divider));

				return view;
			}
			else {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View view = mInflater.inflate(R.layout.drawer_list_item, null);
				TextView textView = (TextView) view.findViewById(R.id.title);
				if (textView != null)
					textView.setText(navDrawerItems.get(position).title);

				return view;
			}
		}
	};
	
	/**
	 * Runs the application's share flow with this activity.
	 */
	private TaskUtils.ITask shareAppTask = new TaskUtils.ITask() {
		@Override
		public void run() {
			application.shareTheApp(MainTabsActivity.this);
		}
	};
	
	private class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			drawerItemSelected(position);
		}
	}
	
	private void drawerItemSelected(int position) {
		// The position indexes drawerItems, which matches the adapter's copy from the last
		// rebuild; a separator row has neither tab nor task and only closes the drawer.
		NavDrawerItem item = drawerItems.get(position);
		if (item.tabName != null)
			getTabHost().setCurrentTabByTag(item.tabName);
		else if (item.task != null)
			item.task.run();
		
		updateCheckedItem();

		drawerLayout.closeDrawer(drawerList);
	}
	
	private void setCurrentTab(String tagName) {
		if (getTabHost() == null)
			return;
		else if (getTabHost().getCurrentTabTag().equals(tagName))
			return;
		
		getTabHost().setCurrentTabByTag(tagName);
		
		updateCheckedItem();
	}
	
	private void updateCheckedItem() {
		if (!hasDrawer)
			return;
		
		String currentTabTag = getTabHost().getCurrentTabTag();

		for (int i = 0; i < drawerItems.size(); i++) {
			NavDrawerItem item = drawerItems.get(i);
			// Checks the row whose tab tag matches the current tab and unchecks all others,
			// separators and task rows included.
			drawerList.setItemChecked(i, item.tabName != null && item.tabName.equals(currentTabTag));
		}
	}
	
	private void updateSplashForSponsor() {
		ImageView splashSponsorView = (ImageView)findViewById(R.id.main_tabs_layout_splash_sponsor);
		// Sponsor images matter only while the splash is visible; the delegate receives images or
		// failures that arrive later.
		if (splashSponsorView != null && !splashDismissed) {
			int orientation = getResources().getConfiguration().orientation;
			SplashDelegate sponsorDelegate = new SplashDelegate();
			Drawable image = SponsorHelper.imageForSplash(
					(orientation == Configuration.ORIENTATION_UNDEFINED),
					sponsorDelegate);

			// An image already available is shown at once and counts as loaded; otherwise the
			// splash waits for the delegate.
			if (image != null) {
				splashSponsorView.setImageDrawable(image);
				splashImageLoaded = true;
			}
		}
	}
	
	/**
	 * Periodic task that warns once per loss of connectivity.
	 */
	class ConnectionDetector implements TaskUtils.ITask {
		
		private Context context;
		private boolean showedInternetToast = false;
		
		ConnectionDetector(Context context){
			this.context = context;
		}
		
		@Override
		public void run() {
			// When the updates-stopped alert param is on, this check does nothing.
			if (Tracker.getInstance().getParamBooleanForKey("show_updates_stopped_alert", false))
				return;
			
			// Reconnecting resets the flag, so the next outage shows the toast again; while
			// offline it is shown only once.
			if (connectedToInternet()) {
				showedInternetToast = false;
			}
			else if (!showedInternetToast) {
		        Toast.makeText(context, R.string.no_internet_alert_message, Toast.LENGTH_LONG).show();
		        showedInternetToast = true;
			}
		}
		
		private boolean connectedToInternet() {
			ConnectivityManager connectivity = (ConnectivityManager) 
		                                      context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
			      // Connected as soon as any network reports CONNECTED; no networks or no service
			      // means not connected.
			      NetworkInfo[] info = connectivity.getAllNetworkInfo();
			      if (info != null)
			          for (int i = 0; i < info.length; i++)
			              if (info[i].getState() == NetworkInfo.State.CONNECTED)
			                  return true;
			}
			
			return false;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The tracker gets the first chance at every result; only results it does not handle reach
	    // the base class.
	    if (!Tracker.getInstance().handleActivityResult(requestCode, resultCode, data))
	        super.onActivityResult(requestCode, resultCode, data);
	}
}
