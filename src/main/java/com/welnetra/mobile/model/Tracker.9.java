package com.welnetra.mobile.model;
import android.content.Context;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;

public class Tracker extends EventDispatcher {

    public Context context;

    public Config config;
    public Tour tour;

    public boolean simulateTrialDays;
    public boolean ignoreSubscriptions;
    public boolean userCanSeeFantasyFree;
    public boolean userCanSeeNotificationsFree;

    public boolean fantasyRequiresMega = true;

    public static String UserReplayEnabledKey = "userReplayEnabled";
    public static String ReplayActiveChanged = "replayActiveChanged";
    public static String ReplayTimeChanged = "replayTimeChanged";
    public static String ReplayPausedChanged = "replayPaused";

    public boolean replayEnabled;
    private boolean useLocalHostForData;
    private Timer replayTimer;

    private Config uciConfig;
    private VersionsManager uciVersionsManager;
    private TourLoader uciTourLoader;
    private UciTeams uciTeams;

    boolean geoHadError;
    boolean geoHasLoaded;
    boolean everythingHasLoaded;

    public boolean haveInitializedSubscriptionPurchase;

    private boolean hasInAppPurchases;
    private PurchaseManager subscriptionPurchaseManager;
    private static String SubscriptionCoveredByOutsideExpirationTimeKey = "subscriptionCoveredByOutsideExpirationTime";

