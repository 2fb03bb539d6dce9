/*
 * Plays one video, either in an embedded VideoView or on a connected Cast receiver. setVideoURL is
 * the entry point: when casting is enabled it first tries startCast, and only when that returns
 * false does it point the local VideoView at the URL. Local playback moves the overlay through
 * three states (connecting spinner, video, message), driven by the MediaPlayer prepared,
 * completion and error callbacks. The Cast context, session, remote client, active flag and
 * finish-poll timer are set by startCast and released by stopCast, which onDestroy calls to detach
 * listeners and cancel the poll.
 */
package com.welnetra.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.welnetra.mobile.activities.ExpandedControlsActivity;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.GoogleVideoHelper;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.TaskUtils.ITask;

import java.util.Timer;

import org.json.JSONObject;

/**
 * Subclasses customise behaviour through the empty or trivial hooks onTouchEvent, castStarted,
 * castFinished, castDisconnected and the videoPlayer callbacks, and may swap layout_file before
 * the view is inflated.
 */
public class BaseVideoFragment extends BaseFragment {
	
	protected View containerView;
	protected VideoView _videoView;
	protected TextView messageView;
	protected String videoURL;
	protected String thumbnailURL;
	/**
	 * Set to true when a URI is handed to the VideoView and back to false in videoPlayerDone. This
	 * class only writes it; reading it is left to subclasses.
	 */
	protected boolean tryingToPlayVideo;
	protected ProgressBar progressView;
	protected View coverView;
	protected ImageView fullScreenView;
	/**
	 * A replacement layout must still contain the video container id, because getVideoView casts
	 * and uses it without a null check. Every other view lookup tolerates a missing view.
	 */
	protected int layout_file = R.layout.base_video_fragment_layout;
	
	private GoogleVideoHelper googleVideoHelper;
	
	private CastContext mCastContext;
	private CastSession mCastSession;
	private RemoteMediaClient mCastRemoteMediaClient;
	/**
	 * True from the moment a load is sent to the receiver until stopCast runs. While it is true,
	 * startCast returns true at once and loads nothing new.
	 */
	private boolean mCastActive = false;
	/**
	 * Repeating poll created by startCast, kept so that stopCast can cancel it.
	 */
	private Timer mCastDetectFinishedTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		containerView = inflater.inflate(layout_file, container, false);
		
