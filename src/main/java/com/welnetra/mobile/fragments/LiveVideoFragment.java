/*
 * Drives a live-video tab: it listens for events from the tracker, the current stage and its tour,
 * and on each event update() works out whether the live stream can be launched, must be bought or
 * needs a login. It then writes the matching status message and styles the play image. Taps and
 * the "play" navigation path go through onTouchPlayButton, which opens a replay, a recap or
 * start(). start() casts the stream, opens the full-screen player, or plays inline after an
 * optional preroll. The flags okayToLaunch, needToPurchase and touchShouldLogin are only as fresh
 * as the last update() call, which is why start() calls update() before checking them. While a
 * live stage's tour is active, a repeating timer re-runs update() on the main thread.
 */
package com.welnetra.mobile.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Advertisement;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.DateUtils;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.SponsorHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class LiveVideoFragment extends BaseVideoFragment implements INavigateToPathHandler, SbsVideoHelper.Callback {

    /**
     * Debug switch that, like sFakeVideoSource, forces the override path in update() and
     * videoStreamIsLive(): the date, geo and kill-switch checks no longer block the stream.
     */
    public static boolean sDebug = false;
    /**
     * Third input to useOverride, next to sDebug and sFakeVideoSource; the shown code only reads
     * it.
     */
    private static boolean override;
    /**
     * 60000 ms, used twice: as the window after a login request in which a successful login still
     * starts playback, and as both the delay and the period of the refresh timer.
     */
    private static final long pendingMaxDelay = 1000 * 60 * 1;     // 60 seconds

    /**
     * When non-null, getStreamURL returns this value as is, ahead of every configured URL, and it
     * also switches on the override path.
     */
    public static String sFakeVideoSource = null;
    /**
     * Set once the sponsor drawable has been put into the image view, so update() does not load it
     * again; cleared for each new content view.
     */
    private boolean showingSponsorImage = false;
    private boolean showingPreroll;
    /**
     * Result of update(): the stream is allowed, valid for now, present and geo-permitted,
     * whatever the login or purchase state.
     */
    private boolean videoIsAvailable;
    /**
     * True when a tap should play something: the live stream when it is available, bought and
     * login is not blocking, or a replay or recap that update() turned on.
     */
    private boolean okayToLaunch;
    /**
     * Set by update() when the stream is available but the purchase status is "must purchase";
     * checkForPurchaseAndLogin checks it before the login flag.
     */
    private boolean needToPurchase;
    /**
     * Set by update() only when the tracker requires a login and the user is not logged in; reset
     * at the start of every update().
     */
    private boolean touchShouldLogin = false;
    private boolean tryingToPlayVideo;
    /**
     * Starts true, so the play-button drawable branch in update() runs only after something sets
     * this to false.
     */
    private boolean showingPlayButton = true;
    /**
     * Copy of okayToLaunch taken when the image view was last styled; the click listener reads it
     * to choose between playing and the purchase/login flow.
     */
    private boolean playButtonIsEnabled;
    /**
     * Static switch read by start(): true opens the full-screen player, false plays inline in this
     * fragment's video view.
     */
    public static boolean launchFullScreen = true;
    /**
     * Static handle to the most recently constructed fragment; each constructor call replaces it.
     */
    public static LiveVideoFragment instance;
    private Timer updateTimer;
    private boolean showHighlights;
    private boolean showReplay;
    /**
     * Time of the last login request made from checkForPurchaseAndLogin; loginListener only
     * resumes playback within pendingMaxDelay of it.
     */
    private long pendingTimestamp;
    /**
     * True while the full-screen player reports picture-in-picture or multi-window; update() then
     * disables the inline stream and shows a "separate window" message.
     */
    private boolean isInPictureInPictureMode;
    /**
     * Fetches a cast stream URL from a live asset key in the background and reports back through
     * sbsVideoConfigDone.
     */
    private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();

    /**
     * Handles deep-link style paths. A path the base class says must wait is dropped here;
     * otherwise only a head that maps to "play" (any letter case) acts, by pressing play. Other
     * heads are ignored.
     */
    @Override
    public void navigateToPath(String path) {
        if (needToWaitNavigateToPath(path))
            return;
        String head = StringUtils.navigateToPathHead(path);
        if (head != null) {
            // pathHeadToCommand is an overridable hook; here it returns the head unchanged.
            String command = pathHeadToCommand(head);
            if (command.equalsIgnoreCase("play"))
                onTouchPlayButton();
        }
    }


    /**
     * Resumes playback after a login that this fragment asked for. Example: the login is requested
     * at t=0 and succeeds at t=45 s, so the view is refreshed and play is pressed; success at t=75
     * s does nothing. With no earlier request pendingTimestamp is 0, so the window has long
     * passed.
     */
    private IEventListener loginListener = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            if (Tracker.getInstance().getLoginSuccessful()) {
                if (System.currentTimeMillis() < pendingTimestamp + pendingMaxDelay) {
                    // update() must run first so okayToLaunch reflects the new login state before
                    // onTouchPlayButton checks it.
                    update();
                    onTouchPlayButton();
                }
            }
        }
    };

    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Lifecycle
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    public LiveVideoFragment() {
        // The constructor sets the title, the page-view name and repeat reporting, and records
        // itself as the static instance.
        setDefaultTitle(R.string.main_page_title_live);
        pageViewNameOverride = "Video";
        onlyReportPageViewOnce = false;
        instance = this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and base name must be set before the base class inflates the content view.
        layout_file = R.layout.live_video_fragment_layout;
        baseName = "VideoLaunchView";
        // every time we load, start by looking at the stage today
        Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChangedHandler);
        // Each listener added here has a matching removal in onDestroy; the handler fields keep
        // the same object for both calls, so a new listener here needs a removal there too.
        Tracker.getInstance().addEventListener("Tracker_GeoLoaded", geoLoadedHandler);
        Tracker.getInstance().addEventListener("Tracker_VideoPurchaseUpdated", videoPurchaseUpdatedHandler);
        Tracker.getInstance().addEventListener("Tracker_VideoPurchaseCompleted", videoPurchaseCompletedHandler);
        Tracker.getInstance().addEventListener("Tracker_Deactivated", trackerDeactivatedHandler);
        Tracker.getInstance().addEventListener("LoginChanged", loginListener);
        useTodayStage(true);
    }

    @Override
    public void onDestroy() {
        // These removals mirror the additions in onCreate, so the tracker keeps no reference to a
        // destroyed fragment.
        Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
        Tracker.getInstance().removeEventListener("Tracker_GeoLoaded", geoLoadedHandler);
        Tracker.getInstance().removeEventListener("Tracker_VideoPurchaseUpdated", videoPurchaseUpdatedHandler);
        Tracker.getInstance().removeEventListener("Tracker_VideoPurchaseCompleted", videoPurchaseCompletedHandler);
        Tracker.getInstance().removeEventListener("Tracker_Deactivated", trackerDeactivatedHandler);
        Tracker.getInstance().removeEventListener("LoginChanged", loginListener);
        // The timer is stopped before the stage is released, so no queued refresh runs against a
        // destroyed fragment.
        stopUpdateTimer();
        releaseStage();
        super.onDestroy();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags are reset before super builds a new view, so update() puts the sponsor image
        // and the click listener on the new ImageView rather than assuming the old one is still in
        // use.
        showingSponsorImage = false;
        clickListenerSet = false;
        View view = super.onCreateContentView(inflater, container, savedInstanceState);
        // update() returns early until containerView exists, so it runs here, after super has
        // built the view.
        update();
        return view;
    }

    @Override
    public String getPageViewName() {
        // The page view is reported as streaming only when videoIsAvailableToUser passes for the
        // current stage; otherwise it is reported as plain video.
        if (videoIsAvailableToUser(stage))
            return "Video-Streaming";
        return "Video";
    }

    /**
     * Called by the full-screen player to report its window state. Picture-in-picture and
     * multi-window count the same way, and update() then shows the separate-window message instead
     * of offering the stream.
     */
    public void fullScreenActivityStatusReport(boolean isInPictureInPictureMode, boolean isInMultiWindowMode) {
        this.isInPictureInPictureMode = isInPictureInPictureMode || isInMultiWindowMode;
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Actions
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onTouchEvent() {
        // While casting, a tap opens the expanded cast controls instead of starting local
        // playback.
        if (Config.sCastEnabled && castIsActive()) {
            showExpandedCastControls();
        } else {
            if (okayToLaunch) {
                onTouchPlayButton();
            } else {
                // Not launchable, so the tap goes to the purchase or login flow; if neither flag
                // is set it has no effect.
                checkForPurchaseAndLogin();
            }
        }
    }

    /**
     * @return true if we are purchasing or logging in.
     */
    public boolean checkForPurchaseAndLogin() {
        // Purchase takes precedence over login, because update() can set both flags at once:
        // needToPurchase does not depend on the login state.
        if (needToPurchase) {
            makeVideoPurchase();
            return true;
        } else if (touchShouldLogin) {
            // Records when login was requested, so loginListener can tell whether the later login
            // event should start playback.
            pendingTimestamp = System.currentTimeMillis();
            Tracker.getInstance().loginRequested();
            return true;
        }
        return false;
    }


    /**
     * Entry point for taps and the "play" path. It does nothing while casting or while a play
     * attempt is marked in progress. A replay or recap (replay first) opens the full-screen player
     * with only that video's source. Otherwise start() handles the live stream, and when nothing
     * can launch the purchase/login flow runs.
     */
    public void onTouchPlayButton() {
        if (Config.sCastEnabled && castIsActive())
            return;

        if (tryingToPlayVideo)
            return;
        if (okayToLaunch) {
            if (showReplay) {
                FullScreenVideoActivity.playVideo(getActivity(),
                        null, null, stage.getVideoReplay().source,
                        false, null, -1, null);
            } else if (showHighlights) {
                FullScreenVideoActivity.playVideo(getActivity(),
                        null, null, stage.getVideoRecap().source,
                        false, null, -1, null);
            } else {
                start();
            }
        } else {
            checkForPurchaseAndLogin();
        }
    }

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Observers, Event handlers, Data model
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void setStage(Stage stage) {
        // Listeners must come off the old stage before super replaces this.stage; otherwise the
        // old stage and tour would keep calling this fragment.
        releaseStage();
        super.setStage(stage);
        if (this.stage != null) {
            // The refresh timer is only started here for a live stage; later live or activation
            // changes reach updateUpdateTimer through updateTimerHandler.
            if (this.stage.getIsLive()) {
                updateUpdateTimer();
            }
            this.stage.addEventListener("Stage_VideosLoaded", videosLoadedHandler);
            this.stage.addEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
            this.stage.addEventListener("Stage_LiveChanged", updateTimerHandler);
            this.stage.tour.addEventListener("Tour_Activated", updateTimerHandler);
            this.stage.tour.addEventListener("Tour_Deactivated", updateTimerHandler);
            this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
        }
        // update() runs even when the new stage is null, so the message reflects a rest day or no
        // stage.
        update();
    }

    /** Stops the update timer and takes the listeners off the stage and its tour, if one is set. */
    private void releaseStage() {
        // Needs the same stage and tour objects that setStage registered on, so it must run before
        // this.stage changes.
        if (this.stage != null) {
            stopUpdateTimer();
            this.stage.removeEventListener("Stage_VideosLoaded", videosLoadedHandler);
            this.stage.removeEventListener("Stage_ResultsLoaded", resultsLoadedHandler);
            this.stage.removeEventListener("Stage_LiveChanged", updateTimerHandler);
            this.stage.tour.removeEventListener("Tour_Activated", updateTimerHandler);
            this.stage.tour.removeEventListener("Tour_Deactivated", updateTimerHandler);
            this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
        }
    }

    /**
     * Shared by the stage live-change and tour activation events; each one re-decides whether the
     * refresh timer should run.
     */
    private class UpdateTimerHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            updateUpdateTimer();
        }
    }

    /**
     * The timer runs only while all three hold: a stage is set, it is live, and its tour is
     * active. Any other state stops it.
     */
    private void updateUpdateTimer() {
        if (stage != null && stage.getIsLive() && stage.tour.active) {
            startUpdateTimer();
        } else {
            stopUpdateTimer();
        }
    }

    /**
     * Does nothing if a timer already exists, so repeated events never stack timers. The first
     * refresh comes 60 s after the start and then every 60 s.
     */
    private void startUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.schedule(new CheckVideoTimesTask(), pendingMaxDelay, pendingMaxDelay);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and the next
     * start builds a new one.
     */
    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Runs on the timer's background thread and only posts UpdateInMainThreadTask, because
     * update() touches views, which must happen on the main thread.
     */
    private class CheckVideoTimesTask extends TimerTask {
        @Override
        public void run() {
            TaskUtils.runTaskInMainThread(new UpdateInMainThreadTask());
        }
    }

    /**
     * A change in the tracker's remote params can flip the kill switch, the geo override, stream
     * URLs or messages, so the view is rebuilt.
     */
    private void paramsChanged() {
        update();
        checkForAds();
    }


    /**
     * Each handler is kept in a field so that the same instance is passed to addEventListener and
     * to removeEventListener.
     */
    private UpdateTimerHandler updateTimerHandler = new UpdateTimerHandler();
    private ParamsChangedHandler paramsChangedHandler = new ParamsChangedHandler();
    private class ParamsChangedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            paramsChanged();
        }
    }

    private GeoLoadedHandler geoLoadedHandler = new GeoLoadedHandler();
    private class GeoLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            geoLoaded();
        }
    }

    /**
     * A new geo result changes geoOkay, which gates the stream, the replay and the recap in
     * update().
     */
    private void geoLoaded() {
        update();
    }

    private VideoPurchaseUpdatedHandler videoPurchaseUpdatedHandler = new VideoPurchaseUpdatedHandler();
    private class VideoPurchaseUpdatedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            videoPurchaseUpdated();
        }
    }

    /**
     * Purchase status changes alter needToPurchase and okayToLaunch, so the message and the play
     * image are refreshed.
     */
    private void videoPurchaseUpdated() {
        update();
    }

    private VideoPurchaseCompletedHandler videoPurchaseCompletedHandler = new VideoPurchaseCompletedHandler();
    private class VideoPurchaseCompletedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            videoPurchaseCompleted();
        }
    }

    private void videoPurchaseCompleted() {
        update();
    }


    private TrackerDeactivatedHandler trackerDeactivatedHandler = new TrackerDeactivatedHandler();
    private class TrackerDeactivatedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            trackerDeactivated();
        }
    }

    /**
     * When the tracker deactivates, stop() halts inline playback, drops any preroll and refreshes
     * the message.
     */
    private void trackerDeactivated() {
        stop();
    }

    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
    private class UserCanSeeLiveDataChangedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            userCanSeeLiveDataChanged();
        }
    }

    /**
     * New results matter to update() for stages without video times: a started stage with results
     * points the user to the next stage's coverage.
     */
    private void resultsLoaded() {
        update();
    }

    private class VideosLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            videosLoaded();
        }
    }

    private VideosLoadedHandler videosLoadedHandler = new VideosLoadedHandler();

    private void videosLoaded() {
        update();
    }

    /**
     * Posted by showPrerollWithURL with a 15000 ms delay, so a preroll that never starts cannot
     * block the live stream.
     */
    private class PrerollTimeoutTask implements TaskUtils.ITask {
        @Override
        public void run() {
            prerollTimeout();
        }
    }

    private class UpdateInMainThreadTask implements TaskUtils.ITask {
        @Override
        public void run() {
            update();
        }
    }

    private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();

    private class ResultsLoadedHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            resultsLoaded();
        }
    }

    private void userCanSeeLiveDataChanged() {
        update();
    }

    /**
     * Static form of update()'s availability decision, without its messages, picture-in-picture,
     * login or purchase handling. It looks at the tour's stage for today rather than the
     * fragment's stage. Returns false when no tour is loaded.
     */
    public static boolean videoStreamIsLive() {
        Tracker tracker = Tracker.getInstance();
        Tour tour = tracker.tour;
        if (tour == null)
            return false;
        boolean started;
        boolean over;
        Stage stage = tour.todaysStage;
        Date date = new Date();
        long now = date.getTime();
        // Having a stage today counts as started even before the tour's start flag is set, and the
        // tour only counts as over when no stage is scheduled today.
        started = tour.hasStarted || (stage != null);
        over = tour.isOver && (stage == null);

        // With the override, allow and geoOkay are both forced true, so the result depends only on
        // whether a stream URL or live asset key exists.
        boolean useOverride = (sFakeVideoSource != null || sDebug || override || tracker.getParamBooleanForKey("justShowVideo", false));
        boolean forceVideoOnWithoutStage = tracker.getParamBooleanForKey("enableVideoWithoutStage", false);
        // The killVideo param turns the stream off unless the override is active.
        boolean allow = (useOverride || !tracker.getParamBooleanForKey("killVideo", false));
        boolean geoOkay = (useOverride || tracker.getParamBooleanForKey("ignoreGeo", false) || tracker.geoOkay);
        boolean hasVideo = hasStreamOrLiveAssetKey(stage);
        boolean streamValidForDate;
        if (useOverride) {
            streamValidForDate = true;
        }
        else
        if (forceVideoOnWithoutStage && hasVideo && geoOkay) {
            streamValidForDate = true;
        }
        else
        if (!started) {
            streamValidForDate = false;
        } else if (over) {
            streamValidForDate = false;
        } else if (!geoOkay) {
            streamValidForDate = false;
        } else if (!hasVideo) {
            streamValidForDate = false;
        } else if (stage != null) {
            // The time window applies only when both times are set. overrideVideoTimes defaults to
            // true, which skips the window; when it is false, start 14:00 with 10 minutes of start
            // padding and stop 17:00 with 5 minutes of stop padding is valid from 13:50 up to, but
            // not including, 17:05.
            if (stage.videoStartTime > 0 && stage.videoStopTime > 0) {
                boolean override2 = tracker.getParamBooleanForKey("overrideVideoTimes", true);
                long padding = tracker.getParamLongForKey("videoStartTimePaddingMinutes", 0) * 60 * 1000;
                long paddingDuration = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0) * 60 * 1000;
                streamValidForDate = allow && (override2 || (now >= stage.videoStartTime - padding && now < stage.videoStopTime + paddingDuration));
            } else {
                streamValidForDate = allow;
            }
        } else {
            streamValidForDate = false;
        }
        // An invalid date folds into allow, so the final line needs only three terms.
        if (!streamValidForDate)
            allow = false;
        return allow && geoOkay && hasVideo;
    }

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region View methods
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void update() {
        // Does nothing until the content view exists and a tour is loaded; onCreateContentView and
        // onResume call it again once those hold.
        if (containerView == null)
            return;
        Tracker tracker = Tracker.getInstance();
        Tour tour = tracker.tour;
        if (tour == null)
            return;
        boolean started;
        boolean over;
        Date date = new Date();
        long now = date.getTime();
        // Set when the stage's start time has passed; used only for stages without video times, to
        // choose between "coverage starts at" and the after-stage messages.
        boolean stageStarted = stage != null && now > stage.startTime;
        started = tour.hasStarted || (stage != null);
        over = tour.isOver && (stage == null);

        boolean useOverride = (sFakeVideoSource != null || sDebug || override || tracker.getParamBooleanForKey("justShowVideo", false));
        boolean forceVideoOnWithoutStage = tracker.getParamBooleanForKey("enableVideoWithoutStage", false);
        boolean allow = (useOverride || !tracker.getParamBooleanForKey("killVideo", false));
        boolean geoOkay = (useOverride || tracker.getParamBooleanForKey("ignoreGeo", false) || tracker.geoOkay);
        boolean hasVideo = hasStreamOrLiveAssetKey(stage);
        boolean streamValidForDate;
        String textMessage = null;
        String killVideoMessage = tracker.getParamStringForKey("killVideoMessage", null);
        if (stage != null) {
            // The result of this call is not used.
            DateUtils.isDateTodayForUser(stage.date);
        }

        // Reset each time, so the login prompt on tap only applies while the current state
        // requires it.
        touchShouldLogin = false;
        boolean loginOkay = true;
        // Picture-in-picture wins over all other checks and also hides the kill-switch message, so
        // the user sees only that video is playing elsewhere.
        if (isInPictureInPictureMode) {
            streamValidForDate = false;
            textMessage = "The video is playing in a separate window.";
            killVideoMessage = null;
        } else {
            // First match wins: override, then forced video without a stage, then not started,
            // over, geo-blocked, no video, a stage today, and finally a started day with no stage,
            // treated as a rest day.
            if (useOverride) {
                streamValidForDate = true;
            } else if (forceVideoOnWithoutStage && hasVideo && geoOkay) {
                streamValidForDate = true;
            } else if (!started) {
                streamValidForDate = false;
                // Before the tour starts the message names the first stage. Its video start time
                // is used if set; otherwise the stage start, with the time of day only when the
                // tracker shows start times.
                Stage stage = tour.getStageByIndex(0L);
                if (stage.videoStartTime > 0) {
                    String date2 = StringUtils.formatDate(stage.videoStartTime, R.string.formatter_day_month_date_time_timezone);
                    textMessage = getResourceString(R.string.live_video_video_start_date, "$DATE$", date2);
                } else {
                    int timeStringId = Tracker.getInstance().getShowStartTimes() ? R.string.formatter_day_month_date_time_timezone : R.string.formatter_day_month_date_timezone;
                    String date2 = StringUtils.formatDate(stage.startTime, timeStringId);
                    textMessage = getResourceString(R.string.live_video_stage_start_date, "$DATE$", date2);
                }
            } else if (over) {
                streamValidForDate = false;
                textMessage = getResourceString(R.string.live_video_tour_over);
            } else if (!geoOkay) {
                streamValidForDate = false;
                textMessage = tracker.getParamStringForKey("video_geo_blocked_message", getResourceString(R.string.live_video_video_geo_blocked));
            } else if (!hasVideo) {
                streamValidForDate = false;
                textMessage = getResourceString(R.string.live_video_video_not_available);
            } else if (stage != null) {
                if (stage.videoStartTime > 0 && stage.videoStopTime > 0) {
                    // This local override hides the static field and defaults to true, so unless
                    // the param is false the time window is skipped and validity comes down to
                    // allow.
                    boolean override = tracker.getParamBooleanForKey("overrideVideoTimes", true);
                    long padding = tracker.getParamLongForKey("videoStartTimePaddingMinutes", 0) * 60 * 1000;
                    long paddingDuration = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0) * 60 * 1000;
                    streamValidForDate = allow && geoOkay && (override || (now >= stage.videoStartTime - padding && now < stage.videoStopTime + paddingDuration));
                    // The fudge (default 15 minutes) stretches the "starts at" message past the
                    // start and ends "not available" early. Example: video 14:00 to 17:00 while
                    // invalid: until 14:15 it says it starts at 14:00 (with the day if not today),
                    // until 16:45 it says not available, and after that the next-stage or
                    // coverage-done message.
                    long fudge = tracker.getParamLongForKey("videoStartTimeFudgeMinutes", 15) * 60 * 1000;
                    if (streamValidForDate) {
                        textMessage = null;
                    } else if (now < stage.videoStartTime + fudge && DateUtils.isDateTodayForUser(stage.videoStartTime)) {
                        String date2 = StringUtils.formatDate(stage.videoStartTime, R.string.formatter_time_timezone);
                        textMessage = getResourceString(R.string.live_video_video_starts_today_time, "$TIME$", date2);
                    } else if (now < stage.videoStartTime + fudge) {
                        String date2 = StringUtils.formatDate(stage.videoStartTime, R.string.formatter_day_time_timezone);
                        textMessage = getResourceString(R.string.live_video_video_starts_date, "$DATE$", date2);
                    } else if (now < stage.videoStopTime - fudge) {
                        textMessage = getResourceString(R.string.live_video_video_not_available);
                    } else if (tour.nextStage != null && tour.nextStage.videoStartTime > 0) {
                        String date2 = StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone);
                        textMessage = getResourceString(R.string.live_video_today_done_video_resumes_date, "$DATE$", date2);
                    } else if (tour.nextStage != null) {
                        textMessage = getResourceString(R.string.live_video_today_done_coverage_resumes_date, "$DATE$", StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone));
                    } else {
                        textMessage = getResourceString(R.string.live_video_stage_coverage_done, "$STAGE$", StringHelper.localizedStageName(stage));
                    }
                } else {
                    // A stage without video times is valid whenever allow holds, since geoOkay
                    // already passed the earlier branch. Messages only cover the blocked case.
                    streamValidForDate = (allow && geoOkay);
                    if (!streamValidForDate) {
                        // Once the stage has begun, results send the user to the next stage's
                        // coverage, or to "not available" if none. Before the start it shows the
                        // stage's start time.
                        if (stageStarted) {
                            if (stage.hasResults()) {
                                if (tour.nextStage != null) {
                                    String date2 = StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone);
                                    textMessage = getResourceString(R.string.live_video_today_done_coverage_resumes_date, "$DATE$", date2);
                                } else {
                                    textMessage = getResourceString(R.string.live_video_video_not_available);
                                }
                            } else {
                                textMessage = getResourceString(R.string.live_video_video_not_available);
                            }
                        } else {
                            String date2 = StringUtils.formatDate(stage.startTime, R.string.formatter_time_timezone);
                            textMessage = getResourceString(R.string.live_video_coverage_stage_starts_time, "$TIME$", date2);
                        }
                    }
                }
            } else {
                // Started and not over, with video and geo passing but no stage today. The message
                // points to the next stage's video or coverage, or thanks the user when no stage
                // is left.
                streamValidForDate = false;
                if (tour.nextStage != null && tour.nextStage.videoStartTime > 0) {
                    String date2 = StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone);
                    textMessage = getResourceString(R.string.live_video_rest_day_video_resumes_date, "$DATE$", date2);
                } else if (tour.nextStage != null) {
                    String date2 = StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone);
                    textMessage = getResourceString(R.string.live_video_rest_day_coverage_resumes_date, "$DATE$", date2);
                } else {
                    textMessage = getResourceString(R.string.live_video_thanks_for_watching);
                }
            }
        }
        // The login check comes after the date chain, so its prompt replaces any date message, but
        // kill, purchase and "investigating" messages still rank above it below.
        if (tracker.loginRequired) {
            boolean loggedIn = tracker.getLoginSuccessful();
            if (!loggedIn) {
                loginOkay = false;
                touchShouldLogin = true;
                textMessage = getResourceString(R.string.login_required_for_video);
            }
        }

        // Purchase status is compared as raw codes: 3 counts as bought, 0 as unknown, 1 as must
        // buy. Any other value leaves all three false, so the stream cannot launch and no purchase
        // is offered.
        boolean alreadyPurchased = (tracker.videoPurchaseStatus == 3);
        boolean unknownVideoStatus = (tracker.videoPurchaseStatus == 0);
        boolean mustPurchase = (tracker.videoPurchaseStatus == 1);
        String message = "";
        // These three flags are what onTouchEvent, onTouchPlayButton and checkForPurchaseAndLogin
        // act on.
        videoIsAvailable = allow && streamValidForDate && hasVideo && geoOkay;
        okayToLaunch = videoIsAvailable && alreadyPurchased && loginOkay;
        needToPurchase = videoIsAvailable && mustPurchase;

        // If a play attempt is marked in progress but the stream is no longer launchable (for
        // example after a kill switch or logout), playback is stopped.
        if (!okayToLaunch && tryingToPlayVideo) {
            stop();
        }

        if (!isInPictureInPictureMode) {

            // A replay is offered only when the live stream can't launch, geo passes, the param
            // allows it (default true) and the stage has a replay.
            showReplay =
                    !okayToLaunch &&
                            geoOkay &&
                            tracker.getParamBooleanForKey("showReplayInVideoTab", true) &&
                            stage != null &&
                            stage.getVideoReplay() != null;

            // Highlights are the fallback when there is no replay: same conditions plus
            // !showReplay, so at most one of the two is set.
            showHighlights =
                    !okayToLaunch &&
                            !showReplay &&
                            geoOkay &&
                            tracker.getParamBooleanForKey("showHighlightsInVideoTab", true) &&
                            stage != null &&
                            stage.getVideoRecap() != null;

            // Makes a tap launch the replay or recap; onTouchPlayButton checks showReplay and
            // showHighlights before calling start().
            if (showReplay || showHighlights) {
                okayToLaunch = true;
            }
        }

        // Message precedence: casting, then launchable (replay, recap or "tap to start"),
        // purchase, unknown purchase status, a non-empty kill message, the text worked out above,
        // and a generic "not available".
        if (Config.sCastEnabled && castIsActive()) {
            message = getResourceString(R.string.casting_to_chromecast) + "\n\n" + getResourceString(R.string.touch_to_show_video_controls);
        } else
        if (okayToLaunch) {
            if (showReplay) {
                if (tour.nextStage != null && tour.nextStage.videoStartTime > 0) {
                    String date2 = StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone);
                    message = getResourceString(R.string.live_video_done_video_resumes_tap_for_replay, "$DATE$", date2);
                } else if (tour.nextStage != null) {
                    String date2 = StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone);
                    message = getResourceString(R.string.live_video_done_coverage_resumes_tap_for_replay, "$DATE$", date2);
                } else {
                    message = getResourceString(R.string.live_video_done_tap_for_replay);
                }
            } else if (showHighlights) {
                if (tour.nextStage != null && tour.nextStage.videoStartTime > 0) {
                    String date2 = StringUtils.formatDate(tour.nextStage.videoStartTime, R.string.formatter_day_time_timezone);
                    message = getResourceString(R.string.live_video_done_video_resumes_tap_for_recap, "$DATE$", date2);
                } else if (tour.nextStage != null) {
                    String date2 = StringUtils.formatDate(tour.nextStage.startTime, R.string.formatter_day_time_timezone);
                    message = getResourceString(R.string.live_video_done_coverage_resumes_tap_for_recap, "$DATE$", date2);
                } else {
                    message = getResourceString(R.string.live_video_done_tap_for_recap);
                }
            } else {
                message = getResourceString(R.string.live_video_tap_to_start);
            }
        } else if (needToPurchase) {
            message = getResourceString(R.string.live_video_tap_to_purchase);
        } else if (videoIsAvailable && unknownVideoStatus) {
            message = getResourceString(R.string.live_video_investigating);
        } else if (killVideoMessage != null && killVideoMessage.length() > 0) {
            message = killVideoMessage;
        } else if (textMessage != null) {
            message = textMessage;
        } else {
            message = getResourceString(R.string.live_video_video_not_available);
        }
        // The sponsor line is added to whichever message was chosen, separated by a blank line.
        String videoSponsorName = SponsorHelper.sponsorNameForPage(Sponsor.Video);
        if (videoSponsorName != null && videoSponsorName.length() > 0) {
            message += "\n\n" + getResourceString(R.string.video_presented_by_name, "$NAME$", videoSponsorName);
        }

        setVideoMessage(message);

        ImageView imageView = (ImageView) containerView.findViewById(R.id.base_video_fragment_layout_sponsor_image);
        if (imageView != null) {
            // Loads the sponsor drawable once per content view; when none is found, the
            // play-button image is set only if showingPlayButton is false.
            if (!showingSponsorImage) {
                Drawable resourceDrawable = ResourceUtils.getResourceDrawable("video_sponsor");
                if (resourceDrawable != null) {
                    imageView.setImageDrawable(resourceDrawable);
                    showingSponsorImage = true;
                } else if (!showingPlayButton) {
                    imageView.setImageResource(R.drawable.video_play_button);
                    showingPlayButton = true;
                }
            }
            // The listener is attached once per content view. It reads playButtonIsEnabled when
            // clicked, so later updates change its action without attaching a new listener.
            if (!clickListenerSet) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playButtonIsEnabled)
                            onTouchPlayButton();
                        else
                            checkForPurchaseAndLogin();
                    }
                });
                clickListenerSet = true;
            }

            // While casting, the image is hidden and playButtonIsEnabled keeps its last value.
            if (Config.sCastEnabled && castIsActive()) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // At half opacity (128) the image looks disabled; a sponsor image always stays
                // fully opaque.
                setImageViewAlpha(imageView, (showingSponsorImage || okayToLaunch) ? 255 : 128);
                playButtonIsEnabled = okayToLaunch;
            }
        }
    }

    /**
     * Maps a 0–255 alpha to View's 0–1 scale: 128 becomes about 0.502, 255 becomes 1.0.
     */
    private void setImageViewAlpha(ImageView imageView, int alpha) {
        float flAlpha = ((float)alpha) / 255.0f;
        setImageViewAlpha(imageView, flAlpha);
    }

    @TargetApi(11)
    private void setImageViewAlpha(ImageView imageView, float alpha) {
        imageView.setAlpha(alpha);
    }

    private boolean clickListenerSet;

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Video Playing & Stream URLs
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    public static boolean videoIsAvailableToUser(Stage stage) {
        // Geo must pass (or ignoreGeo be set) first; without it the result is false whatever the
        // style flags say.
        boolean streamIsLive;
        if (Tracker.getInstance().geoOkay || Tracker.getInstance().getParamBooleanForKey("ignoreGeo", false))
            streamIsLive = true;
        else
            streamIsLive = false;
        if (streamIsLive) {
            // Either style flag, or the justShowVideo param, marks video as available without
            // checking for a stream.
            boolean ignoreAllLiveVideo = StyleManager.instance.booleanForKeyWithDefault("ignoreAllLiveVideo", false);
            if (ignoreAllLiveVideo)
                return true;
            boolean alwaysIncludeVideo =
                    StyleManager.instance.booleanForKeyWithDefault("alwaysIncludeVideo", false);
            if (alwaysIncludeVideo)
                return true;

            if (Tracker.getInstance().getParamBooleanForKey("justShowVideo", false)) {
                return true;
            }
            boolean ignoreHasLiveVideo = StyleManager.instance.booleanForKeyWithDefault("ignoreHasLiveVideo", false);
            // With ignoreHasLiveVideo the tour's hasLiveVideo property is not consulted;
            // availability then depends only on a stream URL or live asset key.
            if (ignoreHasLiveVideo) {
                streamIsLive = (hasStreamOrLiveAssetKey(stage));
            }
            else {
                Tour tour = Tracker.getInstance().tour;
                if (tour != null && tour.getPropertyBoolean("hasLiveVideo"))
                    return true;
                else {
                    streamIsLive = hasStreamOrLiveAssetKey(stage);
                }
            }
        }
        return streamIsLive;
    }

    protected static boolean hasStreamOrLiveAssetKey(Stage stage) {
        // Video counts as present if either a stream URL or a non-empty live asset key exists; the
        // key alone is enough for casting and the full-screen player.
        return hasStreamURL(stage) || hasLiveAssetKey();
    }

    protected static boolean hasLiveAssetKey(){
        String key = getLiveAssetKey();
        return  (key != null && key.length()>0);
    }

    protected static String  getLiveAssetKey() {
        String liveAssetKey = Tracker.getInstance().getGoogleDaiLiveAssetKey();
        return liveAssetKey;
    }

    protected static Boolean hasStreamURL(Stage stage) {
        String url = getStreamURL(stage);
        return (url != null && url.length() > 0);
    }

    /**
     * URL precedence: the static fake source, then the style override, then the configured HLS URL
     * replaced by the video_url_android_hls param if that is set. A per-stage param such as
     * video_url_android_hls_5 for key number 5 wins over both. The first two sources are returned
     * without decoding, the tracking-query step or trimming.
     */
    protected static String getStreamURL(Stage stage) {
        Tracker tracker = Tracker.getInstance();
        String result;
        if (sFakeVideoSource != null) {
            result = sFakeVideoSource;
        } else if (StyleManager.instance.valueForKeyWithDefault("VideoStreamOverrideURL", "").length() > 0) {
            result = StyleManager.instance.valueForKeyWithDefault("VideoStreamOverrideURL", "");
        } else {
            boolean prefersHLS = true;
            result = prefersHLS ? tracker.config.videoStreamURL_HLS : tracker.config.videoStreamURL_RTSP;
            String paramUrl = tracker.getParamStringForKey(prefersHLS ? "video_url_android_hls" : "video_url_android_rtsp", "");
            if (paramUrl.length() > 0)
                result = paramUrl;
            // Decoding is skipped for an empty value, which then stays empty so hasStreamURL
            // reports no stream.
            if (result.length() > 0)
                result = StringUtils.videoStreamDecode(result);
            if (stage != null) {
                // A per-stage param is decoded separately, since it replaces the decoded general
                // URL.
                paramUrl = tracker.getParamStringForKey("video_url_android_hls_" + Integer.toString(stage.getKeyNumber()), "");
                if (paramUrl.length() > 0)
                    result = StringUtils.videoStreamDecode(paramUrl);
            }
            // The tracking query is added only to a non-empty URL and only when the style flag is
            // on.
            if (result.length() > 0 && StyleManager.instance.booleanForKeyWithDefault("ApplyTourDownUnderVideoStreamHack", false)) {
                result = tourDownUnderHack(result);
            }
            if (result != null) {
                result = result.trim();
            }
        }
        return result;
    }

    /**
     * A preroll_info_mobile param is used as the info string directly. Otherwise the URL param,
     * falling back to the config URL, is decoded, smart-decoded and decoded again, then wrapped as
     * a "videoURL|" info string. With neither, the result is null.
     */
    private Advertisement getPreroll() {
        Tracker tracker = Tracker.getInstance();
        String info = tracker.getParamStringForKey("preroll_info_mobile", "");
        if (info.length() == 0) {
            String url = tracker.getParamStringForKey("preroll_url_mobile", tracker.config.prerollURL);
            if (url.length() > 0) {
                url = StringUtils.videoStreamDecode(url);
                url = StringUtils.videoStreamDecode(NetUtils.urlAfterSmartDecoding(url));
                info = "videoURL|" + url;
            }
        }
        Advertisement result = null;
        if (info.length() > 0) {
            result = Advertisement.fromInfoString(info);
        }
        return result;
    }

    /**
     * Decides whether to look for a preroll and, when it returns true, stores now as the last
     * viewing. Example: a frequency param of 600 gives 600000 ms, so a viewing 5 minutes ago
     * blocks it. A viewing under 30 s ago does not block it, and a frequency of 0 never does.
     */
    private boolean lookForPrerollThisTime() {
        long lastPrerollTimeViewedMs = UserDefaults.getInstance().getLong("LastPrerollViewing", 0);
        long now = new Date().getTime();
        long elapsedSinceLastMs = now - lastPrerollTimeViewedMs;
        long frequencyMs = 1000 * Tracker.getInstance().getParamLongForKey("preroll_frequency_mobile", 0);

        if (lastPrerollTimeViewedMs != 0 && elapsedSinceLastMs > (30 * 1000) && elapsedSinceLastMs < frequencyMs) {
            return false;
        }

        // The param is read as a long into a double and compared with the stage's remaining
        // distance. A live stage with remaining distance above 0 and below it (default 2) gets no
        // preroll.
        double distanceToGo = Tracker.getInstance().getParamLongForKey("prerollBlackoutDistanceToGo", 2);
        if (distanceToGo > 0 && stage != null && stage.getIsLive() &&
                stage.distanceToGo > 0 && stage.distanceToGo < distanceToGo)
            return false;

        // The viewing is recorded even if getPreroll later finds no ad, so the frequency window
        // still starts.
        UserDefaults.getInstance().setLong("LastPrerollViewing", now);
        return true;
    }

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Video Playback
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void videoPlayerDone() {
        // When a preroll ends, the live stream starts; other videos end through the base class,
        // then the message is refreshed.
        if (showingPreroll) {
            tryingToPlayVideo = false;
            prerollDone();
        } else {
            super.videoPlayerDone();
            update();
        }
    }

    @SuppressLint("SuspiciousIndentation")
    protected void start() {
        // Without an activity, neither the player nor the cast path can run.
        if (getActivity() == null)
            return;
        // Recomputes okayToLaunch, so a stale flag from an earlier update() cannot start a stream
        // that has since become blocked.
        update();
        if (!okayToLaunch)
            return;

        // A connected cast session with a live asset key resolves the cast URL in the background
        // and continues in sbsVideoConfigDone. Without the key it casts the stream URL directly,
        // and analytics are reported only if casting started.
        if (Config.sCastEnabled && castIsConnected()) {
            String liveAssetKey = Tracker.getInstance().getGoogleDaiLiveAssetKey();
            if (liveAssetKey != null && liveAssetKey.length() > 0) {
                TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
                    @Override
                    public void run() {
                        sbsVideoHelper.callSbsVideoStream(liveAssetKey, LiveVideoFragment.this);
                    }
                });
            }else {
                String url = getStreamURL(stage);
                if (url != null && url.length() > 0) {
                    String imaURL = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
                    if (startCast(url, getLiveVideoTitle(), "", imaURL, true))
                        Analytics.reportAction("PlayLiveVideo|||" + getLiveVideoTitle(), "videoCastStart");
                }
            }
        } else {
            if (launchFullScreen) {
                Advertisement preroll = null;
                String googleIMAUrl = null;
                // The preroll and the ad URL are passed only when lookForPrerollThisTime allows
                // it; otherwise the player gets nulls.
                if (lookForPrerollThisTime()) {
                    preroll = getPreroll();
                    googleIMAUrl = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
                }
                FragmentActivity activity = getActivity();
                String streamUrl = getStreamURL(stage);
                // Without a stage the player gets the placeholder name "Stage Name" and index -1.
                String stageName = stage != null ? stage.name : "Stage Name";
                int stageIndex = stage != null ? stage.index : -1;
                FullScreenVideoActivity.playVideo(activity, preroll, googleIMAUrl, streamUrl, true, stageName, stageIndex, getLiveAssetKey());
            } else if (lookForPrerollThisTime()) {
                Advertisement preroll = getPreroll();
                if (preroll != null)
                    showPrerollWithURL(preroll.videoURL);
                else
                    startLiveVideo();
            } else
                startLiveVideo();
        }
    }

    /**
     * Callback for the background URL lookup. A returned URL is cast; when it is empty, the
     * fragment falls back to the configured stream URL. The error message is not read.
     */
    @Override
    public void sbsVideoConfigDone(String assetKey, String errorMessage, String url, JSONObject clientObject) {
        if (url != null && url.length()>0) {
            String imaURL = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
            if (startCast(url, getLiveVideoTitle(), "", imaURL, true))
                Analytics.reportAction("PlayLiveVideo|||" + getLiveVideoTitle(), "videoCastStart");
        } else {
            String url1 = getStreamURL(stage);
            if (url1 != null && url1.length() > 0) {
                String imaURL = Tracker.getInstance().getParamStringForKey("google_ima_url", "");
                if (startCast(url1, getLiveVideoTitle(), "", imaURL, true))
                    Analytics.reportAction("PlayLiveVideo|||" + getLiveVideoTitle(), "videoCastStart");
            }
        }
    }

    /**
     * Appends the token as the first query part or an extra one: "path.m3u8" becomes
     * "path.m3u8?TOKEN", "path.m3u8?a=1" becomes "path.m3u8?a=1&TOKEN". A null base URL gives
     * null, and no preroll is passed.
     */
    protected void getAkamaiTokenDone(String token) {
        FragmentActivity activity = getActivity();
        String baseUrl = getStreamURL(stage);
        String streamUrl = baseUrl == null ? null : baseUrl + (baseUrl.indexOf("?") < 0 ? "?" : "&") + token;
        String stageName = stage != null ? stage.name : "Stage Name";
        int stageIndex = stage != null ? stage.index : -1;
        FullScreenVideoActivity.playVideo(activity, null, null, streamUrl, true, stageName, stageIndex, getLiveAssetKey());
    }

    protected void stop() {
        // Stops inline playback only if a video view exists and is playing, then clears any
        // preroll state before refreshing.
        if (hasVideoView() && getVideoView().isPlaying())
            getVideoView().stopPlayback();
        if (showingPreroll)
            removePrerollView();
        update();
    }

    protected String getLiveVideoTitle() {
        // Title order: the stage's localized name, else the tour name, else an empty string.
        return stage != null ? StringHelper.localizedStageName(stage) : Tracker.getInstance().tour != null ? Tracker.getInstance().tour.name : "";
    }

    /**
     * Plays the live stream inline. Without a stream URL nothing happens, and a page view is
     * reported only when a stage is set.
     */
    protected void startLiveVideo() {
        if (tryingToPlayVideo)
            return;
        String url = getStreamURL(stage);
        if (url != null && url.length() > 0) {
            showConnectingMessage();
            setVideoURL(url, getLiveVideoTitle(), "", true);
            if (stage != null)
                reportPageView("PlayLiveVideo|||" + stage.name);
        }
    }

    /**
     * Both guards stop a second preroll or an overlapping attempt; the flag is set before playback
     * so videoPlayerDone routes the end of this video to prerollDone.
     */
    protected void showPrerollWithURL(String url) {
        if (tryingToPlayVideo)
            return;
        if (showingPreroll)
            return;
        showingPreroll = true;
        showConnectingMessage();
        setVideoURL(url, "", "", false);

        // If the preroll is not playing 15 s after this call, prerollTimeout moves on to the live
        // stream.
        TaskUtils.runTaskInMainThread(new PrerollTimeoutTask(), 15000);
        reportPageView("PlayPreroll|||" + url);
    }

    protected void prerollTimeout() {
        // Skips ahead only if the preroll is still flagged and not playing; a preroll that is
        // playing ends through videoPlayerDone.
        if (showingPreroll && !(hasVideoView() && getVideoView().isPlaying()))
            prerollDone();
    }

    /**
     * Completion and timeout can both call this. removePrerollView clears the flag first, so only
     * the first caller starts the live stream.
     */
    protected void prerollDone() {
        if (showingPreroll) {
            removePrerollView();
            startLiveVideo();
        }
    }

    protected void removePrerollView() {
        // In the shown code this only clears showingPreroll.
        if (!showingPreroll)
            return;
        showingPreroll = false;
    }

    protected void makeVideoPurchase() {
        // The outcome arrives as purchase-updated or purchase-completed tracker events, which call
        // update().
        Tracker.getInstance().purchaseVideo();
    }

    // endregion
    // ----------------------------------------------------------------------------------------------------------------------------------
    //
    // region Handlers
    //
    // ----------------------------------------------------------------------------------------------------------------------------------

    protected String pathHeadToCommand(String head) {
        // Identity mapping; subclasses can override it to rename path heads before navigateToPath
        // compares against "play".
        return head;
    }

    /**
     * Appends tracking query parameters: a per-install ID, a fixed "a" platform tag, and "t" or
     * "p" for tablet or phone. Example: "x.m3u8" becomes "x.m3u8?_mfi=<id>&_mff=a&_mft=p"; a URL
     * that already has a query gets "&" instead.
     */
    public static String tourDownUnderHack(String url) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (url.indexOf("?") < 0) {
            builder.append("?");

        } else
            builder.append("&");
        String install_tag = UserDefaults.getInstance().getString("MediaFoundryInstallID");
        // The install ID is made as a random UUID on first use and saved, so later URLs reuse it.
        if (install_tag == null) {
            install_tag = UUID.randomUUID().toString();
            UserDefaults.getInstance().setString("MediaFoundryInstallID", install_tag);
        }
        builder.append("_mfi=" + install_tag).append("&_mff=a"); //  a == android
        // Only screen-size classes above LARGE, that is XLARGE, count as tablets. The system
        // configuration is used, not this fragment's resources.
        boolean isTablet = (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
        builder.append("&_mft=" + (isTablet ? "t" : "p"));
        return builder.toString();
    }

    // endregion

    private void checkForAds() {
    }
}