    private void initSubscriptionPurchasing() {

        if (haveInitializedSubscriptionPurchase)
            return;

        if (loginRequired) {
            if (!getLoginSuccessful())
                setSubscriptionPurchaseStatus(1);
            else
                setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        if (!config.checkForSubscriptionPurchase) {
            setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        if (ignoreSubscriptions){
            setSubscriptionPurchaseStatus(3);
            haveInitializedSubscriptionPurchase = true;
            return;
        }

        dispatchEvent("Tracker_DisableAdvertising");

        if (!everythingHasLoaded)
            return;

        if (!geoHasLoaded && !geoHadError)
            return;

        haveInitializedSubscriptionPurchase = true;

        ArrayList<String> productIDs = subscriptionProductIDs();
        if (productIDs.size() == 0){
            setSubscriptionPurchaseStatus(3);
            dispatchEvent("EnableAdvertising");
            return;
        }

        subscriptionPurchaseManager.init(context, productIDs);
        hasInAppPurchases = true;

        if (geoHadError && getSponsorRegions() != null) {
            setSubscriptionPurchaseStatus(3);
            return;
        }
        else {

            if (subscriptionPurchased()) {
                setSubscriptionPurchaseStatus(3);
            }
            else if (subscriptionAuthorizedWithoutPurchase()) {
                setSubscriptionPurchaseStatus(3);
            }
            else if (subscriptionCoveredByOutside()) {
                setSubscriptionPurchaseStatus(3);
                recordThatOutsideIsActive(true);
            }
            else {

                Boolean authSponsor = false;
                KeyValueDictionary sponsor = getSponsorForRegion();
                if (sponsor != null) {
                    String sponsorFree = sponsor.valueForKey("free");
                    if (sponsorFree != null)
                        authSponsor = sponsorFree.equalsIgnoreCase("true");
                }

                if (authSponsor){
                    authorizeSubscriptionWithoutPurchase();
                }
                else {
                    if (daysOfFreeCoverageOffered() > 0) {

                        // Start any free trial.
                        updateTrialStatus();
                        recordThatOutsideIsActive(false);
                    }
                    else {
                        setSubscriptionPurchaseStatus(1);
                        dispatchEvent("EnableAdvertising");
                        recordThatOutsideIsActive(false);
                    }
                }
            }
        }

        if (getSponsorInfoValueForKey("banner") != null && getSponsorInfoValueForKey("banner").equalsIgnoreCase("true"))
            dispatchEvent("EnableAdvertising");

    }

    void updateTrialStatus() {

        if (!haveInitializedSubscriptionPurchase)
            return;

        if (!subscriptionRequired())
            return;

        if (ignoreSubscriptions)
            return;

        if (daysOfFreeCoverageOffered() == 0)
            return;

        if (subscriptionPurchased())
            return;

        if (subscriptionCoveredBySponsor())
            return;

        if (subscriptionCoveredByOutside())
            return;

        if (simulateTrialDays) {
            setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
        }
        else {
            // A free day is used at most once per calendar day.
            // Make a day key.
            String today = StringUtils.formatDate(new Date(), "d/M/yy");

            // Figure out the stage that would count for today.
            Stage stage = tour.todaysStage;
            if (stage != null && (stage.getCancelled() || stage.tour.getCancelled()))
                stage = null;

            boolean includeBonusRaces = getParamBooleanForKey("bonusRacesCountTowardTrial", true);
            if (stage != null && (stage.tour.isFreeRace() || (stage.tour.isBonusRace() && !includeBonusRaces)))
                stage = null;

            if (stage != null && stage.replayActive)
                stage = null;

            // On the first free day, apply the extra rules from the tour parameters.
            if (stage != null && daysOfFreeCoverageUsed() == 0) {
                boolean completeDayCountsTowardTrial = getParamBooleanForKey("completeDayCountsTowardTrial", false);
                long freeHoursOnFirstDay = getParamLongForKey("freeHoursOnFirstDay", 5);
                if (!completeDayCountsTowardTrial)
                    if (stage.hasResults() || System.currentTimeMillis() > stage.startTime + Conversions.hoursToMilliseconds(freeHoursOnFirstDay)) {
                        stage = null;
                    }

                boolean finalDayCountsTowardTrial = getParamBooleanForKey("finalDayCountsTowardTrial", false);
                if (stage != null && !finalDayCountsTowardTrial)
                    if (tour.numStages > 1)
                        if (stage == tour.getFinalStage())
                            stage = null;
            }

            // If this is the first stage touched on a given day, then it counts.
            String lastStageDate = UserDefaults.getInstance().getString("FreeTrial_LastStageDate");

            if (stage != null)
                if (lastStageDate == null || !lastStageDate.equals(today)) {
                    setDaysOfFreeCoverageUsed(daysOfFreeCoverageUsed() + 1);
                    UserDefaults.getInstance().setString("FreeTrial_LastStageDate", today);
                }
        }

        if (daysOfFreeCoverageUsed() <= daysOfFreeCoverageOffered()) {
            setSubscriptionPurchaseStatus(4);
        }
        else {
            setSubscriptionPurchaseStatus(1);

            if (tour != null && !userCanSeeFantasyFree){
                if (fantasyRequiresMega && !megaSubscriptionPurchased())
                    tour.fantasyInfo.suspendTeam();

                if (!fantasyRequiresMega && !subscriptionPurchased())
                    tour.fantasyInfo.suspendTeam();
            }

            if (!userCanSeeNotificationsFree)
                dispatchEvent("Tracker_SuspendNotifications");

            dispatchEvent("EnableAdvertising");
        }
    }

    public boolean loginRequired;

    public boolean restartTimeMachineAtLaunch() {

        long replayTourID = UserDefaults.getInstance().getLong("replayTourID", 0);
        long replayTime = UserDefaults.getInstance().getLong("replayTime", 0);
        if (replayTourID == this.tour.tour_id && replayTime > 0){
            Boolean replayPaused = UserDefaults.getInstance().getBoolean("replayPaused", false);
            setReplayPaused(replayPaused);
            if (!replayPaused){
                long replayTimeTime = UserDefaults.getInstance().getLong("replayTimeTime",0);
                long interval = System.currentTimeMillis() - replayTimeTime;

                if (interval > Conversions.hoursToMilliseconds(5.0))
                    return false;

                replayTime += interval;
            }
            setReplayTimeFromUserAction(replayTime, true);
            return true;
        }

        return false;
    }

    public boolean canPauseLiveCoverageAtStart(){
        if (this.tour != null && this.tour.todaysStage != null && this.tour.todaysStage.getIsLive() && !this.tour.todaysStage.isReplayStage)
            return true;
        return false;
    }

    public boolean pauseLiveCoverageAtStart(){
        if (canPauseLiveCoverageAtStart()){
            setReplayPaused(true);
            setReplayTimeFromUserAction(tour.todaysStage.startTime, true);
            return true;
        }
        return false;
    }

    public boolean canPauseLiveCoverage(){
        if (this.tour != null && this.tour.todaysStage != null && this.tour.todaysStage.getIsLive() && !this.tour.todaysStage.isReplayStage)
            return true;
        return false;
    }

    public boolean pauseLiveCoverage(){
        if (canPauseLiveCoverage()){
            long replayTime = Math.max(System.currentTimeMillis(), tour.todaysStage.startTime);
            setReplayPaused(true);
            setReplayTimeFromUserAction(replayTime, true);
            return true;
        }
        return false;
    }

    private boolean _replayPaused;
    public boolean getReplayPaused() { return _replayPaused; }
    public void setReplayPaused(boolean replayPaused) {
        if (_replayPaused == replayPaused)
            return;

        _replayPaused = replayPaused;

        if (!replayPaused)
            replayTimerStartTime = System.currentTimeMillis();

        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);

        dispatchEvent(ReplayPausedChanged);
    }

    private boolean replayActive;
    private boolean userReplayActive;
    private String whatIsInControlOfReplay;
    public boolean getReplayActive() {
        return replayActive;
    }
    public void stopReplay() { setReplayTime(0, "user", true, false); }


    private long replayTime;
    public long getReplayTime() {
        return replayTime;
    }

    public void setReplayTimeFromUserAction(long replayTime) {
        setReplayTimeFromUserAction(replayTime, false);
    }
    public void setReplayTimeFromUserAction(long replayTime, boolean bypassLimits) {

        if (!replayEnabled)
            return;

        boolean userCanStartReplay = getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay);
        if (!userCanStartReplay)
            return;

        userReplayActive = true;
        setReplayTime(replayTime, "user", bypassLimits, true);
        userReplayActive = replayActive;
    }

