/*
 * Drives a single ImageView in the advertisement container from two sources, the sponsor banner
 * and the image advert, each with its own Timer and flags. The host calls setUpAdvertisements,
 * activated, deactivated, paramsChanged and setDisabled. These calls, the timer tasks and the
 * click handlers change the flags and then mostly call updateViews, which works out from the flags
 * alone what is visible. Downloads go through TaskUtils.runTaskInBackground with a second task
 * that applies the result. Timers come from runLater.
 */
package com.welnetra.mobile.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.FileUtils;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

import java.util.Timer;

/**
 * Shows the sponsor banner and the image advert in the advertisement container.
 *
 * Branding: when the sponsor of the user's region has "banner|true" in its sponsor info, its
 * banner "sponsor_<phone|tablet>_<region>@2x.png" is fetched from sponsorImagesURL (and kept
 * under documents/images/ for when the server cannot be reached). BrandingLoaded is sent once,
 * on the main thread, when that is done, and also when there is no banner at all.
 * The banner is shown for sponsor_image_show_time_seconds (0: always) and then hidden for
 * sponsor_image_hide_on_timer_time_seconds (0: for good); with sponsor_image_hide_on_click a tap
 * hides it for sponsor_image_hide_on_click_time_seconds (0: until the app is next activated).
 *
 * Image advert: param mobile_image_advert_info ("image|<image URL>||url|<link>") gives an advert
 * that is shown in place of the banner mobile_image_advert_wait_after_launch seconds after it
 * loads, stays mobile_image_advert_wait_to_hide seconds (0: until closed) and comes back after
 * mobile_image_advert_wait_for_repeat seconds (0: not again). A tap opens the link; with
 * mobile_image_advert_hide_on_click it also hides the advert, which comes back after
 * mobile_image_advert_wait_to_show_after_click seconds (0: not again). With
 * mobile_image_advert_show_on_activate it is shown again mobile_image_advert_wait_to_show seconds
 * after each activation. Each showing calls mobile_image_advert_doubleclick_url, if given.
 *
 * The close button hides whatever is shown until the next activation. setDisabled(true) hides the
 * container. The dfp* params belong to an ad network that this app does not include; they are not
 * read.
 */
public class AdvertisementManager extends EventDispatcher {
	/**
	 * Event name dispatched by brandingDone once the banner attempt is over, whether or not an
	 * image was found.
	 */
	public static String BrandingLoaded = "AdvertisementManager_BrandingLoaded";

	public IActivityProvider activityProvider;
	public boolean showCloseButtonOnAdverts = true;
	public String sponsorImagesURL;
	public ViewGroup advertisementContainerView;
	public View advertisementSeparator;
	public ImageButton advertisementCloseButton;

	private static final String SPONSOR_IMAGE_TEMPLATE = "sponsor_$SIZE$_$REGION$@2x.png";
	private static final String IMAGES_FOLDER = "images/";

	private boolean disabled;
	/**
	 * Starts true, so timers can run before the first activated call. deactivated clears it, and
	 * while it is false neither timer can be started.
	 */
	private boolean active = true;

	/**
	 * Makes the banner fetch happen only on the first setUpAdvertisements call.
	 */
	private boolean brandingRequested;
	private Drawable sponsorImage;
	/**
	 * True while the banner is off because of its timer, a tap or the close button. activated
	 * resets it.
	 */
	private boolean sponsorHidden;
	private Timer sponsorTimer;

	/**
	 * Compared with the param on every call, so the advert is reloaded only when the info string
	 * changes.
	 */
	private String advertInfo = "";
	private Drawable advertImage;
	private String advertLink;
	private boolean advertShowing;
	/**
	 * Set by the close button. It blocks the advert even while advertShowing stays true, until the
	 * next showing or activation clears it.
	 */
	private boolean advertClosed;
	private Timer advertTimer;

	private ImageView imageView;
	/**
	 * The container imageView was added to. When the host swaps advertisementContainerView,
	 * updateViews builds a new ImageView for the new container.
	 */
	private ViewGroup imageViewParent;

	public AdvertisementManager(IActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}

	// -----------------------------------------------------
	// called by the application
	// -----------------------------------------------------