		progressView = (ProgressBar)containerView.findViewById(R.id.base_video_fragment_layout_progress);
		if(progressView != null){
			// Multiplies the indeterminate spinner's drawable by white, tinting it without
			// replacing the drawable.
			progressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		}
		messageView = (TextView)containerView.findViewById(R.id.base_video_fragment_layout_message);
		if(messageView != null){
			// Makes plain web addresses in the message text tappable.
			messageView.setAutoLinkMask(Linkify.WEB_URLS);
		}
		if(messageView != null){
			// The listener returns true, so it consumes every touch and nothing reaches views
			// underneath. Only ACTION_DOWN calls the hook, so one tap fires it once.
			messageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
			        if(arg1.getAction() == MotionEvent.ACTION_DOWN){
			        	onTouchEvent();
			        }
					return true;
				}
			});
		}
		coverView = containerView.findViewById(R.id.base_video_fragment_layout_coverview);
		if(coverView != null){
			coverView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
			        if(arg1.getAction() == MotionEvent.ACTION_DOWN){
			        	onTouchEvent();
			        }
					return true;
				}
			});
		}
		fullScreenView = (ImageView)containerView.findViewById(R.id.base_item_full_screen);
		if(fullScreenView != null){
			// Same pattern as the message and cover views, but a tap here leaves for full-screen
			// playback.
			fullScreenView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
			        if(arg1.getAction() == MotionEvent.ACTION_DOWN){
			        	onTouchFullScreen();
			        }
					return true;
				}
			});
		}

		// Runs only after every view field has been assigned, so the base-class refresh can rely
		// on them.
		update();

		return containerView;
		
	}
	
	@Override
	public void onDestroy() {
		if(googleVideoHelper != null){
			googleVideoHelper.destroyGoogleImaSDK();
		}
		// Passing false detaches the Cast listeners and cancels the poll without calling update,
		// because the fragment is being torn down.
		stopCast(false);
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Dropping the references means a later getVideoView builds a fresh VideoView in the next
		// inflated layout, and hasVideoView reports false until then.
		containerView = null;
		progressView = null;
		messageView = null;
		coverView = null;
		fullScreenView = null;
		_videoView = null;
		super.onDestroyView();
	}
	
	protected boolean hasVideoView(){
		return (_videoView != null);
	}
	
	/**
	 * Creates the VideoView lazily and caches it. It returns null before onCreateContentView,
	 * after onDestroyView, or while the fragment is detached. The new view fills the video
	 * container, centred, and routes its player events to videoPlayerError, videoPlayerDone and
	 * videoPlayerReady.
	 */
	protected VideoView getVideoView() {
		if(_videoView != null){
			return _videoView;
		}
		if(containerView == null){
			return null;
		}
		if(getActivity() == null){
			return null;
		}
		_videoView = new VideoView(getActivity());
		MediaController controller = new MediaController(getActivity());
		controller.setAnchorView(_videoView);
		_videoView.setMediaController(controller);
		_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoPlayerError();
				// Returning false lets VideoView go on with its own default error handling after
				// videoPlayerError has run.
				return false;
			}
		});
		_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				 videoPlayerDone();
			}
		});
		_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlayerReady();
            }
		});
		((FrameLayout)containerView.findViewById(R.id.base_video_fragment_layout_video_container)).addView(
				_videoView, new FrameLayout.LayoutParams(
				    ViewGroup.LayoutParams.MATCH_PARENT,
				    ViewGroup.LayoutParams.MATCH_PARENT,
				    Gravity.CENTER));
		return _videoView;
	}
	
	protected void onTouchEvent(){
	
	}
	
	public void onTouchFullScreen() {
		// hasVideoView guards the pause, so a tap before any playback does not create a VideoView
		// as a side effect.
		if(hasVideoView()){
			getVideoView().pause();
		}
		// The stored videoURL is used here, so it is null if only Cast or id-based loading has
		// happened.
		FullScreenVideoActivity.playVideoClip(getActivity(), videoURL);
	}

	/**
	 * Resumes the embedded player whatever the request and result codes are. It pairs with the
	 * pause in onTouchFullScreen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(hasVideoView()){
        	getVideoView().resume();
        }
	}
	
	/**
	 * Builds the analytics action name. ("a.mp4", "News") gives "PlayVideoClip|||a.mp4|||News",
	 * ("a.mp4", "") gives "PlayVideoClip|||a.mp4", and a null or empty first argument gives null,
	 * which callers treat as "report nothing".
	 */
	protected String getPageViewNameBasedOnVideo(String videoURL, String videoTitle){
        if((videoURL != null) && (videoURL.length() > 0)){
        	if((videoTitle != null) && (videoTitle.length() > 0)){
        		return("PlayVideoClip|||" + videoURL + "|||" + videoTitle);
        	}else{
        		return("PlayVideoClip|||" + videoURL);
        	}
        }else{
    		return null;
    	}
	}
	
	/**
	 * The short overloads funnel into the twelve-argument form with empty content ids, so
	 * startCast's dai test is false and any cast goes by URL.
	 */
	protected void setVideoURL(String videoURL, String videoTitle, String videoThumbnailURL, boolean isLiveVideo){
		setVideoURL(videoURL, videoTitle, videoThumbnailURL, "", "", "", 0, 0, null, isLiveVideo, null, null);
	}
	
	protected void setVideoURL(String videoURL, String videoTitle, String videoThumbnailURL, long videoStreamDuration, boolean isLiveVideo){
		setVideoURL(videoURL, videoTitle, videoThumbnailURL, "", "", "", videoStreamDuration, 0, "", isLiveVideo, null, null);
	}
	
	/**
	 * This overload passes a null URL, so playback can only happen through an id-based cast. If
	 * that cast is not possible, the null check below makes the call do nothing.
	 */
	protected void setVideoURL(String videoTitle, String videoThumbnailURL,
			long videoStreamDuration, String videoContentSourceId, String videoId, String videoFixedAdTagParameters,
			JSONObject videoCustomData, String videoSwitchURLOnCastConnected) {
		setVideoURL(null, videoTitle, videoThumbnailURL, videoContentSourceId, videoId, videoFixedAdTagParameters, videoStreamDuration, 0, null, false, videoCustomData, videoSwitchURLOnCastConnected);
	}
	
	protected void setVideoURL(String videoURL, String videoTitle, String videoThumbnailURL, String videoContentSourceId, String videoId, String videoFixedAdTagParameters,
			long videoStreamDuration, long videoStartTime, String capltnonAapltonToken, boolean isLiveVideo, JSONObject videoCustomData, String videoSwitchURLOnCastConnected) {
		// Casting takes priority: when startCast succeeds, local playback is skipped entirely.
		if(Config.sCastEnabled){
			if(startCast(videoURL, videoTitle, videoThumbnailURL, videoContentSourceId, videoId, videoFixedAdTagParameters, videoStreamDuration, videoStartTime, capltnonAapltonToken, isLiveVideo, videoCustomData, videoSwitchURLOnCastConnected)){
		        String pageViewName = getPageViewNameBasedOnVideo(videoTitle, videoId);
		        if(pageViewName != null){
					Analytics.reportAction(pageViewName, "videoCastStart");
				}
				return;
			}
		}
		// getVideoView here also creates the VideoView on first use. A null result means no view
		// hierarchy exists to play into.
		if(videoURL == null || getVideoView() == null){
			return;
		}
		// The spinner and cover go up before the asynchronous prepare starts, and stay up until
		// videoPlayerStarted reveals the video.
		showConnectingMessage();
		this.videoURL = videoURL;
		this.thumbnailURL = videoThumbnailURL;
		
		tryingToPlayVideo = true;
		getVideoView().setVideoURI(Uri.parse(videoURL));
	}
	
	protected void setVideoMessage(String message){
		if(messageView != null){
			messageView.setText(message);
		}
	}
	
	protected void showVideoMessage(){
		if(messageView != null){
			messageView.setVisibility(View.VISIBLE);
		}
		if(coverView != null){
			coverView.setVisibility(View.VISIBLE);
		}
		if(progressView != null){
			progressView.setVisibility(View.INVISIBLE);
		}
		if(fullScreenView != null){
			fullScreenView.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showConnectingMessage(){
		if(progressView != null){
			progressView.setVisibility(View.VISIBLE);
		}
		if(coverView != null){
			coverView.setVisibility(View.VISIBLE);
		}
		if(messageView != null){
			messageView.setVisibility(View.INVISIBLE);
		}
		if(fullScreenView != null){
			fullScreenView.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showVideo(){
		if(coverView != null){
			coverView.setVisibility(View.INVISIBLE);
		}
		if(progressView != null){
			progressView.setVisibility(View.INVISIBLE);
		}
		if(messageView != null){
			messageView.setVisibility(View.INVISIBLE);
		}
		if(fullScreenView != null){
			fullScreenView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void videoPlayerError(){	
		videoPlayerDone();
	}
	
	protected void videoPlayerReady(){
		// Playback starts at once, but the cover is removed only 1500 ms later on the main thread.
		// The first frames therefore render behind it.
		getVideoView().start();
		TaskUtils.runTaskInMainThread(new VideoPlayerStartedTask(), 1500);
	}
	
	protected void videoPlayerStarted(){
		showVideo();
	}
	
	/**
	 * Returns the overlay to the message state. The text itself is set separately through
	 * setVideoMessage.
	 */
	protected void videoPlayerDone(){
		tryingToPlayVideo = false;
		showVideoMessage();
	}
	
	private class VideoPlayerStartedTask implements ITask {
		public VideoPlayerStartedTask(){
		}
		@Override
		public void run() {
			videoPlayerStarted();
		}
	}

	/* Cast Methods
	 * 
	 */
	
    public static boolean castIsConnected(Activity activity){
		// Returns true only when a shared context, a current session and a remote media client all
		// exist. It does not check whether any media is loaded.
		CastContext castContext = CastContext.getSharedInstance(activity);
		if(castContext == null){
			return false;
		}
	    CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
	    if(castSession == null){
	    	return false;
	    }
	    RemoteMediaClient castRemoteMediaClient = castSession.getRemoteMediaClient();
	    if(castRemoteMediaClient == null){
	    	return false;
	    }
		return true;
	}

    protected void showExpandedCastControls() {
    	Intent expandedControlsActivity = new Intent(getActivity(), ExpandedControlsActivity.class);
    	startActivity(expandedControlsActivity);
    }
    
	protected boolean castIsConnected(){
		return castIsConnected(getActivity());
	}
	
	protected boolean castIsActive(){
		return mCastActive;
	}
	
	/**
	 * Casts by URL. The caller's adTagParameters lands in the token slot, and no content ids are
	 * passed, so dai is false.
	 */
	protected boolean startCast( String videoURL, String videoTitle, String videoThumbnailURL, String adTagParameters, boolean isLiveVideo){
		return startCast(videoURL, videoTitle, videoThumbnailURL, null, null, null, 0, 0, adTagParameters, isLiveVideo, null, null);
	}
	
	protected boolean startCast( String contentSourceId, String videoId, String fixedAdTagParameters, String videoTitle, String videoThumbnailURL, boolean isLiveVideo, JSONObject videoCustomData, String videoSwitchURLOnCastConnected){
		return startCast(null, videoTitle, videoThumbnailURL, contentSourceId, videoId, fixedAdTagParameters, 0, 0, null, isLiveVideo, videoCustomData, videoSwitchURLOnCastConnected);
	}
	
	/**
	 * Returns false, so that the caller falls back to local playback, when there is neither a URL
	 * nor a complete id pair, when an id pair is given but the receiver lacks support, or when no
	 * context, session or remote client is available. Otherwise it loads the media, opens expanded
	 * controls and returns true.
	 */
	protected boolean startCast(String videoURL, String videoTitle, String videoThumbnailURL, String videoContentSourceId, String videoId, String videoFixedAdTagParamters, long videoStreamDuration, long videoStartTime, String captionAdophotoToken, boolean isLiveVideo, JSONObject videoCustomData, String videoSwitchURLOnCastConnected){
		if(mCastActive){
			return true;
		}
		// Clears listeners and any poll left over from an earlier cast before new ones are
		// registered.
		stopCast(false);
		
		boolean dai = ((videoContentSourceId != null) && (videoContentSourceId.length() > 0) && (videoId != null) && (videoId.length() > 0));
		if( (dai == false) && (videoURL == null || videoURL.length() == 0) ){
			return false;
		}
		if( (dai == true) && (Tracker.getInstance().castMediaReceiverSupportsDAI == false) ){
			return false;
		}
		
		// A failure to obtain the shared context is swallowed and treated the same as having no
		// Cast.
		try{
			mCastContext = CastContext.getSharedInstance(getActivity());
		}catch(Exception e){ }
		if(mCastContext == null){
			return false;
		}
	    mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
	    if(mCastSession == null){
	    	return false;
	    }
	    mCastRemoteMediaClient = mCastSession.getRemoteMediaClient();
	    if(mCastRemoteMediaClient == null){
	    	return false;
	    }
	    MediaInfo.Builder mediaInfoBuilder;
	    if(dai){
	    	mediaInfoBuilder = new MediaInfo.Builder(videoId, "ondemand://casting/" + videoId);
	    }else{
	    	mediaInfoBuilder = new MediaInfo.Builder(videoURL);
	    }
	    // The content type comes from the URL suffix. "clip.mp4" becomes video/mp4 and is always
	    // buffered. "live.m3u8" becomes the HLS type and is marked LIVE only when isLiveVideo is
	    // true. Id-based streams are always buffered HLS.
	    mediaInfoBuilder.setContentType( dai ? "application/x-mpegurl" : (videoURL.endsWith(".mp4") ? "video/mp4" : "application/x-mpegURL") );
	    mediaInfoBuilder.setStreamType( (dai || videoURL.endsWith(".mp4") || (isLiveVideo == false)) ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE );
	    MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
	    mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoTitle);
		// Without a thumbnail, a fixed cover image is attached so the receiver always has artwork.
		if((videoThumbnailURL != null) && (videoThumbnailURL.length() > 0)){
			mediaMetadata.addImage(new WebImage(Uri.parse(videoThumbnailURL)));
		}else{
			mediaMetadata.addImage(new WebImage(Uri.parse("http://media.example/images/videos/cover.jpg")));
		}
		mediaInfoBuilder.setMetadata(mediaMetadata);
	    // A zero or negative duration is left unset.
	    if(videoStreamDuration > 0){
	    	mediaInfoBuilder.setStreamDuration(videoStreamDuration);
	    }
		// For URL casts this stays an empty object; it is filled only for id-based streams.
		JSONObject customData = new JSONObject();
	    if(dai){
		    // Any JSON exception abandons the remaining keys, but the keys already put are still
		    // sent.
		    try{
				//video-specific values
			    customData.put("contentSourceId", videoContentSourceId);
			    customData.put("videoId", videoId);
				//platform values
			    customData.put("senderPlatform", "Android" );
			    //profile values
			    if((SbsVideoHelper.sbsUserID != null) && (SbsVideoHelper.sbsUserID.length() > 0)){
				    customData.put("janrainId", SbsVideoHelper.sbsUserID);
			    }
			    if((videoSwitchURLOnCastConnected != null) && (videoSwitchURLOnCastConnected.length() > 0)){
				    customData.put("fallbackUrl", videoSwitchURLOnCastConnected);
			    }
			    // SbsVideoHelper merges the caller's custom data with the fixed ad-tag parameters.
			    JSONObject adTagParameters = SbsVideoHelper.createAdTagParameters(videoCustomData, videoFixedAdTagParamters);
			    customData.put("adTagParameters", adTagParameters);
			    //other values
				if(videoCustomData != null){
					if(videoCustomData.opt("oztam") != null){
						customData.put("oztam", videoCustomData.get("oztam"));
					}
					if(videoCustomData.opt("videoItem") != null){
						customData.put("videoItem", videoCustomData.get("videoItem"));
					}
					if(videoCustomData.get("conviva") != null){
						customData.put("conviva", videoCustomData.get("conviva"));
					}
				}
		    }catch(Exception e){}
	    }
	    mediaInfoBuilder.setCustomData(customData);
	    MediaInfo mediaInfo = mediaInfoBuilder.build();
	    MediaLoadOptions.Builder mediaLoadOptionsBuilder = new MediaLoadOptions.Builder();
	    // The receiver starts playing on its own, from videoStartTime, as soon as the load
	    // completes.
	    mediaLoadOptionsBuilder.setAutoplay(true);
	    mediaLoadOptionsBuilder.setPlayPosition(videoStartTime);
	    // The session id goes along as load credentials only when it is non-empty.
	    if((SbsVideoHelper.sbsSessionID != null) && (SbsVideoHelper.sbsSessionID.length() > 0)){
	    	mediaLoadOptionsBuilder.setCredentials(SbsVideoHelper.sbsSessionID);
	    }
	    MediaLoadOptions mediaLoadOptions = mediaLoadOptionsBuilder.build();
		// Both listeners are registered before the load, so a session that ends mid-load still
		// reaches castDisconnected. stopCast removes them.
		mCastContext.getSessionManager().addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
	    mCastRemoteMediaClient.addListener(mCastRemoteMediaListener);
		mCastRemoteMediaClient.load(mediaInfo, mediaLoadOptions);
		mCastActive = true;
		showExpandedCastControls();
		// If a subclass's castStarted returns true, it takes over: no update runs and no finish
		// poll is scheduled.
		if(castStarted()){
			return true;
		}
		update();
		// poll the remote player to detect when playback has finished
		mCastDetectFinishedTimer = TaskUtils.runTaskInMainThread(new ITask() {
			@Override
			public void run() {
				if(mCastActive == false){
					return;
				}
				MediaStatus mediaStatus = mCastRemoteMediaClient.getMediaStatus();
				if(mediaStatus == null){
					return;
				}
				int playerState = mediaStatus.getPlayerState();
				int idleReason = mediaStatus.getIdleReason();
				if( (playerState == MediaStatus.PLAYER_STATE_IDLE) && (idleReason == MediaStatus.IDLE_REASON_FINISHED) ){
					castFinished();
				}
			}
		}, 5000, 5000);
		return true;
	}
	
	protected void castFinished(){
		stopCast();
	}
	
	protected void castDisconnected(){
		stopCast();
	}
	
	protected void stopCast(){
		stopCast(true);
	}
	
	/**
	 * Every step is null-checked, so this can run when no cast was ever started, and any exception
	 * is swallowed. The context, session and client fields stay set; only the listeners, timer and
	 * active flag are cleared.
	 */
	protected void stopCast(boolean udpateFragment){
		try{
			if(mCastRemoteMediaClient != null){
				mCastRemoteMediaClient.removeListener(mCastRemoteMediaListener);
			}
			if(mCastContext != null){
				mCastContext.getSessionManager().removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
			}
			if(mCastDetectFinishedTimer != null){
				mCastDetectFinishedTimer.cancel();
			}
			mCastDetectFinishedTimer = null;
			mCastActive = false;
			
			if(udpateFragment){
				update();
			}
		}catch(Exception e){ }
	}
	
	/**
	 * Default hook: returning false keeps the base update and finish polling in startCast.
	 */
	protected boolean castStarted(){
		return false;
	}
	
	/**
	 * Start failure, session end and resume failure all lead to castDisconnected and so to
	 * stopCast. The connected callbacks and the starting, ending, resuming and suspended events do
	 * nothing.
	 */
	private SessionManagerListener mCastSessionManagerListener = new SessionManagerListener<CastSession>() {
		  @Override
		  public void onSessionStarting(CastSession session) {}
		  @Override
		  public void onSessionStarted(CastSession session, String sessionId) {
		    onApplicationConnected(session);
		  }
		  @Override
		  public void onSessionStartFailed(CastSession session, int error) {
		    onApplicationDisconnected();
		  }
		  @Override
		  public void onSessionEnding(CastSession session) {}
		  @Override
		  public void onSessionEnded(CastSession session, int error) {
		    onApplicationDisconnected();
		  }
		  @Override
		  public void onSessionResuming(CastSession session, String sessionId) {}
		  @Override
		  public void onSessionResumed(CastSession session, boolean wasSuspended) {
		    onApplicationConnected(session);
		  }
		  @Override
		  public void onSessionResumeFailed(CastSession session, int error) {
		    onApplicationDisconnected();
		  }
		  @Override
		  public void onSessionSuspended(CastSession session, int reason) {}
		  private void onApplicationConnected(CastSession castSession) {
		  }
		  private void onApplicationDisconnected() {
			  castDisconnected();
		  }
		};

    /**
     * Every callback is empty, so the end of playback is detected only by the poll in startCast.
     */
    private RemoteMediaClient.Listener mCastRemoteMediaListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {}
        @Override
        public void onMetadataUpdated() {}
        @Override
        public void onQueueStatusUpdated() {}
        @Override
        public void onPreloadStatusUpdated() {}
        @Override
        public void onSendingRemoteMediaRequest() {}
        @Override
        public void onAdBreakStatusUpdated() {}
    };
	
}
