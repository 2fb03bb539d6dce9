package com.welnetra.mobile.model;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.EventDispatcher;

public class Tracker extends EventDispatcher {

	/**
	 * Enabled only when an upgrade product ID is configured and non-empty, and the user is not
	 * covered from outside.
	 */
	public boolean proToMegaSubscriptionEnabled() {
		if (subscriptionCoveredByOutside()) {
			return false;
		} else {
			return (proToMegaSubscriptionProductID() != null) && (proToMegaSubscriptionProductID().length() > 0);
		}
	}
	
	public boolean proToMegaSubscriptionPurchased() {
		if (subscriptionCoveredByOutside()) {
			return false;
		} else {
			return (proToMegaSubscriptionEnabled() && subscriptionPurchaseManager.purchaseOkayForProductID(proToMegaSubscriptionProductID()));
		}
	}	
	
	public String proToMegaSubscriptionProductID() {
		// The config value is passed as the default for the param key.
		return getParamStringForKey(ProToMegaSubscriptionPurchaseID, config.proToMegaSubscriptionPurchaseID);
	}	
		
	public boolean canPurchaseMegaSubscription() {
		return megaSubscriptionEnabled() && canPurchaseSubscriptionForProductID(megaSubscriptionProductID());
	}
	
	public boolean purchaseMegaSubscription() {
		if (!megaSubscriptionEnabled()) return false;
		if (megaSubscriptionPurchased()) return false;
		// With an owned pro subscription and a configured upgrade product, the upgrade product is
		// bought instead of the full mega product. Otherwise mega is bought at full price.
		if (proToMegaSubscriptionEnabled() && proSubscriptionPurchased()) {
			return purchaseSubscriptionForProductID(proToMegaSubscriptionProductID());
		} else {
			return purchaseSubscriptionForProductID(megaSubscriptionProductID());
		}
	}
	
	public boolean megaSubscriptionEnabled() {
		return (megaSubscriptionProductID() != null) && (megaSubscriptionProductID().length() > 0);
	}
	
	public boolean megaSubscriptionPurchased() {
		// Outside coverage counts as owning mega whenever a mega product is configured.
		// Pro-to-mega then reports disabled and unpurchased, so purchaseMegaSubscription returns
		// false before buying.
		if (subscriptionCoveredByOutside()) {
			return megaSubscriptionEnabled();
		} 
        else {
    		// The purchase manager's own mega check is used here, not a lookup by product ID.
    		return (megaSubscriptionEnabled() && subscriptionPurchaseManager.megaPurchaseOkay());
		}
	}	
	
	public String megaSubscriptionProductID() {
		return getParamStringForKey(MegaSubscriptionPurchaseID, config.megaSubscriptionPurchaseID);
	}	
	
	
     
	public boolean userCanSeeMegaFeature(){
		// When login is required, the login result alone decides. None of the subscription, trial
		// or old-tour rules below apply.
		if (loginRequired) return getLoginSuccessful();
    	if (!subscriptionRequired()) return true;
    	if (subscriptionCoveredBySponsor()) return true;
    	if (subscriptionCoveredByOutside()) return true;
    	if (userUsingFreeTrial()) return true;
    	// A finished tour stays fully visible while userCanSeeOldTours is set.
    	if ((tour != null) && (tour.isOver) && (userCanSeeOldTours)) return true;
    	// With no mega product configured, the base subscription grants mega features.
    	if (megaSubscriptionEnabled()) {
    		return megaSubscriptionPurchased();
    	} else {
	    	return subscriptionPurchased();
    	}
    }
    	
	
    public static String MegaSubscriptionPurchaseID = "megaSubscriptionPurchaseID";
    public static String ProToMegaSubscriptionPurchaseID = "proToMegaSubscriptionPurchaseID";
	
	public boolean haveInitializedSubscriptionPurchase;
	
	public Config config = null;
	public Tour tour = null;
	
	public boolean userCanSeeOldTours = true;
	public boolean simulateTrialExpired = false;
	public boolean ignoreSubscriptions = false;
	
	private String purchaseHasBeenMadeAtSomePointKey() {
		// The key carries the subscription year, so a purchase in one year does not cancel the
		// trial offer in the next.
		return "purchaseHasBeenMadeAtSomePoint" + getSubscriptionYear();
	}
	
	private boolean purchaseHasBeenMadeAtSomePoint() {
		// The simulated expiry reports that no purchase was made, which removes the trial offer.
		if (simulateTrialExpired) return false;
		return UserDefaults.getInstance().getBoolean(purchaseHasBeenMadeAtSomePointKey(), false);
	}
	
	private void setPurchaseHasBeenMadeAtSomePoint(boolean state) {
		UserDefaults.getInstance().setBoolean(purchaseHasBeenMadeAtSomePointKey(), state);
	}
	