	public void setUpAdvertisements() {
		if (!brandingRequested) {
			brandingRequested = true;
			loadBranding();
		}
		// Called every time, but it returns early while the info string is unchanged.
		loadAdvertIfChanged();
		updateViews();
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		updateViews();
	}

	public void activated() {
		active = true;
		// An activation starts a fresh cycle: the banner and a closed advert come back, and the
		// banner's show timer restarts.
		sponsorHidden = false;
		advertClosed = false;
		startSponsorTimer();
		// Only an advert already loaded is rescheduled here. One still loading is scheduled by its
		// own completion task.
		if (advertImage != null && getBoolean("mobile_image_advert_show_on_activate")) {
			scheduleAdvert(true, getSeconds("mobile_image_advert_wait_to_show"));
		}
		updateViews();
	}

	public void deactivated() {
		active = false;
		// No updateViews here, so whatever is on screen stays as it is until the next activation.
		cancelSponsorTimer();
		cancelAdvertTimer();
	}

	public void paramsChanged() {
		// Restarts the show timer so a changed sponsor_image_show_time_seconds takes effect. A
		// hidden banner keeps its current hide timer.
		if (sponsorImage != null && !sponsorHidden) startSponsorTimer();
		loadAdvertIfChanged();
		updateViews();
	}

	public void updateAdvertisingAfterRotation() {
		updateViews();
	}

	// -----------------------------------------------------
	// branding
	// -----------------------------------------------------

