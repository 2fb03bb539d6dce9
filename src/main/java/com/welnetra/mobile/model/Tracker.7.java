package com.welnetra.mobile.model;

import android.app.Activity;
import android.content.Context;

import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.GeoChecker;
import com.welnetra.mobile.util.LogUtils;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.KeyValueDictionary;
import com.welnetra.mobile.util.xml.VersionsManager;
import java.util.ArrayList;
import java.util.Date;

public class Tracker  extends EventDispatcher {

    public static String ExtraPurchaseIDs = "extraPurchaseIDs";
    public static String SubscriptionPurchaseID = "subscriptionPurchaseID";
    public static String SubscriptionYear = "subscriptionYear";
    public static boolean sDebug = false;

    public Context context;

    public Config config = null;
    public Tour tour = null;

    public String countryCode;
    public boolean geoOkay = false;

    public boolean userCanSeeOldTours = true;

    public boolean simulateTrialExpired = false;

    public boolean userCanSeeFantasyFree = false;
    public boolean userCanSeeNotificationsFree = false;
    public boolean fantasyRequiresMega = true;

    public boolean loginRequired = false;
    public boolean liveUpdatesRequireLogin = false;

    boolean geoHasLoaded;
    boolean geoHadError;
    boolean paramsHasLoaded;

    private String region;

    VersionsManager versionsManager;
    GeoChecker geoChecker;

    private PurchaseManager videoPurchaseManager;
    private PurchaseManager subscriptionPurchaseManager;
    private PurchaseManager tipPurchaseManager;

    class GeoForVideoPurchaseHandler implements IEventListener {
        @Override
        public void handleEvent(Event event) {
            if (event.type.equals("GeoChecker_Loaded"))
                Tracker.this.updateVideoPurchaseRules();
        }
    }
    private GeoForVideoPurchaseHandler geoForVideoPurchaseHandler;

    public int videoPurchaseStatus = 0;  // 0 uninitialized, 1 no, 3 yes

    private int subscriptionPurchaseStatus = 0;  // 0 uninitialized, 1 no, 3 yes, 4 trial

    private boolean updatesStoppedReported = false;
    private long lastUpdateTime = 0;

    private boolean hasInAppPurchases = false;

    private boolean haveInitializedVideoPurchase;
    boolean hasBeenDeactivated;

    public boolean haveInitializedSubscriptionPurchase;
    public boolean haveInitializedTipPurchase;


    private void checkParamsForDNF(){
        if (this.tour == null) return;

        boolean changed = false;
        for (Rider rider : this.tour.riders) {
            boolean paramVal = getParamBooleanForKey("dnf_reported_bib_" + rider.bibWithoutZeros, false);
            if (rider.dnfReported != paramVal) {
                rider.dnfReported = paramVal;
                changed = true;
            }
        }

        if (changed) {
            this.tour.updateRidersStillRacing();
            this.tour.updateVirtualStandings();
        }
    }


    private void checkForCancellations() {
        if (this.tour == null) return;

        this.tour.setCancelled(getParamBooleanForKey("tour_cancelled", false));

        for (Stage stage : this.tour.stages) {
            String key = "stage_KEYNUMBER_cancelled".replace("KEYNUMBER", "" + stage.getKeyNumber());
            stage.setCancelled(getParamBooleanForKey(key, false));
        }
    }

