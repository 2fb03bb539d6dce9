package com.welnetra.mobile.model;

import android.content.Intent;
import com.welnetra.mobile.util.PurchaseManager;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import java.util.ArrayList;
import java.util.TimerTask;

public class Tracker extends EventDispatcher{	
	/**
	 * These strings are keys for values kept in UserDefaults across runs; changing them makes
	 * saved values unreadable under the new key.
	 */
	private static String SubscriptionCoveredByOutsideExpirationTimeKey = "subscriptionCoveredByOutsideExpirationTime";
	private static String SubscriptionCoveredByOutsideLastTimeKey = "subscriptionCoveredByOutsideLastTimeKey";
	public Tour tour = null;
	public boolean configLoaded = false;
	TourLoader tourLoader;
	StandingsLoader standingsLoader;
	ProvisionalResultsLoader provisionalResultsLoader;
	FantasyStandingsLoader fantasyStandingsLoader;
	FantasyStandingsLoader fantasySeasonStandingsLoader;
	ResultsLoader resultsLoader;
	PlaysLoader playsLoader;
	ReportsLoader reportsLoader;
	PhotosLoader photosLoader;
	VideosLoader videosLoader;
	TourVideosLoader tourVideosLoader;
	BreakInfosLoader breakInfosLoader;
	TimeTrialResultsLoader timeTrialResultsLoader;
	TweetsLoader twitterLoader;
	private PurchaseManager videoPurchaseManager;
	private PurchaseManager subscriptionPurchaseManager;
	
	private String getConfigURL(){
		return "bundle://config.xml";
	}
	