	private void loadBranding() {
		Tracker tracker = Tracker.getInstance();
		String region = tracker.getRegion();
		boolean hasBanner = "true".equalsIgnoreCase(tracker.getSponsorInfoValueForKey("banner"));
		// Without a region, the banner flag or a base URL nothing is fetched, but brandingDone
		// still runs, so BrandingLoaded is still sent.
		if (region == null || !hasBanner || sponsorImagesURL == null) {
			brandingDone(null);
			return;
		}

		String name = SPONSOR_IMAGE_TEMPLATE.replace("$SIZE$", isTablet() ? "tablet" : "phone").replace("$REGION$", region);
		final String url = sponsorImagesURL + "/" + name;
		final String path = NetUtils.PLATFORM_DOCUMENTS + IMAGES_FOLDER + name;
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				// Downloads to a timestamped temp file and replaces the cached banner only once
				// the file decodes as a Drawable. A failed or corrupt download therefore leaves
				// the earlier copy in place.
				String tempPath = path + "." + System.currentTimeMillis();
				if (FileUtils.copyFileFromURL(url, tempPath) && Drawable.createFromPath(tempPath) != null) {
					FileUtils.moveFile(tempPath, path);
				} else {
					FileUtils.deleteFileAtPath(tempPath);
					LogUtils.log("AdvertisementManager could not load " + url);
				}
			}
		}, new TaskUtils.ITask() {
			public void run() {
				// Uses whatever file is at path, either the fresh download or an earlier cached
				// copy. The result is null when no file exists there.
				brandingDone(FileUtils.fileExistsAtPath(path) ? Drawable.createFromPath(path) : null);
			}
		});
	}

	private void brandingDone(Drawable image) {
		sponsorImage = image;
		// Must come after sponsorImage is set, because startSponsorTimer returns at once while it
		// is null.
		startSponsorTimer();
		updateViews();
		dispatchEventOnMainThread(BrandingLoaded);
	}

	private void startSponsorTimer() {
		cancelSponsorTimer();
		if (sponsorImage == null || !active) return;
		long showSeconds = getSeconds("sponsor_image_show_time_seconds");
		// With a show time of 0 no timer is set, and the banner stays until a tap or the close
		// button hides it.
		if (showSeconds > 0 && !sponsorHidden) sponsorTimer = runLater(new SponsorTimerTask(), showSeconds);
	}

	private class SponsorTimerTask implements TaskUtils.ITask {
		public void run() {
			sponsorTimer = null;
			// The task alternates and re-arms itself. After a showing it hides the banner for the
			// hide time; after a hiding it shows it for the show time. For example, show 30 and
			// hide 60 gives 30 s on and 60 s off, repeated. A hide time of 0 keeps the banner off
			// until the next activation.
			if (!sponsorHidden) {
				sponsorHidden = true;
				long hideSeconds = getSeconds("sponsor_image_hide_on_timer_time_seconds");
				if (hideSeconds > 0) sponsorTimer = runLater(this, hideSeconds);
			} else {
				sponsorHidden = false;
				long showSeconds = getSeconds("sponsor_image_show_time_seconds");
				if (showSeconds > 0) sponsorTimer = runLater(this, showSeconds);
			}
			updateViews();
		}
	}

	private void cancelSponsorTimer() {
		if (sponsorTimer != null) sponsorTimer.cancel();
		sponsorTimer = null;
	}

	private void sponsorClicked() {
		// Without sponsor_image_hide_on_click, a tap on the banner does nothing.
		if (!getBoolean("sponsor_image_hide_on_click")) return;
		cancelSponsorTimer();
		sponsorHidden = true;
		long hideSeconds = getSeconds("sponsor_image_hide_on_click_time_seconds");
		// With 0 no timer is set, so the banner stays hidden until activated resets sponsorHidden.
		if (hideSeconds > 0) {
			sponsorTimer = runLater(new TaskUtils.ITask() {
				public void run() {
					sponsorTimer = null;
					sponsorHidden = false;
					// After the click pause the normal show/hide cycle starts again from a
					// showing.
					startSponsorTimer();
					updateViews();
				}
			}, hideSeconds);
		}
		updateViews();
	}

	// -----------------------------------------------------
	// image advert
	// -----------------------------------------------------

	private void loadAdvertIfChanged() {
		final String info = Tracker.getInstance().getParamStringForKey("mobile_image_advert_info", "");
		if (info.equals(advertInfo)) return;
		advertInfo = info;
		cancelAdvertTimer();
		// The old advert is dropped at once, so it is not shown while the new image loads or if
		// the new info has no image.
		advertImage = null;
		advertLink = null;
		advertShowing = false;

		KeyValueDictionary dictionary = StringUtils.dictionaryFromInfoString(info);
		final String imageURL = dictionary.valueForKey("image");
		final String link = dictionary.valueForKey("url");
		if (imageURL == null || imageURL.length() == 0) return;

		// A one-element array lets the background task hand the Drawable to the completion task,
		// because anonymous classes can capture only final locals.
		final Drawable[] loaded = new Drawable[1];
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				String path = NetUtils.PLATFORM_DOCUMENTS + IMAGES_FOLDER + "advert." + System.currentTimeMillis();
				if (FileUtils.copyFileFromURL(imageURL, path)) loaded[0] = Drawable.createFromPath(path);
				// The temp file is deleted straight after decoding, so no advert file is kept on
				// disk.
				FileUtils.deleteFileAtPath(path);
			}
		}, new TaskUtils.ITask() {
			public void run() {
				// a newer advert may have replaced this one meanwhile
				if (!info.equals(advertInfo) || loaded[0] == null) return;
				advertImage = loaded[0];
				advertLink = link;
				// With a wait of 0, scheduleAdvert shows the advert at once.
				scheduleAdvert(true, getSeconds("mobile_image_advert_wait_after_launch"));
			}
		});
	}

	private void scheduleAdvert(final boolean show, long delaySeconds) {
		cancelAdvertTimer();
		// Nothing is scheduled while inactive or without an image. Any older advert timer has been
		// cancelled either way.
		if (!active || advertImage == null) return;
		// A zero or negative delay applies the change now instead of through a timer.
		if (delaySeconds <= 0) {
			setAdvertShowing(show);
			return;
		}
		advertTimer = runLater(new TaskUtils.ITask() {
			public void run() {
				advertTimer = null;
				setAdvertShowing(show);
			}
		}, delaySeconds);
	}

	private void setAdvertShowing(boolean show) {
		advertShowing = show;
		// Showing and hiding chain through scheduleAdvert. For example, wait_to_hide 20 and
		// wait_for_repeat 300 show the advert for 20 s, hide it for 300 s, and repeat. Setting
		// either one to 0 ends the chain in that state.
		if (show) {
			advertClosed = false;
			String impressionURL = Tracker.getInstance().getParamStringForKey("mobile_image_advert_doubleclick_url", "");
			// Each showing requests the impression URL in the background, and nothing here waits
			// for the request.
			if (impressionURL.length() > 0) NetUtils.slurpURLInBackground(impressionURL, 10, null);
			long hideSeconds = getSeconds("mobile_image_advert_wait_to_hide");
			if (hideSeconds > 0) scheduleAdvert(false, hideSeconds);
		} else {
			long repeatSeconds = getSeconds("mobile_image_advert_wait_for_repeat");
			if (repeatSeconds > 0) scheduleAdvert(true, repeatSeconds);
		}
		updateViews();
	}

	private void cancelAdvertTimer() {
		if (advertTimer != null) advertTimer.cancel();
		advertTimer = null;
	}

	private void advertClicked() {
		// Opening the link needs an activity and a non-empty link. Without them the tap only
		// applies the hide rule below.
		Activity activity = activityProvider != null ? activityProvider.getActivity() : null;
		if (activity != null && advertLink != null && advertLink.length() > 0) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(advertLink)));
			} catch (Exception e) {
				LogUtils.log("AdvertisementManager could not open " + advertLink);
			}
		}
		if (getBoolean("mobile_image_advert_hide_on_click")) {
			cancelAdvertTimer();
			advertShowing = false;
			long showSeconds = getSeconds("mobile_image_advert_wait_to_show_after_click");
			if (showSeconds > 0) scheduleAdvert(true, showSeconds);
			updateViews();
		}
	}

	// -----------------------------------------------------
	// views
	// -----------------------------------------------------

	private void updateViews() {
		ViewGroup container = advertisementContainerView;
		if (container == null) return;

		// The advert takes precedence over the banner. A closed advert makes showAdvert false, so
		// the banner can show again unless it is hidden itself.
		boolean showAdvert = advertShowing && advertImage != null && !advertClosed;
		boolean showSponsor = !showAdvert && sponsorImage != null && !sponsorHidden;
		boolean visible = !disabled && (showAdvert || showSponsor);

		// A new ImageView is made the first time and whenever the container changes, and the old
		// one is removed from its former parent.
		if (imageViewParent != container) {
			if (imageView != null && imageViewParent != null) imageViewParent.removeView(imageView);
			imageView = new ImageView(container.getContext());
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A tap while the advert is shown opens its link; any other tap counts as a
					// banner tap.
					if (advertShowing && !advertClosed) advertClicked();
					else sponsorClicked();
				}
			});
			// Index 0 puts the image first among the container's children.
			container.addView(imageView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageViewParent = container;
		}
		// When nothing is visible the view's drawable is cleared, so it holds no image.
		imageView.setImageDrawable(visible ? (showAdvert ? advertImage : sponsorImage) : null);

		container.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (advertisementSeparator != null) advertisementSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (advertisementCloseButton != null) {
			advertisementCloseButton.setVisibility(visible && showCloseButtonOnAdverts ? View.VISIBLE : View.GONE);
			advertisementCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeClicked();
				}
			});
		}
	}

	private void closeClicked() {
		// Close acts on the advert when one is shown, otherwise on the banner. A closed advert
		// returns after wait_for_repeat, while a closed banner stays hidden until activation.
		if (advertShowing && !advertClosed) {
			advertClosed = true;
			cancelAdvertTimer();
			long repeatSeconds = getSeconds("mobile_image_advert_wait_for_repeat");
			if (repeatSeconds > 0) scheduleAdvert(true, repeatSeconds);
		} else {
			sponsorHidden = true;
			cancelSponsorTimer();
		}
		updateViews();
	}

	// -----------------------------------------------------
	// helpers
	// -----------------------------------------------------

	private boolean isTablet() {
		Activity activity = activityProvider != null ? activityProvider.getActivity() : null;
		if (activity == null) return false;
		// Large and xlarge screen layouts get the tablet banner. With no activity the phone banner
		// is chosen.
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static long getSeconds(String key) {
		// Missing params read as 0, which every caller here treats as no timer or no repeat.
		return Tracker.getInstance().getParamLongForKey(key, 0);
	}

	private static boolean getBoolean(String key) {
		return Tracker.getInstance().getParamBooleanForKey(key, false);
	}

	private static Timer runLater(TaskUtils.ITask task, long seconds) {
		// Param times are in seconds and are multiplied by 1000 for TaskUtils; for example, 30 s
		// becomes 30000.
		return TaskUtils.runTaskInMainThread(task, seconds * 1000);
	}
}
