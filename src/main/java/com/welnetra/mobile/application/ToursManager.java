/*
 * Loads the tour list through a ToursLoader from a given XML path, a bundled file or a cached
 * remote file, then picks a tour. On the first load it picks one automatically. When a tour is
 * already open it instead shows a list dialog for the user to choose from. loadTours starts the
 * load, the loader's events call back into toursLoaded or toursError, and those dispatch
 * TourSelected or ToursError on the main thread. Whether a tour is already open is read from the
 * shared Tracker, and the last-used tour and its timestamp are kept in UserDefaults.
 */
package com.welnetra.mobile.application;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.ToursLoader;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LocalCache;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToursManager extends EventDispatcher {
	/**
	 * TourSelected events carry the chosen Tour as their payload, while ToursError events carry
	 * none.
	 */
	public static String TourSelected = "ToursManager_TourSelected";
	public static String ToursError = "ToursManager_ToursError";
	
	public Boolean hideYearInToursList = true;
	public Boolean hideFlagsInToursList = false;
	public Boolean showToursInOriginalOrder = false;
	public Boolean showToursInPerfectOrder = false;
	public Boolean showToursOldToNew = false;
	/**
	 * Expiry window in hours for the remembered tour; toursLoaded also uses a sixth of it, so 24
	 * gives 4 hours there.
	 */
	public long hoursToRememberLastTourID = 24;
	public boolean useAdminNameInToursList = false;
	public boolean isFirstLaunchOfMajorVersion = false;
	public boolean addYearsAsSections = true;
	public boolean showTeamOrPro = false;
	public boolean showLiveOrNot = false;
	public boolean showOnlyLiveTours = false;
	public boolean onlySelectLiveCoverageTours = false;
	
	private ToursLoader toursLoader;
	private ArrayList<Tour> toursList;
	private IEventListener toursLoaderListener = new ToursLoaderListener();
	private IEventListener toursErrorListener = new ToursErrorListener();
	/**
	 * Position of the current tour within the dialog items, headers included, or -1; it is passed
	 * to the dialog as the checked row.
	 */
	private int activeTourIndex;
	private LocalCache xmlCache;
	public IActivityProvider activityProvider;
	/**
	 * Set on every loadTours call and preferred over activityProvider when the list is shown.
	 */
	private Activity activityOverride;

	public ToursManager(IActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}

	public void loadTours(String rootFolderPath, String rootXmlFilePath) {
		this.loadTours(null, rootFolderPath, rootXmlFilePath);
	}
	
	/**
	 * A load counts as the first when no tour is open in Tracker yet.
	 */
	public void loadTours(Activity activityOverride, String rootFolderPath, String rootXmlFilePath) {
		final boolean firstTime = Tracker.getInstance().tour == null;
		
		this.activityOverride = activityOverride;
		// The loader and its two listeners are created once and reused; each later call only
		// clears its tours.
		if (toursLoader == null) {
			toursLoader = new ToursLoader();
			toursLoader.addEventListener("ToursLoader_Loaded", toursLoaderListener);
			toursLoader.addEventListener("ToursLoader_Error", toursErrorListener);
		}
		toursLoader.clearTours();
		
		if (rootXmlFilePath != null && rootXmlFilePath.length() > 0) {
			if (Config.getClusterName() != null && Config.getClusterName().length() > 0) {
				// Each "welnetra" in the path becomes the cluster name.
				rootXmlFilePath = rootXmlFilePath.replace("welnetra", Config.getClusterName());
			}
			// On a first load with a remembered, unexpired tour ID, no XML is loaded at all, and
			// the selected Tour carries only that ID.
			if (firstTime) {
				long lastTourID = this.getLastTourID(this.hoursToRememberLastTourID);
				if (lastTourID != 0) {
					this.dispatchEventOnMainThread(new com.welnetra.mobile.util.event.Event(TourSelected, new Tour(lastTourID)));
					return;	
				}
			}
			// The cover is hidden again in toursLoaded or toursError.
			if (!firstTime) {
				BaseApplication.getInstance().showCover(true);
			}
			toursLoader.loadString(rootXmlFilePath);
			return;
		} else {
			if (!firstTime) {
				BaseApplication.getInstance().showCover(true);
			}
			if (rootFolderPath.equalsIgnoreCase ("bundle://")) {
				toursLoader.loadString("bundle://tours.xml");
			} else {
				// The cache is built on the first call only, so its remote directory and its
				// year-named local folder ("xml_cache_" plus the four-digit year, since getYear
				// counts from 1900) stay fixed for the manager's lifetime.
				if (xmlCache == null) {
					xmlCache = new LocalCache();
					xmlCache.remoteDirectory = rootFolderPath;
					xmlCache.localDirectory = "xml_cache_" + (new Date().getYear() + 1900);
					xmlCache.startString = "<?xml";
				}

				if (firstTime) {
					// The fetch runs off the main thread with maxAge 5 after a major-version
					// change and 2 otherwise, then loads on the main thread, falling back to the
					// bundled tours.xml when no cached file is returned.
					if (Tracker.getInstance().getParamBooleanForKey("loadLatestToursAtLaunch", false)) {
						TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
							public void run() {
								int maxAge = isFirstLaunchOfMajorVersion ? 5 : 2;
								final String url = xmlCache.cachedFileCalledFromBackground("tours.xml", maxAge, true);
								TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
									public void run() {
										if (url != null) {
											toursLoader.loadString(url);
										} else {
											toursLoader.loadString("bundle://tours.xml");
										}
									}
								});
							}
						}, true);						
					} else {
						// Without that parameter, the cached file is looked up synchronously on
						// the calling thread.
						String url = xmlCache.cachedFile("tours.xml", true);
						if (url != null) {
							toursLoader.loadString(url);
						} else {
							toursLoader.loadString("bundle://tours.xml");
						}
					}
				} else {
					// Reloads always go through the background fetch with maxAge 5.
					TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
						public void run() {
							final String url = xmlCache.cachedFileCalledFromBackground("tours.xml", 5, true);
							TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
								public void run() {
									if (url != null) {
										toursLoader.loadString(url);
									} else {
										toursLoader.loadString("bundle://tours.xml");
									}
								}
							});
						}
					}, true);
				}
			}
		}
	}
	
	/**
	 * Returns 0 when no ID is stored or when lastTimeUsed is older than the window; for example,
	 * with 24 hours and a last use 25 hours ago the result is 0. A missing timestamp (0) leaves
	 * the ID valid with no expiry.
	 */
	public long getLastTourID(long hoursToRemember) {
		long lastTourID = UserDefaults.getInstance().getLong("lastTourID", 0);
		if (lastTourID == 0) return 0;
		
		long lastTimeUsedRaceID = UserDefaults.getInstance().getLong("lastTimeUsed", 0);
		long now = System.currentTimeMillis();
		if (lastTimeUsedRaceID > 0 && now > lastTimeUsedRaceID + 1000 * 60 * 60 * hoursToRemember) {
			return 0;
		} else {
			return lastTourID;
		}
	}

	private class ToursLoaderListener implements IEventListener {
		@Override
		public void handleEvent(com.welnetra.mobile.util.event.Event event) {
			toursLoaded();
		}
	}
	
	private class ToursErrorListener implements IEventListener {
		@Override
		public void handleEvent(com.welnetra.mobile.util.event.Event event) {
			toursError();			
		}
	}
	
	private void toursError() {
		BaseApplication.getInstance().showCover(false);
		this.dispatchEventOnMainThread(new com.welnetra.mobile.util.event.Event(ToursError));		
	}
	
	/**
	 * Linear search by ID; returns null when the ID has expired or is not among the given tours.
	 */
	private Tour getLastTour(long hoursToRemember, ArrayList<Tour> toursOldToNew) {
		Tour lastTour = null;
		long lastTourID = getLastTourID(hoursToRemember);
		if (lastTourID > 0) {
			for (Tour tour : toursOldToNew) {
				if (tour.tour_id == lastTourID) {
					lastTour = tour;
					break;
				}
			}
		}
		return lastTour;
	}
	
	private void toursLoaded() {
		// The two live-only flags act the same for automatic selection.
		Boolean onlyLive = showOnlyLiveTours || onlySelectLiveCoverageTours;
		
		// Tracker gets its own copy of the loaded list before any selection is made.
		Tracker.getInstance().toursOldToNew.clear();
		Tracker.getInstance().toursOldToNew.addAll(toursLoader.toursOldToNew);

		BaseApplication.getInstance().showCover(false);
		if (Tracker.getInstance().tour != null) {
			//If we already have a tour, show the list
			showToursList();
			return;
		}

		// After a major-version change, both remembered-tour checks below are skipped.
		if (!isFirstLaunchOfMajorVersion) {
			//Check live coverage (was last played less than 1 year ago)
			Tour tour = getLastTour(24 * 365, toursLoader.toursNewToOld);
			if (tour != null && tour.isLive && (!onlyLive || tour.hasLiveCoverage)) {
				announceTourToLoad(tour);
				return;
			}
			
			//Check last played
			tour = getLastTour(hoursToRememberLastTourID / 6, toursLoader.toursNewToOld);
			if (tour != null) {
				announceTourToLoad(tour);
				return;
			}
		}
		
		//Select live tour 
		Tour bestLiveTour = null;
		// Oldest tours come first and the comparison is strict, so among live tours with equal
		// stage counts the oldest wins.
		for (Tour tour : toursLoader.toursOldToNew) {
			if (!onlyLive || tour.hasLiveCoverage) {
				if (tour.isLive) {
					if (bestLiveTour == null || tour.numStages > bestLiveTour.numStages) {
						bestLiveTour = tour;
					} 
				}
			}
		}
		if (bestLiveTour != null) {
			announceTourToLoad(bestLiveTour);
			return;
		}
		
		//Check last played
		long lastTourID = getLastTourID(hoursToRememberLastTourID);
		if (lastTourID > 0) {
			// This selects by ID alone, even when that ID is not in the loaded list.
			announceTourToLoad(lastTourID);
			return;
		}
		
		//Get the first tour or the tour by date
		if (showToursInOriginalOrder) {
			announceTourToLoad(toursLoader.toursInOriginalOrder.get(0));
			return;
		}
		
		// The newest tour is the starting candidate; if it lies on a day after today, it is also
		// kept as the upcoming event.
		Tour tourToAnnounce = toursLoader.toursNewToOld.get(0);
		Tour lastEventToday = null;
		Date today = new Date();
		
		if (DateUtils.isDayBefore(today, tourToAnnounce.date, tourToAnnounce.timezone)) {
			//The newest tour is on a day after today
			lastEventToday = tourToAnnounce;
		}
		
		//Walk the tours from newest to oldest
		for (int i = 0; i < toursLoader.toursNewToOld.size(); i++) {
			Tour tour = toursLoader.toursNewToOld.get(i);
			if (onlyLive && !tour.hasLiveCoverage) continue;
			
			Date start = new Date(tour.startTime);
			Date finish = new Date(tour.finishTime);

			// The first tour that has started ends the walk. If an upcoming event is known, the
			// walk switches to it once now passes the midpoint between that event's start and this
			// tour's finish, capped at 172800000 ms (48 hours) after the finish. For example, with
			// a finish at F and an upcoming start at F+6 days, the midpoint F+3 days is capped to
			// F+2 days.
			if (!DateUtils.isDayBefore(today, start, tour.timezone)) {
				//This tour has already started
				if (lastEventToday != null) {
					long lastEventFinishTime = tour.finishTime;
					long limit = (lastEventToday.startTime + lastEventFinishTime) / 2;
					//At most two days after the finish
					long maxLimit = lastEventFinishTime + 172800000L;
					if (maxLimit < limit) {
						limit = maxLimit;
					}
					if (today.getTime() > limit) {
						tourToAnnounce = lastEventToday;
						break;
					}
				}
				tourToAnnounce = tour;
				break;
			}
			// Walking newest to oldest, each future tour on a different day replaces the
			// candidate, moving it toward the soonest upcoming day; on the same day, the one with
			// more stages is kept.
			if (tourToAnnounce == null || !DateUtils.isDaySameAs(tourToAnnounce.date, tour.date, tour.timezone) || tour.numStages > tourToAnnounce.numStages) {
				tourToAnnounce = tour;
				lastEventToday = tourToAnnounce;
			}
		}
		
		announceTourToLoad(tourToAnnounce);
		return;
	}
	
	/**
	 * Builds a Tour holding only the ID.
	 */
	void announceTourToLoad(long tourID) {
		Tour tour = new Tour();
		tour.tour_id = tourID;
		announceTourToLoad(tour);
	}
	
	void announceTourToLoad(Tour tour) {
		// Refreshes the timestamp that getLastTourID checks; the lastTourID key itself is not
		// written here.
		UserDefaults.getInstance().setLong("lastTimeUsed", System.currentTimeMillis());
		this.dispatchEventOnMainThread(new com.welnetra.mobile.util.event.Event(TourSelected, tour));
	}
	
	public ArrayList<BaseArrayAdapterItem> getTours(Activity activity) {
		// Original order takes precedence, then perfect order in the chosen direction; otherwise
		// the by-year list is used.
		ArrayList<Tour> toursSource = (showToursInOriginalOrder ? toursLoader.toursInOriginalOrder:(showToursInPerfectOrder?(showToursOldToNew?toursLoader.toursOldToNew:toursLoader.toursNewToOld):toursLoader.toursByYear));
		this.toursList = toursSource;
		
		boolean multipleYears = false;
		// multipleYears becomes true as soon as two consecutive tours differ in year.
		if (addYearsAsSections) {
			int firstYear = 0;
			for (Tour tour: toursSource) {
				if (firstYear != 0 && firstYear != tour.date.getYear() + 1900) {
					multipleYears = true;
					break;
				}
				firstYear = tour.date.getYear() + 1900;
			}
		}
		
		ToursArrayAdapter adapter = new ToursArrayAdapter(activity, toursList);
		adapter.showLiveOrNot = showLiveOrNot;
		adapter.showTeamOrPro = showTeamOrPro;
		
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		int year = 0;
		activeTourIndex = -1;
		for (Tour tour : toursList) {
			if (showOnlyLiveTours && !tour.hasLiveCoverage) {
				continue;
			}
			if (addYearsAsSections && multipleYears) {
				// A header is added each time the year changes from the previous listed tour, so a
				// source not grouped by year repeats headers.
				if (year != tour.date.getYear() + 1900) {
					year = tour.date.getYear() + 1900;
					items.add(BaseArrayAdapterItem.segmentHeader(year + "", null));
				}
			}
			BaseArrayAdapterItem item = new BaseArrayAdapterItem(adapter.getTitle(tour), adapter.getSubtitle(tour), adapter.getValue(tour), adapter.getImage(tour), null, tour);

			if (Tracker.getInstance().tour != null && tour.tour_id == Tracker.getInstance().tour.tour_id) {
				// This is recorded before the item is added, so it matches the item's final index
				// including headers.
				activeTourIndex = items.size();
				item.backgroundColor = ResourceUtils.getColor(R.color.base_item_selected); 
			}
			
			items.add(item);
		}
		return items;
	}

	void showToursList() {
		final Activity activity = this.activityOverride != null ? this.activityOverride : this.getActivity();
		// Nothing is shown when neither an override nor a provider activity is available.
		if (activity == null) return;

		final ArrayList<BaseArrayAdapterItem> items = this.getTours(activity);
		
		Alert.showListDialog(activity, activity.getResources().getString(R.string.select_event_title), items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Rows whose detailData is null are ignored.
				Tour tour = (Tour)items.get(which).detailData;
				if (tour != null) {
					userSelectedTour(tour);
				}
			}
		}, activeTourIndex).setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	private Activity getActivity() {
		if (this.activityProvider != null) {
			return this.activityProvider.getActivity();
		}
		return null;
	}

	private class ToursArrayAdapter extends BaseArrayAdapter<Tour> {
		public boolean showLiveOrNot;
		public boolean showTeamOrPro;
		
		public ToursArrayAdapter(Context context, List<Tour> items) {
			// These defaults are overwritten by getTours after construction.
			super(context, R.layout.dialog_item_layout, true, items);
			showTeamOrPro = true;
			showLiveOrNot = false;
		}

		@Override
		public String getTitle(Tour item) {
			// The admin name takes precedence; otherwise the year is prefixed unless
			// hideYearInToursList is set.
			return useAdminNameInToursList ? item.adminName : (hideYearInToursList ? item.name : (StringUtils.formatDate(item.date, "yyyy") + " " + item.name));
		}

		@Override
		public String getSubtitle(Tour item) {
			String subtitle;
			// A single date is shown for one-stage tours or when start and finish are equal;
			// otherwise the range runs from date to finishTime.
			if (item.numStages == 1 || item.startTime == item.finishTime) {
				subtitle = StringUtils.formatDate(item.date, R.string.formatter_month_date);
			} else {
				subtitle = StringUtils.formatDate(item.date, R.string.formatter_month_date) + " - " + StringUtils.formatDate(item.finishTime, R.string.formatter_month_date);
			}
			return subtitle;
		}

		@Override
		public Drawable getImage(Tour item) {
			return hideFlagsInToursList ? null : ImageHelper.imageForNationality(item.nationalityCode);
		}

		@Override
		public String getValue(Tour item) {
			// With showTeamOrPro, the tier label comes from isBonusRace, then isFreeRace, else
			// pro, and tours without live coverage show a fixed marker string when showLiveOrNot
			// is set. Without it, the value is the live-coverage label or an empty string, or null
			// when showLiveOrNot is off.
			if (showTeamOrPro) { 
				if (showLiveOrNot) {
					return item.hasLiveCoverage ? StringUtils.getResourceString(item.isBonusRace() ? R.string.upgrade_name_team: (item.isFreeRace() ? R.string.upgrade_name_free : R.string.upgrade_name_pro)) : "\uD83C\uDFC1\uD83C\uDFC1";
				} else {
					return StringUtils.getResourceString(item.isBonusRace() ? R.string.upgrade_name_team : (item.isFreeRace() ? R.string.upgrade_name_free : R.string.upgrade_name_pro));
				}
			} else {
				if (showLiveOrNot) {
					return item.hasLiveCoverage ? StringUtils.getResourceString(R.string.select_race_live_coverage) : "";
				}
				return null;
			}
		}
	}
	
	/**
	 * Picking the tour that is already open dispatches nothing.
	 */
	private void userSelectedTour(Tour tour) {
		Tour currentTour = Tracker.getInstance().tour;
		if (currentTour != null && (currentTour.tour_id == tour.tour_id)) {
			return;
		}
		
		this.dispatchEventOnMainThread(new com.welnetra.mobile.util.event.Event(TourSelected, tour));
	}
}