    private void checkForStageFinishTimes() {
        if (this.tour == null) return;

        for (Stage stage : this.tour.stages) {
            if (stage.finishTime == 0) {
                long ts = getParamLongForKey("finishTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber()),0);
                if (ts > 0)
                    stage.finishTime = ts;
            }
            long ts = getParamLongForKey("startTime_stage_KEYNUMBER".replace("KEYNUMBER", "" + stage.getKeyNumber()), 0);
            if (ts > 0) {
                stage.zeroStartTime = ts;
                stage.zeroStartDate = new Date(stage.zeroStartTime);
            }
        }
    }


    public void setNonEmptyDefaultFromParam(String key) {
        String s = this.getParamStringForKey(key, "");
        if (s.length() > 0)
            UserDefaults.getInstance().setDefault(key, s);
        else
            UserDefaults.getInstance().deleteKey(key);
    }
    public String getNonEmptyUserDefault(String key, String defaultVal) {
        String s = UserDefaults.getInstance().getString(key, "");
        if (s.length() > 0) return s;
        return defaultVal;
    }

    private void resetServerIssues() {
        lastUpdateTime = System.currentTimeMillis();
    }

    private void lookForServerIssues() {
        if (hasBeenDeactivated)
            return;
        if (lastUpdateTime == 0)
            return;

        long now = System.currentTimeMillis();

        boolean issues = false;

        if (this.tour != null) {
            Stage stage = this.tour.todaysStage;
            if (stage != null) {
                if (now > stage.startTime) {
                    if ((stage.isTimeTrial() && !this.tour.todaysStage.hasResults()) ||
                            (!stage.isTimeTrial() && this.tour.todaysStage.distanceToGo > 1.0))
                        issues = true;
                }
            }
        }

        if (!issues)
            return;

        long maxElapsedSinceUpdate = getParamLongForKey("show_updates_stopped_max_delay_seconds", 600L) * 1000L;

        if (now > versionsManager.lastUpdateTime + maxElapsedSinceUpdate) {
            if (!updatesStoppedReported) {
                dispatchEvent("UpdatesHaveStopped");
                updatesStoppedReported = true;
            }
        } else {
            if (updatesStoppedReported) {
                dispatchEvent("UpdatesHaveStarted");
                updatesStoppedReported = false;
            }
        }
    }

    public void videoAuthorizedWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("VideoAuthorizedWithoutPurchase", true);
        setVideoPurchaseStatus(3);
        dispatchEvent(new Event ("Tracker_VideoPurchaseCompleted"));
    }


    /*******
     * in-app purchases
     */

    public boolean hasPurchases() {
        return hasInAppPurchases;
    }

    public void restorePurchases() {
        this.videoPurchaseManager.restorePurchases();
        this.subscriptionPurchaseManager.restorePurchases();
    }

    public void setVideoPurchaseStatus(int s) {

        if (sDebug) LogUtils.log("Tracker.videoPurchaseStatus: " + s);

        this.videoPurchaseStatus = s;
        dispatchEvent(new Event("Tracker_VideoPurchaseUpdated"));
    }

    public void purchaseVideo() {
        if (this.videoPurchaseStatus == 3)
            return;

        String productID = getParamStringForKey("video_productid_android", config.videoPurchaseID);
        if (productID == null || productID.length() == 0) return;

        Activity activity = BaseApplication.getInstance().getRootActivity();
        this.videoPurchaseManager.makePurchaseForProductID(activity, productID);
    }