	public int daysOfFreeCoverageOffered() {
		// Any positive outside expiration time means no free trial is offered.
		if (subscriptionCoveredByOutsideExpirationTime() > 0) return 0;
		if (simulateTrialExpired) return 0;
		if (purchaseHasBeenMadeAtSomePoint()) return 0;
		return getParamIntForKey(Subscription_FreeTrialLength_Key, config.subscriptionNumFreeDays);
	}
	
	public int daysOfFreeCoverageUsed() {
		// The simulated expiry reports zero days used, but also zero days offered and left.
		if (simulateTrialExpired) return 0;
		// The count is stored per subscription product ID, so a different product ID starts again
		// from 0.
		String key = "FreeTrial_DaysUsed_" + subscriptionProductID();
		return UserDefaults.getInstance().getInt(key, 0);
	}
	
	void setDaysOfFreeCoverageUsed(int days) {
		String key = "FreeTrial_DaysUsed_" + subscriptionProductID();
		UserDefaults.getInstance().setInt(key, days);
	}
	
	
	public int daysOfFreeCoverageLeft() {
		if (simulateTrialExpired) return 0;
		// Clamped at 0. For example, 7 days offered and 10 used gives 0, not -3.
		return Math.max(0, daysOfFreeCoverageOffered() - daysOfFreeCoverageUsed());
	}

	
	
	/**
	 * This is a separate counter from days used, stored per product ID in the same way.
	 */
	public int daysOfFreeCoverageReported() {
		String key = "FreeTrial_DaysReported_" + subscriptionProductID();
		return UserDefaults.getInstance().getInt(key, 0);
	}
	
	public void setDaysOfFreeCoverageReported(int daysReported) {
		String key = "FreeTrial_DaysReported_" + subscriptionProductID();
		UserDefaults.getInstance().setInt(key, daysReported);
	}
	
	
	
	public static String Subscription_FreeTrialLength_Key = "freeTrialLength";
	
	public boolean userCanSeeStandingsFree = false;
	public boolean userCanSeeResultsFree = false;
	public boolean userCanSeeSummaryFree = false;
	public boolean userCanSeeInterviewsFree = false;
	public boolean userCanSeeVideosFree = false;
	public boolean userCanSeeTourVideosFree = false;
	public boolean userCanSeePhotosFree = false;
	public boolean userCanSeeCommentaryFree = false;
	
	public boolean userCanSeeRiderDataFree = false;
	public boolean userCanSeeTimeInBreaksFree = false;
	public boolean userCanSeeVideoReplayFree = false;
	public boolean userCanSeeLiveVideoFree = false;
	public boolean userCanSeeTimeTrialResultsFree = false;
	public boolean userCanSeeGpsFree = false;
	public boolean userCanSeeDataReplayFree = false;
	public boolean userCanSeeVirtualStandingsFree = false;
	public boolean userCanSeeAnalysisFree = false;
	public boolean userCanSeeProvisionalResultsFree = false;
	public boolean userCanSeeFantasyFree = false;
	public boolean userCanSeeStageWinsFree = false;
	public boolean userCanSeeSpecialtiesFree = false;
	
	public boolean analysisRequiresMega = true;
	public boolean dataReplayRequiresMega = true;
	public boolean virtualStandingsRequiresMega = true;
	public boolean provisionalResultsRequiresMega = false;
	public boolean riderDataRequiresMega = true;
	public boolean timeInBreaksRequiresMega = true;
	public boolean fantasyRequiresMega = true;
	public boolean stageWinsRequiresMega = true;
	public boolean specialtiesRequiresMega = false;
	
	public boolean loginRequired = false;
	public boolean liveUpdatesRequireLogin = false;
	
	private PurchaseManager videoPurchaseManager;
	private PurchaseManager subscriptionPurchaseManager;
	private PurchaseManager tipPurchaseManager;
	
	public boolean isSeasonUpgradeForProductID(String productID) {
		return subscriptionPurchaseManager.isSeasonUpgradeForProductID(productID);
	}
	
	public int subscriptionYearForProductID(String productID) {
		return subscriptionPurchaseManager.subscriptionYearForProductID(productID);
	}
	