    public void setReplayTimeFromUserVideoPlayer(long replayTime) {

        if (!replayEnabled)
            return;

        boolean videoCanStartDataReplay = config.videoReplayCanStartDataReplay;
        if (!videoCanStartDataReplay)
            return;

        setReplayTime(replayTime, "user", false, true);
    }

    boolean setReplayTime(long timeUTC, String source, boolean bypassLimits, boolean startTimer) {

        if (!replayEnabled)
            return false;

        if (!bypassLimits)
            if (this.whatIsInControlOfReplay.equalsIgnoreCase("video") && source.equalsIgnoreCase("timer"))
                return false;

        long actualMillisecondsUTCNow = System.currentTimeMillis();
        if (!bypassLimits)
            if (timeUTC >= actualMillisecondsUTCNow - minimumReplayLiveWindow)
                timeUTC = 0;

        if (!bypassLimits)
            if (this.replayTime == timeUTC)
                return false;

        if (!bypassLimits)
            if (timeUTC != 0)
                if (Math.abs(this.replayTime - timeUTC) < minimumReplayTimeChange)
                    return false;

        this.whatIsInControlOfReplay = source;

        boolean wasActive = replayTime != 0;
        boolean nowActive = timeUTC != 0;
        boolean activeChanged = wasActive != nowActive;

        this.replayTime = timeUTC;

        if (tour != null)
            tour.setReplayTime(timeUTC);

        UserDefaults.getInstance().setLong("replayTimeTime",System.currentTimeMillis());
        UserDefaults.getInstance().setLong("replayTime",this.replayTime);
        UserDefaults.getInstance().setLong("replayTourID", tour != null ? tour.tour_id : 0);
        UserDefaults.getInstance().setBoolean("replayPaused", _replayPaused);

        replayActive = replayTime > 0;
        if (!replayActive)
            userReplayActive = false;

        if (replayTime == 0)
            _replayPaused = false;

        if (activeChanged) {
            dispatchEvent(ReplayActiveChanged);
            if (replayActive)
                dispatchEvent("Tracker_GlobalReplayStarted");
            else
                dispatchEvent("Tracker_GlobalReplayStopped");
        }
        dispatchEvent(ReplayTimeChanged);

        if (startTimer) {
            if (replayTime > 0 && this.replayTimer == null) {

                replayTimerStartTime = System.currentTimeMillis();
                this.replayTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                                                                     @Override
                                                                     public void run() {
                                                                         replayTickTock();
                                                                     }
                                                                 }, replayTimerDelay, replayTimerDelay
                );
            }
            else if (replayTime <= 0 && this.replayTimer != null) {
                this.replayTimer.cancel();
                this.replayTimer = null;
            }
        }
        else {
            if (this.replayTimer != null) {
                this.replayTimer.cancel();
                this.replayTimer = null;
            }
        }

        return true;
    }


    private double replaySpeed;

    private long replayTimerStartTime;
    private long replayTimerDelay;
    private long minimumReplayTimeChange;
    private long minimumReplayLiveWindow;

    private void replayTickTock() {

        if (_replayPaused)
            return;

        long actualNow = System.currentTimeMillis();
        long scaledInterval = (long) (this.replaySpeed * (double) (actualNow - replayTimerStartTime));
        long replayNow = replayTime + scaledInterval;
        if (setReplayTime(replayNow, "timer", false, true)){
            replayTimerStartTime = System.currentTimeMillis();
        }
    }



    IEventListener replayAvailableListener;
    private double _userClickedAtDistanceReplayAvailablePendingDistance;
    private Stage _userClickedAtDistanceReplayAvailablePendingStage;
    public void userEnteredDistance(double distance, Stage stage) {
        boolean replayAlreadyActive = replayActive;
        userClickedAtDistance(distance, stage);
        if (replayAlreadyActive)
            dispatchEvent("Tracker_GlobalReplayAdjusted");
    }

    public void userClickedAtDistance(double distance, Stage stage) {

        if (!replayEnabled)
            return;

        boolean userCanStartReplay = getParamBooleanForKey(UserReplayEnabledKey, config.userCanStartDataReplay);
        if (!userCanStartReplay)
            return;

        if (!stage.getReplayAvailable()) {
            stage.removeEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
            _userClickedAtDistanceReplayAvailablePendingDistance = distance;
            _userClickedAtDistanceReplayAvailablePendingStage= stage;
            stage.addEventListener("Stage_ReplayAvailableChanged", replayAvailableListener);
            return;
        }
        long replayTime = stage.getReplayTimeForDistance(distance);

        if (replayTime > 0)
            setReplayTimeFromUserAction(replayTime);
    }


    private int getUciTeamsID() {
        int id = getParamIntForKey("uciTeamsID", 0);
        return id;
    }

    public boolean supportsUciTeams() {
        if (getUciTeamsID() > 0)
            return true;
        return false;
    }

    public UciTeams getUciTeams() {

        if (uciTeams == null){
            uciTeams = new UciTeams();

            if (supportsUciTeams()){

                uciConfig = new Config();
                uciConfig.loadWithTourID(getUciTeamsID());
                uciConfig.setUseLocalHostForData(useLocalHostForData);

                uciVersionsManager = new VersionsManager();
                uciVersionsManager.localRoot = uciConfig.localRoot + "xml/";
                uciVersionsManager.remoteRoot = uciConfig.dataRoot;
                uciVersionsManager.setDelay(60 * 60);
                uciVersionsManager.fileName = uciConfig.getRelativePathForPath(uciConfig.versionsTemplate);
                uciVersionsManager.isFirstLaunch = false;

                uciVersionsManager.addEventListener("VersionsManager_Loaded", new IEventListener() {
                    @Override
                    public void handleEvent(Event e) {

                        uciTourLoader = new TourLoader();
                        uciTourLoader.setVersionsManager(uciVersionsManager);
                        uciTourLoader.tourTemplate = uciConfig.tourTemplate;
                        uciTourLoader.teamsTemplate = uciConfig.teamsTemplate;

                        uciTourLoader.addEventListener("TourLoader_Loaded", new IEventListener() {
                            @Override
                            public void handleEvent(Event t) {

                                updateRiderPhotosURLs(uciTourLoader.tour, uciConfig);

                                uciTeams.allRiders.addAll(uciTourLoader.tour.riders);
                                for (Rider rider : uciTeams.allRiders)
                                    rider.hideTourData = true;
                                uciTeams.allTeams.addAll(uciTourLoader.tour.teams);

                                for (Team team : uciTourLoader.tour.teams){
                                    if (team.category.equalsIgnoreCase("WT")) {
                                        uciTeams.worldTourTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.worldTourRiders.add(rider);
                                    }
                                    if (team.category.equalsIgnoreCase("PT")) {
                                        uciTeams.proTourTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.proTourRiders.add(rider);
                                    }
                                    if (team.category.equalsIgnoreCase("CT")) {
                                        uciTeams.continentalTeams.add(team);
                                        for (Rider rider : team.riders)
                                            uciTeams.continentalRiders.add(rider);
                                    }
                                }

                                Collections.sort(uciTeams.allTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.worldTourTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.proTourTeams, new Team.TeamNameCompare());
                                Collections.sort(uciTeams.continentalTeams, new Team.TeamNameCompare());

                                Collections.sort(uciTeams.allRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.worldTourRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.proTourRiders, new Rider.RiderNameCompare());
                                Collections.sort(uciTeams.continentalRiders, new Rider.RiderNameCompare());

                                dispatchEvent("Tracker_UciTeamsLoaded");
                            }
                        });

                        uciTourLoader.loadWithTourID(getUciTeamsID());

                    }
                });

                uciVersionsManager.load();

            }
        }

        return uciTeams;
    }

    public boolean subscriptionWasCoveredByOutside() {
        return subscriptionCoveredByOutsideExpirationTime() > 0 && !subscriptionCoveredByOutside();
    }

    public boolean subscriptionCoveredByOutside() {
        return (subscriptionCoveredByOutsideExpirationTime() > System.currentTimeMillis());
    }

    public long subscriptionCoveredByOutsideExpirationTime() {
        return UserDefaults.getInstance().getLong(SubscriptionCoveredByOutsideExpirationTimeKey, 0);
    }

}