	// activity results are not consumed by the tracker
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent){
		return false;
	}
	
	class VideoPurchaseListener implements IEventListener {
		public void handleEvent(Event event){
			// When the purchase is not okay the video status is left as it was.
			if( videoPurchaseManager.purchaseOkay() ){
				setVideoPurchaseStatus(3);
			}
		}
	}
	
	class GeoForVideoPurchaseHandler implements IEventListener{
		public void handleEvent(Event event){
			// Only a loaded result updates the rules; other geo events are ignored here.
			if( event.type.equals("GeoChecker_Loaded") ) {
				updateVideoPurchaseRules();
			}
		}
	}
	
	//==============================================================================
	// Subscription things
	//==============================================================================
	public void setSubscriptionCoveredByOutsideExpirationTime(long expirationTime) {
		UserDefaults.getInstance().setLong(SubscriptionCoveredByOutsideExpirationTimeKey, expirationTime);
		// The expiration time is written before this check runs, and both branches set a status,
		// dispatch an event and record the outside state in that order.
		if(subscriptionCoveredByOutside() == true ){ // active purchase
			setSubscriptionPurchaseStatus(3);
			dispatchEvent(new Event("Tracker_SubscriptionPurchaseSuccessful"));
			recordThatOutsideIsActive(true);
		} else { // not a valid purchase
			setSubscriptionPurchaseStatus(1);
			dispatchEvent( new Event("Tracker_SubscriptionExpired") );
			recordThatOutsideIsActive(false);
		}
	}
	// remembers the outside coverage state and reports when it goes from active to inactive
	void recordThatOutsideIsActive(boolean active){
		boolean wasActive = UserDefaults.getInstance().getBoolean(SubscriptionCoveredByOutsideLastTimeKey, false);
		UserDefaults.getInstance().setBoolean(SubscriptionCoveredByOutsideLastTimeKey, active);
		// Only a change from true to false dispatches; repeated false calls, or a change to true,
		// stay silent.
		if(wasActive == true && active==false){
			dispatchEventOnMainThread("Tracker_OutsideSubscriptionExpired");
		}
	}
	
	private class SubscriptionTransactionCompletedListener implements IEventListener{
		public void handleEvent(Event event)	{
			// The status changes only when the purchase is okay, but the completed event is
			// dispatched in either case.
			if( subscriptionPurchaseManager.purchaseOkay() )
				setSubscriptionPurchaseStatus(3);
			dispatchEvent("Tracker_SubscriptionTransactionCompleted");
		}
	}
	private class SubscriptionPurchaseSuccessfulListener implements IEventListener{
		public void handleEvent(Event event)	{
			// The purchase is recorded before listeners are told it succeeded; restore success
			// does the same.
			setPurchaseHasBeenMadeAtSomePoint(true);
			dispatchEvent("Tracker_SubscriptionPurchaseSuccessful");
		}
	}
	private class SubscriptionPurchaseFailedListener implements IEventListener{
		public void handleEvent(Event event)	{
			dispatchEvent("Tracker_SubscriptionPurchaseFailed");
		}
	}
	private class SubscriptionRestoreSuccessfulListener implements IEventListener{
		public void handleEvent(Event event)	{
			setPurchaseHasBeenMadeAtSomePoint(true);
			dispatchEvent("Tracker_SubscriptionRestoreSuccessful");
		}
	}
	private class SubscriptionRestoreFailedListener implements IEventListener{
		public void handleEvent(Event event)	{
			dispatchEvent("Tracker_SubscriptionRestoreFailed");
		}
	}
	
	class TipPurchaseListener implements IEventListener{
		public void handleEvent(Event event)	{
			dispatchEvent("Tracker_TipTransactionCompleted");
		}
	}

	
	private class SubscriptionReturnedListener implements IEventListener{
		public void handleEvent(Event event){
			// Any exception from the purchase check or the dispatch is swallowed, so a throw
			// leaves the status and listeners untouched from that point on.
			try{
				if( subscriptionPurchaseManager.purchaseOkay() == false ){
					setSubscriptionPurchaseStatus(1);
					dispatchEvent("Tracker_SubscriptionReturned");
				}
			}catch(Exception e){}
		}
	}
	private class SubscriptionExpiredListener implements IEventListener{
		public void handleEvent(Event event)	{
			// This dispatches before it sets the status, the reverse of the order in
			// SubscriptionReturnedListener.
			try{
				if( subscriptionPurchaseManager.purchaseOkay() == false ){
					dispatchEvent("Tracker_SubscriptionExpired");
					setSubscriptionPurchaseStatus(1);
				}
			}catch(Exception e){}
		}
	}
	private class SubscriptionDetailsListener implements IEventListener{
		public void handleEvent(Event event){
			dispatchEvent("Tracker_SubscriptionDetailsAvailable");
		}
	}
	
	private class  TodaysStageChangedListener implements IEventListener{
		public void handleEvent(Event event){
			todaysStageChanged();
		}
	}
	
	//==============================================================================
	// Stage Handlers
	//==============================================================================
	class StageDataHandler implements IEventListener{
		public void handleEvent(Event event){
			// Every event is cast to StageEvent before its type is checked, so a plain Event given
			// to this handler throws ClassCastException. Types that match no branch are ignored.
			StageEvent stageEvent = (StageEvent)event;
			if( stageEvent.type.equals("Stage_PlaysRequested") ){ 
				playsLoader.loadPlays(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PlaysUnloaded") ){ 
				playsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ReportsRequested") ){ 
				reportsLoader.loadReports(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ReportsUnloaded") ){ 
				reportsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PhotosRequested") ){ 
				photosLoader.loadPhotos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_PhotosUnloaded") ){ 
				photosLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_VideosRequested") ){ 
				videosLoader.loadVideos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_VideosUnloaded") ){ 
				videosLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_BreakInfosRequested") ){ 
				breakInfosLoader.loadBreakInfos(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_TimeTrialResultsRequested") ){ 
				timeTrialResultsLoader.loadTimeTrialResults(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_TimeTrialResultsUnloaded") ){ 
				timeTrialResultsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ResultsRequested") ){ 
				resultsLoader.loadResults(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_ResultsUnloaded") ){ 
				resultsLoader.unloaded(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_StandingsRequested") ){ 
				standingsLoader.loadStandingsForStage(stageEvent.stage);
			}
			else if( stageEvent.type.equals("Stage_StandingsUnloaded") ){ 
				standingsLoader.standingsUnloadedForStage(stageEvent.stage);
			}
			else if(stageEvent.type.equals("Course_RouteRequested")){
				tourLoader.routeRequested(stageEvent.stage);
			}
			else if(stageEvent.type.equals("Course_RouteUnloaded")){
				tourLoader.routeUnloaded(stageEvent.stage);
			}
		}
	}
	class StageLoaderHandler implements IEventListener{
		public void handleEvent(Event event)	{
			// The same cast happens here before the type check, so this handler must receive only
			// StageEvents.
			Stage stage = ((StageEvent)event).stage;
			if( event.type.equals("GpsLoader_Gpsloaded") ){ 
				stage.riderGroupsLoaded((ArrayList) event.data);
			}
			else if( event.type.equals("PhotosLoader_PhotosLoaded") ){ 
				stage.photosLoaded( (Photo.Photos)event.data );
			}
			else if( event.type.equals("PlaysLoader_PlaysLoaded") ){ 
				stage.playsLoaded( (Play.Plays)event.data );
			}
			else if( event.type.equals("ReportsLoader_ReportsLoaded") ){ 
				stage.reportsLoaded( (Report.Reports)event.data );
			}
			else if( event.type.equals("ResultsLoader_ResultsLoaded") ){ 
				stage.resultsLoaded( (Results)event.data );
			}
			else if( event.type.equals("TimeTrialResultsLoader_TimeTrialResultsLoaded") ){ 
				stage.timeTrialResultsLoaded( (TimeTrialResults)event.data );
			}
			else if( event.type.equals("VideosLoader_VideosLoaded") ){ 
				stage.videosLoaded( (Video.Videos)event.data );
			}
			else if( event.type.equals("BreakInfosLoader_BreakInfosLoaded") ){ 
				stage.breakInfosLoaded( (BreakInfo.BreakInfos)event.data );
			}
			else if(event.type.equals("TourLoader_RouteLoaded")){
				stage.course.setRoute((CoursePoint[])event.data);
			}
		}
	}
	
	//==============================================================================
	// Loading Handlers
	//==============================================================================
	class LoadingHandler implements IEventListener{
		public void handleEvent(Event event)	{
			// Unlike the other handlers, these type checks ignore case.
			if( event.type.equalsIgnoreCase("Config_Error") ){ 
				configError();
			}
			else if( event.type.equalsIgnoreCase("Config_Loaded") ){
				configLoaded();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Error") ){
				versionsManagerError();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Loaded") ){ 
				versionsManagerLoaded();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_Updated") ){ 
				versionsManagerUpdated();
			}
			else if( event.type.equalsIgnoreCase("VersionsManager_UpdatingFile") ){ 
				versionsManagerUpdatingFile();
			}
			else if( event.type.equalsIgnoreCase("TourLoader_Error") ){
				tourError();
			}
			else if( event.type.equalsIgnoreCase("TourLoader_Loaded") ){ 
				tourLoaded();
			}
		}
	}
	class TourDataHandler implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("Tour_StandingsRequested") ){ 
				standingsLoader.loadStandings();
			}
			else if( event.type.equals("Tour_StandingsRequestedForStage") ){ 
				standingsLoader.loadTourStandingsForStage((Stage)event.data);
			}
			else if( event.type.equals("Tour_StandingsUnloaded") ){ 
				standingsLoader.standingsUnloaded();
			}
			else if( event.type.equals("Tour_ProvisionalResultsRequested") ){ 
				provisionalResultsLoader.loadResults();
			}
			else if( event.type.equals("Tour_FantasyStandingsRequested") ){ 
				// One request starts both the race and the season fantasy loads.
				fantasyStandingsLoader.loadStandings();
				fantasySeasonStandingsLoader.loadSeasonStandings();
			}
			else if( event.type.equals("Tour_TweetsRequested") ){ 
				twitterLoader.loadHandle("tweets");//hard coded handle
			}
			else if( event.type.equals("Tour_TweetsUnloaded") ){ 
				twitterLoader.unloaded();
			}
			else if(event.type.equals("Tour_VideosRequested")){
				tourVideosLoader.loadVideos();
			}
		}
	}
	class TourVideosLoaderHandler implements IEventListener{
		public void handleEvent(Event event){
			if(event.type.equals("VideosLoader_VideosLoaded")){
				// tour starts as null, so this handler and the tour handlers below throw
				// NullPointerException if an event arrives before tour is set.
				tour.videosLoaded((ArrayList)event.data);
			}
		}
	}
	/**
	 * The stage branch casts to StageEvent; the tour branch does not need one.
	 */
	class StandingsLoaderHandler implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("StandingsLoader_StandingsLoaded") ){ 
				tour.standingsLoaded( (Standings)event.data );
			}
			else if( event.type.equals("StandingsLoader_StageStandingsLoaded") ){ 
				((StageEvent)event).stage.standingsLoaded( (Standings)event.data );
			}
		}
	}
	class ParamsListener implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("KeyValueLoader_Error") ){ 
				paramsError();
			}
			else if( event.type.equals("KeyValueLoader_Loaded") ){
				paramsLoaded();
			}
			else if( event.type.equals("KeyValueDictionary_Changed") ){ 
				paramsChanged();
			}
		}
	}
	class ProvisionalResultsLoaderHandler implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("ProvisionalResultsLoader_ProvisionalResultsLoaded") ){ 
				tour.provisionalResultsLoaded((ProvisionalResults)event.data);
			}
		}
	}
	class RouteLoaderHandler implements IEventListener{
		public void handleEvent(Event event){
			Stage stage = ((StageEvent)event).stage;
			if( event.type.equals("TourLoader_RouteLoaded") ){
				stage.course.setRoute( (CoursePoint[])event.data );
			}
			else if( event.type.equals("TourLoader_RouteEmpty") ){
				stage.course.setRouteLoadedButEmpty();
			}
		}
	}
	class GeoListener implements IEventListener{
		public void handleEvent(Event event){
			if( event.type.equals("GeoChecker_Error") ){ 
				geoError();
			}
			else if( event.type.equals("GeoChecker_Loaded") ){
				geoLoaded();
			}
		}
	}
	class AppParamsListener implements IEventListener{
		public void handleEvent(Event event)	{
			if( event.type.equals("KeyValueLoader_Loaded") ){
				appParamsLoaded();
			}
			else if( event.type.equals("KeyValueDictionary_Changed") ){
				appParamsChanged();
			}
			else if( event.type.equals("KeyValueLoader_Error") ){
				appParamsError();
			}
		}
	}
	/**
	 * Both fantasy handlers check the same event type, so which one runs depends only on the
	 * loader it is registered with.
	 */
	class FantasyStandingsLoaderHandler implements IEventListener{//does not do season standings
		public void handleEvent(Event event){
			if( event.type.equals("FantasyStandingsLoader_StandingsLoaded") ){
				tour.fantasyStandingsLoaded(((FantasyStandings)event.data));
			}
		}
	}
	class FantasySeasonStandingsLoaderHandler implements IEventListener{//does not do race standings
		public void handleEvent(Event event){
			if( event.type.equals("FantasyStandingsLoader_StandingsLoaded") ){
				tour.fantasySeasonStandingsLoaded((FantasyStandings)event.data);
			}
		}
	}

	class TickTockHandler implements IEventListener {
		public void handleEvent(Event event){
			// The four updates run in this order on every tick, with today's stage first.
			updateTodaysStage();
			updateVersionsDelay();
			updateFantasyRegistration();
			lookForServerIssues();
		}
	}
	
	class TickTockTask extends TimerTask {
	    /**
	     * This runs on the Timer's thread and only forwards the tick with
	     * dispatchEventOnMainThread; the work is done by TickTockHandler.
	     */
	    public void run() {
	    	dispatchEventOnMainThread(new Event("Tracker_TickTock"));
	    }
	}

}