	public boolean isRecurringSubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isRecurringSubscriptionForProductID(productID);
	}
	
	public boolean isMonthlySubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isMonthlySubscriptionForProductID(productID);
	}
	
	public boolean isYearlySubscriptionForProductID(String productID) {
		return subscriptionPurchaseManager.isYearlySubscriptionForProductID(productID);
	}
	
	
	public boolean isTeamUpgrade(String productID) {
		return subscriptionPurchaseManager.isTeamUpgrade(productID);
	}
	
	public boolean isProUpgrade(String productID) {
		return subscriptionPurchaseManager.isProUpgrade(productID);
	}
	
	public boolean isProToTeamUpgrade(String productID) {
		return subscriptionPurchaseManager.isProToTeamUpgrade(productID);
	}

	
	/**
	 * The subscription manager is asked first, then video, then tip. The result is null only if
	 * none of them knows the product.
	 */
	public String getPriceForProductID(String productID) {
		String result = subscriptionPurchaseManager.getPriceForProductID(productID);
		if (result == null) result = videoPurchaseManager.getPriceForProductID(productID);
		if (result == null) result = tipPurchaseManager.getPriceForProductID(productID);
		return result;
	}
		
	public String getIntroductoryPriceForProductID(String productID) {
		return subscriptionPurchaseManager.getIntroductoryPriceForProductID(productID);
	}

	public String getTitleForProductID(String productID) {
		return subscriptionPurchaseManager.getTitleForProductID(productID);
	}

	public String getDescriptionForProductID(String productID) {
		return subscriptionPurchaseManager.getDescriptionForProductID(productID);
	}

	
	private void todaysStageChanged(){
		recordFirstLiveTourID();
		updateTrialStatus();
		updateSbsStreamID();
		lookForIntermediateResults();
	}
	
	
	private boolean liveUpdatesEnabled;
	
	/*********
	 * figure out whether to show live updates
	 *********/
	private void initializeLiveUpdateStatus() {
		// The first matching branch wins. Several branches deliberately leave the current status
		// untouched.
		if (loginRequired) {
			setLiveUpdatesEnabled( (!liveUpdatesRequireLogin) || getLoginSuccessful() );
		} else if (!config.checkForSubscriptionPurchase) {
			//leave live update status unchanged
		} else if (ignoreSubscriptions) {
			//leave live update status unchanged
		} else if (userCanSeeOldTours && (tour != null) && (tour.isOver)) {
			//leave live update status unchanged
		} else if ((tour != null) && (tour.isFreeRace())) {
			setLiveUpdatesEnabled(  true );
		} else if (haveInitializedSubscriptionPurchase) {
			// A base subscriber without mega, on a bonus race still running, gets live updates
			// only during the free trial or when this tour is the first live tour recorded.
			if ((tour != null) && (!tour.isOver) && (tour.isBonusRace()) && subscriptionPurchased() && megaSubscriptionEnabled() && !megaSubscriptionPurchased()) {
				setLiveUpdatesEnabled( userUsingFreeTrial() || (tour.tour_id == getFirstLiveTourID()) );
		    } else if (userNeedsToBuySubscription()) {
		        setLiveUpdatesEnabled(  false );
		    }
		} else {
		    // Before the subscription purchase has initialized, loaded params with an empty
		    // product ID leave the status alone. If the params have not loaded, the purchase state
		    // is applied at once.
		    if (paramsHasLoaded && appParamsHasLoaded) {
		        if (subscriptionProductID().length() > 0) {
		             setLiveUpdatesEnabled( subscriptionPurchased() );
		        }
		    } else {
		        setLiveUpdatesEnabled( subscriptionPurchased() );
		    }
		}
	}
	
	/**
	 * The field is set before the refresh calls, because updateLiveUpdatesEnabled reads it.
	 * Turning updates off also unloads the tour's subscription data.
	 */
	private void setLiveUpdatesEnabled(boolean state){
		liveUpdatesEnabled = state;
		updateLiveUpdatesEnabled();
		updateVersionsDelay();
		lookForIntermediateResults();
		if((tour != null) && !liveUpdatesEnabled){
			tour.unloadSubscriptionData();
		}
	}	
	
	private void updateLiveUpdatesEnabled(){
		if(tour != null) {
			
			// Basic features are visible with live updates or when their free param is set.
			tour.userCanSeeStandings = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeStandingsFree", userCanSeeStandingsFree);
			tour.userCanSeeResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeResultsFree", userCanSeeResultsFree);
			tour.userCanSeeSummary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeSummaryFree", userCanSeeSummaryFree);
			tour.userCanSeeInterviews = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeInterviewsFree", userCanSeeInterviewsFree);

			tour.userCanSeeVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideosFree", userCanSeeVideosFree);
			tour.userCanSeeTourVideos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTourVideosFree", userCanSeeTourVideosFree);
			tour.userCanSeePhotos = liveUpdatesEnabled || getParamBooleanForKey("userCanSeePhotosFree", userCanSeePhotosFree);
			tour.userCanSeeCommentary = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeCommentaryFree", userCanSeeCommentaryFree);

			tour.userCanSeeVideoReplay = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeVideoReplayFree", userCanSeeVideoReplayFree);			
			tour.userCanSeeLiveVideo = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeLiveVideoFree", userCanSeeLiveVideoFree);			
			tour.userCanSeeTimeTrialResults = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeTimeTrialResultsFree", userCanSeeTimeTrialResultsFree);			
			tour.userCanSeeGps = liveUpdatesEnabled || getParamBooleanForKey("userCanSeeGpsFree", userCanSeeGpsFree);			
			
			// A free param grants these features even with live updates off. Otherwise they need
			// live updates plus one of: the trial, the feature not requiring mega, no mega product
			// configured, or mega access.
			tour.userCanSeeProvisionalResults = getParamBooleanForKey("userCanSeeProvisionalResultsFree", userCanSeeProvisionalResultsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !provisionalResultsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeRiderData = getParamBooleanForKey("userCanSeeRiderDataFree", userCanSeeRiderDataFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !riderDataRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeTimeInBreaks = getParamBooleanForKey("userCanSeeTimeInBreaksFree", userCanSeeTimeInBreaksFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !timeInBreaksRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeDataReplay = getParamBooleanForKey("userCanSeeDataReplayFree", userCanSeeDataReplayFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !dataReplayRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeVirtualStandings = getParamBooleanForKey("userCanSeeVirtualStandingsFree", userCanSeeVirtualStandingsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !virtualStandingsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeAnalysis = getParamBooleanForKey("userCanSeeAnalysisFree", userCanSeeAnalysisFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !analysisRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeFantasy = getParamBooleanForKey("userCanSeeFantasyFree", userCanSeeFantasyFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !fantasyRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeStageWins = getParamBooleanForKey("userCanSeeStageWinsFree", userCanSeeStageWinsFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !stageWinsRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			tour.userCanSeeSpecialties = getParamBooleanForKey("userCanSeeSpecialtiesFree", userCanSeeSpecialtiesFree) || (liveUpdatesEnabled && (userUsingFreeTrial() || !specialtiesRequiresMega || !megaSubscriptionEnabled() || userCanSeeMegaFeature()));
			
			
			tour.analysisRequiresMega = analysisRequiresMega;
			tour.dataReplayRequiresMega = dataReplayRequiresMega;
			tour.virtualStandingsRequiresMega = virtualStandingsRequiresMega;
			tour.provisionalResultsRequiresMega = provisionalResultsRequiresMega;
			tour.riderDataRequiresMega = riderDataRequiresMega;
			tour.timeInBreaksRequiresMega = timeInBreaksRequiresMega;
			tour.fantasyRequiresMega = fantasyRequiresMega;
			
			
			tour.megaSubscriptionEnabled = megaSubscriptionEnabled();	
			tour.userCanSeeMegaFeature = userCanSeeMegaFeature();
				
			tour.setUserCanSeeLiveData(userCanSeeLiveData());
		}
		
		// With no tour every loader stays enabled. A loader shared by two features runs if either
		// feature is visible, for example results for time in breaks.
		resultsLoader.setEnabled( (tour == null) || tour.userCanSeeResults || tour.userCanSeeTimeInBreaks );
		standingsLoader.setEnabled( (tour == null) || tour.userCanSeeStandings || tour.userCanSeeTimeInBreaks);  
		provisionalResultsLoader.setEnabled( (tour == null) || tour.userCanSeeProvisionalResults);  
		fantasyStandingsLoader.setEnabled( (tour == null) || tour.userCanSeeFantasy);  
		reportsLoader.setEnabled( (tour == null) || tour.userCanSeeSummary || tour.userCanSeeInterviews );
		playsLoader.setEnabled( (tour == null) || tour.userCanSeeCommentary || tour.userCanSeeDataReplay );
		photosLoader.setEnabled( (tour == null) || tour.userCanSeePhotos );
		videosLoader.setEnabled( (tour == null) || tour.userCanSeeVideos || tour.userCanSeeVideoReplay);
		tourVideosLoader.setEnabled( (tour == null) || tour.userCanSeeTourVideos);
		timeTrialResultsLoader.setEnabled( (tour == null) || tour.userCanSeeTimeTrialResults);
		gpsLoader.setEnabled( (tour == null) || tour.userCanSeeGps);
	}
	
	
	StandingsLoader standingsLoader;
	ProvisionalResultsLoader provisionalResultsLoader;
	FantasyStandingsLoader fantasyStandingsLoader;
	ResultsLoader resultsLoader;
	PlaysLoader playsLoader;
	ReportsLoader reportsLoader;
	PhotosLoader photosLoader;
	VideosLoader videosLoader;
	TourVideosLoader tourVideosLoader;
	GpsLoader gpsLoader;
	TimeTrialResultsLoader timeTrialResultsLoader;
	
	boolean paramsHasLoaded;
	boolean appParamsHasLoaded;
	
}