    private void initVideoPurchasing() {
        String productID;

        if (!paramsHasLoaded) return;
        if (!geoHasLoaded && !geoHadError) return;

        if (haveInitializedVideoPurchase) return;
        haveInitializedVideoPurchase = true;

        if (!this.geoOkay) {
            setVideoPurchaseStatus(3);
            return;
        }

        if (!config.checkForVideoPurchase) {
            setVideoPurchaseStatus(3);
            return;
        }
        String defaultProductID = config.videoPurchaseID;
        productID = getParamStringForKey("video_productid_android", defaultProductID);

        if (productID.length() == 0) {
            setVideoPurchaseStatus(3);
            return;
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(productID);
        this.videoPurchaseManager.init(context, list);

        hasInAppPurchases = true;

        if (this.videoPurchaseManager.purchaseOkay()) {
            setVideoPurchaseStatus(3);
            return;
        }

        boolean paths = (UserDefaults.getInstance().getBoolean("VideoAuthorizedWithoutPurchase", false));
        if (paths) {
            setVideoPurchaseStatus(3);
            return;
        }

        String purchaseCountries = getParamStringForKey("video_purchase_countries", config.videoPurchaseCountries);
        String freeCountries = getParamStringForKey("video_free_countries", config.videoFreeCountries);

        if (purchaseCountries.length() > 0 || freeCountries.length() > 0) {
            if (geoChecker.countryCode != null)
                this.updateVideoPurchaseRules();
            else {
                if (this.geoForVideoPurchaseHandler == null) {
                    this.geoForVideoPurchaseHandler = new GeoForVideoPurchaseHandler();
                    geoChecker.addEventListener("GeoChecker_Loaded" , this.geoForVideoPurchaseHandler);
                }

                if (geoHadError) setVideoPurchaseStatus(3);
            }
            return;
        }

        setVideoPurchaseStatus(1);
    }


    private void updateVideoPurchaseRules() {
        String purchaseCountries = getParamStringForKey("video_purchase_countries", config.videoPurchaseCountries);
        String freeCountries = getParamStringForKey("video_free_countries", config.videoFreeCountries);

        if (freeCountries.length() > 0) {
            String[] ss = freeCountries.split(",");
            for (int i= 0; i < ss.length; ++i) {
                if (ss[i].equals(this.geoChecker.countryCode)) {
                    this.setVideoPurchaseStatus(3);
                    return;
                }
            }
            this.setVideoPurchaseStatus(1);

        } else if (purchaseCountries.length() > 0) {
            String[] ss = purchaseCountries.split(",");
            for (int i= 0; i < ss.length; ++i) {
                if (ss[i].equals(this.geoChecker.countryCode)) {
                    this.setVideoPurchaseStatus(1);
                    return;
                }
            }
            this.setVideoPurchaseStatus(3);
        }

    }


    /*******
     * sponsors
     */

    public String getSponsorInfoValueForKey(String key) {
        KeyValueDictionary req = getSponsorInfo();
        if (req != null)
            return req.valueForKey(key);
        return null;
    }

    public KeyValueDictionary getSponsorInfo() {
        if (region == null) return null;

        String propertyName = "sponsor_info_$REGION$".replace("$REGION$", region);
        String infoString = getParamStringForKey(propertyName, "");

        return StringUtils.dictionaryFromInfoString(infoString);
    }


    public KeyValueDictionary getSponsorForRegion() {
        ArrayList<KeyValueDictionary> sponsorInfos = this.getSponsorRegions();

        if (sponsorInfos == null) return null;

        for (KeyValueDictionary sponsorInfo : sponsorInfos) {
            String codeString = sponsorInfo.valueForKey("codes");
            if (codeString == null) continue;

            String[] ss = codeString.split(",");
            for (String s : ss) {
                if (s.equalsIgnoreCase(countryCode))
                    return sponsorInfo;
                if (s.equalsIgnoreCase("*"))
                    return sponsorInfo;
            }
        }
        return null;
    }


    public ArrayList<KeyValueDictionary> getSponsorRegions() {
        String infoString = getParamStringForKey("sponsors_info", null);
        if (infoString == null)
            infoString = config.regions;
        if (infoString == null || infoString.length() == 0)
            return null;

        return StringUtils.arrayOfDictionariesFromInfoString(infoString);
    }



    /*******
     * tips
     */

    public String getTipProductID() {
        return getParamStringForKey("tip_productid_android", config.tipPurchaseID);
    }

    public boolean canPurchaseTip() {
        return this.tipPurchaseManager.canMakePurchasesForProductID(getTipProductID());
    }

    public boolean purchaseTip(Activity activity) {
        return this.tipPurchaseManager.makePurchaseForProductID(activity, getTipProductID());
    }

    private void initTipPurchasing() {
        if (!paramsHasLoaded) return;

        if (haveInitializedTipPurchase) return;
        haveInitializedTipPurchase = true;


        String productID = getTipProductID();
        if (productID.length() == 0) return;

        ArrayList<String> list = new ArrayList<String>();
        list.add(productID);
        this.tipPurchaseManager.init(context, list);
    }


    /*******
     * subscriptions
     */

    public int getSubscriptionYear() {
        int subscriptionYear = getParamIntForKey(SubscriptionYear,
                (config.subscriptionYear > 0 ? config.subscriptionYear : 1900 + (new Date()).getYear()));
        return subscriptionYear;
    }

    public boolean canPurchaseSubscriptions() {
        return this.subscriptionPurchaseManager.canMakePurchases();
    }
    public boolean canPurchaseSubscriptionForProductID(String productID) {
        return this.subscriptionPurchaseManager.canMakePurchasesForProductID(productID);
    }

    public boolean canPurchaseProSubscription() {
        return this.canPurchaseSubscriptionForProductID(this.subscriptionProductID());
    }

    public boolean purchaseProSubscription() {
        return this.purchaseSubscription();
    }

    public boolean purchaseSubscription() {
        return this.purchaseSubscriptionForProductID(this.subscriptionProductID());
    }

    public boolean purchaseSubscriptionForProductID(String productID) {
        return this.purchaseSubscriptionForProductID(productID, null);
    }

    public boolean purchaseSubscriptionForProductID(String productID, String oldSKU) {
        if (this.subscriptionPurchaseManager.purchaseOkayForProductID(productID))
            return false;

        Activity activity = BaseApplication.getInstance().getRootActivity();
        return this.subscriptionPurchaseManager.makePurchaseForProductID(activity, productID, oldSKU);
    }

    public boolean restorePurchase() {
        return this.subscriptionPurchaseManager.restorePurchases();
    }

    public void redeemCode() {
        if (megaSubscriptionEnabled())
            this.subscriptionPurchaseManager.redeemCodeForProductID(megaSubscriptionProductID());
        else
            this.subscriptionPurchaseManager.redeemCodeForProductID(subscriptionProductID());

        this.setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    public void authorizeSubscriptionWithoutPurchase() {
        UserDefaults.getInstance().setBoolean("SubscriptionAuthorizedWithoutPurchase", true);

        this.setSubscriptionPurchaseStatus(3);
        dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
    }

    public boolean subscriptionAuthorizedWithoutPurchase() {
        return (UserDefaults.getInstance().getBoolean("SubscriptionAuthorizedWithoutPurchase", false));
    }

    public int getSubscriptionPurchaseStatus() {
        return subscriptionPurchaseStatus;
    }
    public void setSubscriptionPurchaseStatus(int s) {
        subscriptionPurchaseStatus = s;

        if (this.tour != null && !this.tour.isOver && this.tour.isBonusRace() &&
                this.subscriptionPurchased() &&
                this.megaSubscriptionEnabled() && !this.megaSubscriptionPurchased()) {
            setLiveUpdatesEnabled(this.userUsingFreeTrial() || this.tour.tour_id == getFirstLiveTourID());
        }
        else if (this.tour != null && this.tour.isFreeRace()) {
            setLiveUpdatesEnabled(true);
        } else switch (subscriptionPurchaseStatus) {
            case 3:
                setLiveUpdatesEnabled(true);
                if (this.tour != null && !this.userCanSeeFantasyFree) {

                    boolean canUpdateFantasy = false;

                    if (fantasyRequiresMega && megaSubscriptionPurchased()) canUpdateFantasy = true;
                    if (!fantasyRequiresMega && subscriptionPurchased()) canUpdateFantasy = true;

                    if (canUpdateFantasy)
                        this.tour.fantasyInfo.unsuspendTeam();
                }

                if (!userCanSeeNotificationsFree)
                    dispatchEvent("Tracker_UnsuspendNotifications");
                break;
            case 4:
                setLiveUpdatesEnabled(true);
                break;
            case 1:
                setLiveUpdatesEnabled(this.tour != null && this.tour.isOver && userCanSeeOldTours);
                break;
            case 0:
                setLiveUpdatesEnabled(this.tour != null && this.tour.isOver && userCanSeeOldTours);
                break;
        }

        dispatchEvent(new Event("Tracker_SubscriptionPurchaseUpdated"));
    }

    public void deletePurchases() {
        this.subscriptionPurchaseManager.deletePurchases();
        this.videoPurchaseManager.deletePurchases();
        this.haveInitializedSubscriptionPurchase = false;
        this.setSubscriptionCoveredByOutsideExpirationTime(0);
        this.initSubscriptionPurchasing();
    }

    public boolean userCanSeeLiveData() {
        if (this.loginRequired) {
            if (!liveUpdatesRequireLogin) return true;
            if (getLoginSuccessful()) return true;
            return false;
        }

        if (!subscriptionRequired()) return true;
        if (subscriptionPurchased()) return true;
        if (subscriptionCoveredBySponsor()) return true;
        if (subscriptionCoveredByOutside()) return true;
        if (userUsingFreeTrial()) return true;

        return (this.tour != null && this.tour.isOver && userCanSeeOldTours);
    }


    public ArrayList<String> subscriptionProductIDs() {
        ArrayList<String> ret = new ArrayList<String>();
        if (subscriptionProductID().length() > 0) {
            ret.add(subscriptionProductID());
            if (megaSubscriptionProductID().length() > 0)
                ret.add(megaSubscriptionProductID());
            if (proToMegaSubscriptionProductID().length() > 0)
                ret.add(proToMegaSubscriptionProductID());

            String extraIDs = getParamStringForKey(ExtraPurchaseIDs, config.extraPurchaseIDs);
            if (extraIDs.length() > 0) {
                String[] ss = extraIDs.split(",");
                for (String extra : ss)
                    ret.add(extra);
            }
        }
        return ret;
    }

    public boolean subscriptionRequired() {
        if (simulateTrialExpired)
            return true;
        return ((config.checkForSubscriptionPurchase && subscriptionProductID().length() > 0) || this.loginRequired);
    }
    public String subscriptionProductID() {
        String productID = getParamStringForKey(SubscriptionPurchaseID, config.subscriptionPurchaseID);
        return productID;
    }
    public boolean subscriptionPurchased() {
        if (simulateTrialExpired)
            return false;

        if (subscriptionCoveredByOutside())
            return true;

        return this.subscriptionPurchaseManager.purchaseOkay();
    }

    public boolean proSubscriptionPurchased() {
        if (this.subscriptionCoveredByOutside())
            return this.megaSubscriptionEnabled() ? false : true;
        return this.subscriptionPurchaseManager.purchaseOkayForProductID(subscriptionProductID());
    }
    public boolean subscriptionCoveredBySponsor() {
        if (simulateTrialExpired)
            return false;

        return subscriptionAuthorizedWithoutPurchase();
    }
    public boolean userNeedsToBuySubscription() {
        if (simulateTrialExpired)
            return true;

        if (!subscriptionRequired()) return false;

        if (subscriptionPurchaseStatus == 3) return false;

        return true;
    }
    public boolean userNeedsToBuyMegaSubscription() {
        if (simulateTrialExpired)
            return true;

        if (!subscriptionRequired()) return false;
        if (!this.megaSubscriptionEnabled()) return false;

        if (this.megaSubscriptionPurchased()) return false;

        return true;
    }
    public boolean userUsingFreeTrial() {
        if (simulateTrialExpired)
            return false;

        return (subscriptionPurchaseStatus == 4);
    }

    public boolean canPurchaseProToMegaSubscription() {
        return (this.proToMegaSubscriptionEnabled() && this.canPurchaseSubscriptionForProductID(proToMegaSubscriptionProductID()));

    }

}
