/*
 * Runs full-screen video playback, starting from static launchers that pack their settings into
 * Intent extras. onCreate (or onNewIntent) reads these extras through processIntentValues and then
 * picks a route: a background SbsVideoHelper lookup when a live asset key or DAI IDs are present,
 * GoogleVideoHelper for a VAST URL, or startVideoPlayer directly. startVideoPlayer plays an
 * optional preroll first; onCompletion then moves on to the main video, and playThisVideo sends
 * each URL to a YouTube, Dailymotion or VideoPlayer surface. Static _isActive, _lastActiveTime and
 * sActivityDoneListener are shared between the launchers and the running instance. While resumed,
 * a one-minute timer and Tracker param changes re-check whether a live stream should close.
 */
package com.welnetra.mobile.activities;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dailymotion.android.player.sdk.PlayerWebView;
import com.welnetra.mobile.fragments.LiveVideoFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Advertisement;
import com.welnetra.mobile.model.Config;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.Video;
import com.welnetra.mobile.util.Analytics;
import com.welnetra.mobile.util.GoogleVideoHelper;
import com.welnetra.mobile.util.NetUtils;
import com.welnetra.mobile.util.SbsVideoHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.YouTubeParser;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.VideoPlayer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Also used as the MediaPlayer completion listener: the VideoPlayer callback calls
 * onCompletion(null) directly, which advances from preroll to main video or finishes.
 */
public class FullScreenVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SbsVideoHelper.Callback {

	/**
	 * Extra keys shared by the launchers and processIntentValues. Boolean settings travel as the
	 * strings "true"/"false" and are read with equals("true"), so a missing or other value counts
	 * as false.
	 */
	public static String VideoURL = "FullScreenActivity_VideoURL";
	public static String PrerollInfo = "FullScreenActivity_PrerollInfo";
	public static String GoogleVastURL = "FullScreenActivity_GoogleVastURL";
	public static String DaiCmsID = "FullScreenActivity_DaiCmsID";
	public static String DaiVideoID = "FullScreenActivity_DaiVideoID";
	public static String DaiIuValue = "FullScreenActivity_DaiIuValue";
	public static String IsLive = "FullScreenActivity_IsLive";
	public static String IsReplay = "FullScreenActivity_IsReplay";
	public static String HideControls = "FullScreenActivity_HideControls";
	public static String Title = "FullScreenActivity_Title";
	public static String MpxID = "FullScreenActivity_MpxID";
	public static String ReplayStageIndex = "FullScreenActivity_ReplayStageIndex";
	public static String LiveStageName = "FullScreenActivity_LiveStageName";
	public static String LiveStageIndex = "FullScreenActivity_LiveStageIndex";
	public static String LiveAssetKey = "FullScreenActivity_LiveAssetKey";
	/**
	 * When true, processIntentValues hides playback controls for every live stream, whatever the
	 * HideControls extra says.
	 */
	public static boolean hideVideoControlsWhenLive = false;

	/**
	 * Every launcher targets this class object, so reassigning it sends all launches to another
	 * Activity class.
	 */
	public static Class<?> fullScreenVideoActivityClass = FullScreenVideoActivity.class;

	/**
	 * Static handoff of the done listener: the private playVideoClip stores it, and onCreate
	 * copies it into doneListener and clears it, so only the next created instance receives it.
	 */
	static IEventListener sActivityDoneListener;
	protected IEventListener doneListener;

	/**
	 * Set true by each launcher before the activity starts and false in onDestroy.
	 */
	private static boolean _isActive;
	// If we stopped playing a video less than a second ago, we still call it
	// active.
	private static long _lastActiveTime;

	protected Advertisement preroll;
	protected String googleVastURL;
	protected String daiCmsID;
	protected String daiVideoID;
	protected String daiIuValue;
	protected String videoURL;
	protected String videoTitle;
	protected String videoMpxID;
	protected boolean isReplay;
	protected Boolean hideControls;
	protected Stage replayStage;
	protected String liveStageName;
	protected int liveStageIndex;
	protected boolean isLive;
	protected String liveAssetKey;

	/**
	 * Set in onCreate only on API 26+ devices that report the picture-in-picture feature; later
	 * used to restore the PiP button after ads or after leaving PiP.
	 */
	protected boolean pipIsAvailable;
	private boolean isInPictureInPictureMode;
	/**
	 * Set in pipTouched and not cleared here. From then on, onPause and onResume return right
	 * after their super calls so playback keeps running in the PiP window.
	 */
	private boolean hasSwitchedToPictureInPicture;
	/**
	 * These two flags remember the requested overlay state even while videoView is null, so
	 * createVideoPlayer can apply it once the player exists.
	 */
	private boolean showingLiveText = false;
	private boolean showingPipButton = false;

	private VideoPlayer videoView;
	private int seekPositionOnPause = 0;
	private Timer updateTimer;
	/**
	 * Set by finish() so that player errors raised while tearing down do not call finish again.
	 */
	private boolean ignoreErrors = false;
	/**
	 * Only read in createGoogleVideoHelper; while false, the helper gets no pause/play overlay
	 * view.
	 */
	private boolean supportPlayPause = false;
	/**
	 * Once-only guards so loaded/started analytics fire a single time, even though both
	 * VideoPlayer and GoogleVideoHelper can report a start.
	 */
	private boolean haveReportedVideoLoaded = false;
	private boolean haveReportedVideoStarted = false;
	/**
	 * Counts helper ChapterComplete events; the first one is not reported.
	 */
	private int videoChapterCompleteCount = 0;
	private GoogleVideoHelper googleVideoHelper;
	/**
	 * isVastVideo plus vastHasStartedMainVideo keep player errors during the VAST ad phase from
	 * closing the activity. isDaiVideo suppresses VideoPlayer start reports and makes
	 * backgrounding the app finish the activity.
	 */
	private boolean isVastVideo;
	private boolean isDaiVideo;
	private boolean vastHasStartedMainVideo;
	private WebView webView;
	private PlayerWebView dailyMotionPlayer;
	private YouTubeParser parser;

	private View backgroundView;
	private Timer daiVideoStartTimer;

	private VideosLoadedHandler videosLoadedHandler = new VideosLoadedHandler();
	private ParamsChangedHandler paramsChangedHandler = new ParamsChangedHandler();
	private IEventListener youTubeParserListener = new YouTubeParserListener();
	private SbsVideoHelper sbsVideoHelper = new SbsVideoHelper();
	/**
	 * Guard that makes startVideoPlayer run at most once per intent; onNewIntent resets it.
	 */
	private boolean hasPlayed;
	/**
	 * Deadline after which HideProgressTask hides the spinner even if nothing is playing; reset on
	 * every showProgress(true).
	 */
	private long timeToJustHideIt;

	/**
	 * Observes the whole process lifecycle, not just this activity, so ON_STOP means the app went
	 * to the background. It is registered in onCreate and removed in onDestroy.
	 */
	private LifecycleObserver lifecycleObserver = new LifecycleObserver() {
		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		void onStopped() {
			try {
				// If we're backgrounded during a DAI video, finish activity.
				if (isDaiVideo) {
					finish();
				}
			} catch (Throwable e) {
				// Ignore.
			}
		}
	};

	/**
	 * Counts as active for 1000 ms after onDestroy stamps _lastActiveTime. Example: destroyed at
	 * 5000 ms, a call at 5600 gives 600 < 1000, so true; a call at 6000 gives false.
	 */
	public static boolean isOrJustWasActive() {
		return _isActive || System.currentTimeMillis() - _lastActiveTime<1000L;
	}
	
	/**
	 * Registered on Tracker_ParamsChanged in onResume, so a remote param change such as killVideo
	 * takes effect at once rather than at the next timer tick.
	 */
	private class ParamsChangedHandler implements IEventListener {
		public void handleEvent(Event evt) {
			checkVideoLive();
		}
	}

	/**
	 * Polls every 500 ms and hides the spinner once videoView is playing or the deadline has
	 * passed. Example: showProgress(true) at t=0 sets the deadline to 20000, so a stalled stream
	 * loses its spinner at the first check after 20 s. Each showProgress(true) starts its own
	 * chain.
	 */
	private class HideProgressTask implements TaskUtils.ITask {
		public void run() {
			if(System.currentTimeMillis()>timeToJustHideIt) {
				showProgress(false);
			}
			else if(videoView != null && videoView.isPlaying())
				showProgress(false);
			else
				TaskUtils.runTaskInMainThread(new HideProgressTask(), 500);
		}
	}
	
	/**
	 * Launcher for live streams. It always writes the stage index and IsLive. The DAI IU value
	 * comes from the live Tracker key when liveAssetKey is non-empty and from the standard key
	 * otherwise, and is written as "" if the lookup returns null.
	 */
	public static void playVideo(Activity activity, Advertisement preroll, String googleVastURL, String videoUrl, boolean isLive, String liveStageName, int liveStageIndex, String liveAssetKey) {
		_isActive = true;
		Intent intent = new Intent(activity.getApplicationContext(), fullScreenVideoActivityClass);
		if (preroll != null)
			intent.putExtra(PrerollInfo, preroll.toInfoString());
		if (googleVastURL != null)
			intent.putExtra(GoogleVastURL, googleVastURL);
		if (liveStageName != null)
			intent.putExtra(LiveStageName, liveStageName);
		intent.putExtra(LiveStageIndex, liveStageIndex);
		intent.putExtra(VideoURL, videoUrl);
		intent.putExtra(IsLive, isLive ? "true" : "false");
		if (liveAssetKey != null && liveAssetKey.length() > 0) {
			intent.putExtra(LiveAssetKey, liveAssetKey);
			String daiLiveIuValue = Tracker.getInstance().getParamStringForKey("google_dai_live_iu_value", "");
			if (daiLiveIuValue != null)
				intent.putExtra(DaiIuValue, daiLiveIuValue);
			else
				intent.putExtra(DaiIuValue, "");
		}
		else {
			String daiIuValue = Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");
			if (daiIuValue != null)
				intent.putExtra(DaiIuValue, daiIuValue);
			else
				intent.putExtra(DaiIuValue, "");
		}
		activity.startActivity(intent);
	}

	/**
	 * The clip's mpx_id is passed both as the analytics MpxID and as the DAI video ID. A non-empty
	 * google_dai_cms_id therefore sends every such clip down the DAI route in onCreate.
	 */
	public static void playVideoClip(Activity activity, Video video, String googleVastURL, boolean isReplay) {
		String daiCmsID = Tracker.getInstance().getParamStringForKey("google_dai_cms_id", "");
		String daiIuValue = Tracker.getInstance().getParamStringForKey("google_dai_iu_value", "");
		playVideoClip(activity, video.source, video.caption, video.mpx_id, googleVastURL, daiCmsID, video.mpx_id, daiIuValue, isReplay, false, null);
	}

	/**
	 * Plain clip with no title, ads, DAI or done listener.
	 */
	public static void playVideoClip(Activity activity, String videoURL) {
		playVideoClip(activity, videoURL, null, null, null, null, null, null, false, false, null);
	}

	public static void playVideoClip(Activity activity, String videoURL, Boolean hideControls, IEventListener doneListener) {
		playVideoClip(activity, videoURL, null, null, null, null, null, null, false, hideControls, doneListener);
	}

	/**
	 * Writes every extra and replaces a null string with "", so readers see an empty value rather
	 * than a missing one. IsLive is always "false" here.
	 */
	private static void playVideoClip(Activity activity, String videoURL, String title, String mpxID, String googleVastURL, String daiCmsID, String daiVideoID, String daiIuValue, Boolean isReplay, Boolean hideControls, IEventListener doneListener) {
		_isActive = true;
		// Overwritten even with null, so a listener from an earlier launch is not passed on to
		// this one.
		sActivityDoneListener = doneListener;
		Intent intent = new Intent(activity, fullScreenVideoActivityClass);
		intent.putExtra(VideoURL, videoURL);
		intent.putExtra(GoogleVastURL, googleVastURL != null ? googleVastURL : "");
		intent.putExtra(DaiCmsID, daiCmsID != null ? daiCmsID : "");
		intent.putExtra(DaiVideoID, daiVideoID != null ? daiVideoID : "");
		intent.putExtra(DaiIuValue, daiIuValue != null ? daiIuValue : "");
		intent.putExtra(IsLive, "false");
		intent.putExtra(IsReplay, isReplay ? "true" : "false");
		intent.putExtra(HideControls, hideControls ? "true" : "false");
		intent.putExtra(Title, title != null ? title : "");
		intent.putExtra(MpxID, mpxID != null ? mpxID : "");
		activity.startActivity(intent);
	}

	/**
	 * Sends only the stage index; processIntentValues resolves the replay URL from Tracker's tour,
	 * or waits if the replay is not yet loaded.
	 */
	public static void playStageReplay(Activity activity, Stage stage) {
		_isActive = true;
		Intent intent = new Intent(activity, fullScreenVideoActivityClass);
		intent.putExtra(ReplayStageIndex, stage.index);
		intent.putExtra(IsLive, "false");
		intent.putExtra(IsReplay, "true");
		activity.startActivity(intent);
	}

	@Override
	public void finish() {
		// Set before super.finish() so the onError callback ignores errors caused by the teardown.
		ignoreErrors = true;
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		processIntentValues(intent);
		if (videoURL == null || videoURL.length() == 0)
			return;
		if (videoView != null) {
			if (hideControls)
				videoView.disablePlaybackControls();
			else
				videoView.enablePlaybackControls();
		}
		// Cleared so startVideoPlayer's once-only guard lets the new URL play.
		hasPlayed = false;
		startVideoPlayer();
	}

	/**
	 * Returns false only for a replay whose video is not loaded yet. In that case it waits on
	 * Stage_VideosLoaded, schedules the empty-replay check in 2 s and shows the spinner. preroll
	 * is replaced only when its extra is non-empty, so an earlier value stays otherwise.
	 */
	private boolean processIntentValues(Intent intent) {
		videoURL = intent.getStringExtra(VideoURL);
		if (videoURL != null)
			videoURL = NetUtils.urlAfterSmartDecoding(videoURL, false);
		if (videoURL != null)
			videoURL = videoURL.trim();
		String preroll = intent.getStringExtra(PrerollInfo);
		if (preroll != null && preroll.length() > 0)
			this.preroll = Advertisement.fromInfoString(preroll);
		googleVastURL = intent.getStringExtra(GoogleVastURL);
		if (googleVastURL != null)
			googleVastURL = googleVastURL.trim();
		daiCmsID = intent.getStringExtra(DaiCmsID);
		daiVideoID = intent.getStringExtra(DaiVideoID);
		daiIuValue = intent.getStringExtra(DaiIuValue);
		videoTitle = intent.getStringExtra(Title);
		videoMpxID = intent.getStringExtra(MpxID);
		liveAssetKey = intent.getStringExtra(LiveAssetKey);
		String isLive = intent.getStringExtra(IsLive);
		this.isLive = isLive != null && isLive.equals("true");
		liveStageName = intent.getStringExtra(LiveStageName);
		liveStageIndex = intent.getIntExtra(LiveStageIndex, -1);
		String isReplay = intent.getStringExtra(IsReplay);
		this.isReplay = isReplay != null && isReplay.equals("true");
		String hideControls = intent.getStringExtra(HideControls);
		// && binds tighter than ||, so this is (global flag and live) or (extra equals "true").
		this.hideControls = (hideVideoControlsWhenLive && this.isLive) || hideControls != null && hideControls.equals("true");
		int replayStageIndex;
		// -1 means no replay; a non-negative index takes the URL from the stage instead of the
		// VideoURL extra.
		if ((replayStageIndex = intent.getIntExtra(ReplayStageIndex, -1)) >= 0) {
			replayStage = Tracker.getInstance().tour.getStageByIndex(replayStageIndex);
			if (replayStage.getVideoReplay() == null) {
				replayStage.addEventListener("Stage_VideosLoaded", videosLoadedHandler);
				TaskUtils.runTaskInMainThread(new CheckReplayInMainThreadTask(), 2000);
				showProgress(true);
				return false;
			}
			videoURL = replayStage.getVideoReplay().source.trim();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the done listener is taken before processIntentValues can return
		// early, and createVideoPlayer runs before any GoogleVideoHelper is built, because the
		// helper is constructed with videoView.
		super.onCreate(savedInstanceState);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.full_screen_video_layout);

		backgroundView = findViewById(R.id.full_screen_background);
		// Consumes only ACTION_DOWN, so each tap toggles the media controls once.
		backgroundView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (videoView != null)
						videoView.toggleMediaControlsVisiblity();
					return true;
				}
				return false;
			}
		});

		View adView = findViewById(R.id.learn_more);
		if (adView != null) {
			// Opens the preroll click URL with ACTION_VIEW and returns false, so the touch is not
			// consumed.
			adView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (preroll != null && preroll.clickURL != null && preroll.clickURL.length() > 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(preroll.clickURL));
						startActivity(intent);
					}
					return false;
				}
			});
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
			pipIsAvailable = true;
			showPipButton(true);
		}

		doneListener = sActivityDoneListener;
		sActivityDoneListener = null;

		showProgress(true);

		// In the pending-replay case videoView is not created here; VideosLoadedHandler creates it
		// when the stage's videos arrive.
		if (!processIntentValues(getIntent())) // if replay and no video, we're done here
			return;

		// Records the live flag before the player exists; createVideoPlayer then applies it from
		// showingLiveText.
		showLiveText(isLive); // Null video player.
		createVideoPlayer();

		// Route priority: a live asset key first, then DAI when both CMS and video IDs are
		// non-empty, then a VAST URL, then direct play. Example: a clip launched with mpx_id "abc"
		// and CMS ID "c1" takes the DAI branch; with an empty CMS ID it falls through to VAST or
		// direct play.
		final Boolean hasLiveAssetKey = liveAssetKey != null && liveAssetKey.length() > 0;
		final Boolean daiAvailable = (daiCmsID != null && daiCmsID.length() > 0) && (daiVideoID != null && daiVideoID.length() > 0);

		if (hasLiveAssetKey) {
			// Call SBS if we have a live asset key.
			TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
				@Override
				public void run() {
					// In this branch hasLiveAssetKey is true, so liveAssetKey is passed; in the
					// DAI branch below it is false, so daiVideoID is passed.
					callSbsVideoStream(hasLiveAssetKey ? liveAssetKey : daiVideoID);
				}
			});
		} else if (daiAvailable) {
			// Call SBS if we have DAI values.
			isDaiVideo = true;
			TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
				@Override
				public void run() {
					callSbsVideoStream(hasLiveAssetKey ? liveAssetKey : daiVideoID);
				}
			});
		} else if (googleVastURL != null && googleVastURL.length() > 0) {
			// Call Google Ads if we have a VAST URL.
			isVastVideo = true;
			createGoogleVideoHelper();
			googleVideoHelper.startGoogleImaSDK_VAST(googleVastURL);
		} else {
			// Show regular ad, if present.
			startVideoPlayer();
		}

		// Runs only if the helper already exists at this point, as it does after the VAST branch.
		if (Config.sCastEnabled) {
			if (googleVideoHelper != null) {
				googleVideoHelper.onCreateChromecast();
			}
		}
	}

	/**
	 * Passes this activity as the callback, so the result arrives in sbsVideoConfigDone.
	 */
	private void callSbsVideoStream(String videoId) {
		sbsVideoHelper.callSbsVideoStream(videoId, this);
	}

	@Override
	public void sbsVideoConfigDone(String vodSource, String daiCmsID, String videoURL, JSONObject dashInfo) {
		if (vodSource != null && vodSource.length() > 0) {
			// Call Google Ads if we have a VOD URL.
			if (videoURL != null && videoURL.length() > 0) {
				this.videoURL = videoURL;
			}
			if (daiCmsID != null && daiCmsID.length() > 0) {
				this.daiCmsID = daiCmsID;
			}
			createGoogleVideoHelper();
			// Reads the field, which holds the response's CMS ID if one came back and the intent's
			// value otherwise.
			googleVideoHelper.startGoogleImaSDK_VOD(this.daiCmsID, vodSource, daiIuValue);
		} else if (videoURL != null && videoURL.length() > 0) {
			// Otherwise, try live ads and videoURL.
			this.videoURL = videoURL;
			if (googleVastURL != null && googleVastURL.length() > 0) {
				// Call Google Ads if we have a VAST URL.
				isVastVideo = true;
				createGoogleVideoHelper();
				googleVideoHelper.startGoogleImaSDK_VAST(googleVastURL);
			} else {
				// Show regular ad, if present.
				startVideoPlayer();
			}
		} else {
			// Show regular ad, if present.
			startVideoPlayer();
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		this.isInPictureInPictureMode = isInPictureInPictureMode;
		if (isInPictureInPictureMode) {
			showLiveText(false);
			showPipButton(false);
			videoView.disablePlaybackControls();
			videoView.play();
			reportVideoAction("videoPictureInPicture");
		} else {
			showLiveText(isLive);
			showPipButton(pipIsAvailable);
			if (!hideControls) {
				videoView.enablePlaybackControls();
			}
			reportVideoAction("videoPictureInPictureDeactivate");
		}
		LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
		if (liveVideoFragment != null) {
			liveVideoFragment.fullScreenActivityStatusReport(true, isInPictureInPictureMode);
		}
	}

	private void showLiveText(boolean yesOrNo) {
		showingLiveText = yesOrNo;
		if (videoView == null) {
			return;
		}
		videoView.showLive(yesOrNo);
	}

	private void showPipButton(boolean yesOrNo) {
		showingPipButton = yesOrNo;
		if (videoView == null) {
			return;
		}
		videoView.showPip(yesOrNo);
	}

	/**
	 * Uses the player's current size as the PiP aspect ratio, e.g. a 1920x1080 view gives
	 * 1920/1080. The flags are set before entering PiP so the onPause that follows skips pausing
	 * playback.
	 */
	public void pipTouched() {
		if (!isInPictureInPictureMode) {
			videoView.disablePlaybackControls();
			Rational aspectRatio = new Rational(videoView.getWidth(), videoView.getHeight());
			PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build();
			hasSwitchedToPictureInPicture = true;
			isInPictureInPictureMode = true;
			enterPictureInPictureMode(params);
		}
	}

	/**
	 * Builds the helper once and reuses it afterwards. Its client callbacks point back to this
	 * activity, and its events drive analytics and hide the PiP button and live text while an ad
	 * plays.
	 */
	private void createGoogleVideoHelper() {
		if (googleVideoHelper == null) {
			ViewGroup adContainer = findViewById(R.id.imaAdContainer);
			View pausePlayOverlay = supportPlayPause ? findViewById(R.id.imaPausePlayOverlay) : null;
			googleVideoHelper = new GoogleVideoHelper(this, videoView, adContainer, pausePlayOverlay, true, new GoogleVideoHelper.Client() {
				@Override
				public void showCover(boolean yesOrNo) {
					FullScreenVideoActivity.this.showCover(yesOrNo);
				}

				@Override
				public void showProgress(boolean yesOrNo) {
					FullScreenVideoActivity.this.showProgress(yesOrNo);
				}

				@Override
				public void playMainVideo() {
					// Marks the end of the VAST ad phase, so later player errors may close the
					// activity.
					if (isVastVideo) {
						vastHasStartedMainVideo = true;
					}
					FullScreenVideoActivity.this.playMainVideo();
				}

				@Override
				public void daiUrlAvailable(String videoURL) {
					// Do nothing. We don't use the url here.
				}

				@Override
				public void daiVideoFailed() {
					FullScreenVideoActivity.this.daiVideoFailed();
				}
			});
			googleVideoHelper.addEventListener("ContentStarted", new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					reportVideoStarted();
				}
			});
			googleVideoHelper.addEventListener("ChapterComplete", new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					// Example: the first event makes the count 1 and is not reported; the second
					// makes it 2 and is reported as a chapter completion.
					videoChapterCompleteCount++;
					if (videoChapterCompleteCount != 1)
						reportVideoAction(VideoPlayer.VideoProgressChapterComplete);
				}
			});
			googleVideoHelper.addEventListener("AdStarted", new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					showPipButton(false);
					showLiveText(false);
				}
			});
			googleVideoHelper.addEventListener("AdStopped", new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					showPipButton(pipIsAvailable);
					showLiveText(isLive);
				}
			});
		}
	}

	/**
	 * Tears down the helper's SDK session and listeners, clears isDaiVideo so VideoPlayer start
	 * reports count again and backgrounding no longer finishes, then falls back to direct play.
	 */
	private void daiVideoFailed() {
		if (googleVideoHelper != null) {
			googleVideoHelper.destroyGoogleImaSDK();
			googleVideoHelper.removeAllListeners();
		}

		isDaiVideo = false;
		startVideoPlayer();
	}

	@Override
	protected void onStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If the activity stops while in picture-in-picture, it ends along with its task
			// instead of staying in the background.
			if (isInPictureInPictureMode) {
				finishAndRemoveTask();
			}
		}
		super.onStop();
	}

	@Override
	protected void onPause() {

		if (hasSwitchedToPictureInPicture) {
			super.onPause();
			return;
		}

		if (googleVideoHelper != null) {
			googleVideoHelper.onPause();
		}
		else if (videoView != null) {
			videoView.onPause();
		}

		if (!Tracker.getInstance().getParamBooleanForKey("deactivate_app_during_video", false)) {
			Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
			stopUpdateTimer();
		}

		if (Config.sCastEnabled) {
			if (googleVideoHelper != null) {
				googleVideoHelper.onPauseChromecast();
			}
		}

		if (dailyMotionPlayer != null) {
			dailyMotionPlayer.onPause();
		}
		if (webView != null) {
			webView.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		if (hasSwitchedToPictureInPicture) {
			super.onResume();
			return;
		}

		if (googleVideoHelper != null) {
			googleVideoHelper.onResume();
		}
		else if (videoView != null) {
			videoView.onResume();
		}

		if (!Tracker.getInstance().getParamBooleanForKey("deactivate_app_during_video", false)) {
			Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChangedHandler);
			startUpdateTimer();
		}

		if (Config.sCastEnabled) {
			if (googleVideoHelper != null) {
				googleVideoHelper.onResumeChromecast();
			}
		}

		if (dailyMotionPlayer != null) {
			dailyMotionPlayer.onResume();
		}
		if (webView != null) {
			webView.onResume();
		}

		// The live badge is hidden while in PiP, even for live streams.
		showLiveText(isLive && !isInPictureInPictureMode);
		showProgress(true);

		LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
		if (liveVideoFragment != null) {
			liveVideoFragment.fullScreenActivityStatusReport(true, isInPictureInPictureMode);
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		LiveVideoFragment liveVideoFragment = LiveVideoFragment.instance;
		if (liveVideoFragment != null) {
			liveVideoFragment.fullScreenActivityStatusReport(false, false);
		}

		if (replayStage != null) {
			replayStage.removeEventListener("Stage_VideosLoaded", videosLoadedHandler);
			replayStage = null;
		}

		if (videoView != null) {
			videoView.removeAllListeners();
			videoView.destroy();
		}

		if (dailyMotionPlayer != null) {
			dailyMotionPlayer.destroy();
			dailyMotionPlayer = null;
		}
		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		if (Config.sCastEnabled) {
			if (googleVideoHelper != null) {
				googleVideoHelper.onDestroyChromecast();
			}
		}

		// Fired once and then cleared, so the launcher learns about the end even when the activity
		// was closed by finish().
		if (doneListener != null) {
			doneListener.handleEvent(new Event("videoDone"));
			doneListener = null;
		}

		if (googleVideoHelper != null) {
			googleVideoHelper.destroyGoogleImaSDK();
			googleVideoHelper.removeAllListeners();
			googleVideoHelper = null;
		}

		if (daiVideoStartTimer != null) {
			daiVideoStartTimer.cancel();
			daiVideoStartTimer = null;
		}

		Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChangedHandler);
		stopUpdateTimer();

		ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);

		_isActive = false;
		_lastActiveTime = System.currentTimeMillis();

		super.onDestroy();
	}

	/**
	 * Calling it twice does nothing extra. The first check runs 60 s after start, then every 60 s,
	 * on the Timer's own thread.
	 */
	private void startUpdateTimer() {
		if (null == updateTimer) {
			updateTimer = new Timer();
			updateTimer.schedule(new CheckVideoTimesTask(), 60 * 1000, 60 * 1000);
		}
	}

	private void stopUpdateTimer() {
		if (null != updateTimer) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	/**
	 * Timer callbacks run off the main thread, so the live check is posted to the main thread
	 * before it touches the activity.
	 */
	private class CheckVideoTimesTask extends TimerTask {
		public void run() {
			TaskUtils.runTaskInMainThread(new UpdateInMainThreadTask());
		}
	}

	private class UpdateInMainThreadTask implements TaskUtils.ITask {
		public void run() {
			checkVideoLive();
		}
	}

	/**
	 * Loaded passes the parser's "medium" detail as the stream URL; Fault passes null. Either way
	 * the parser is dropped afterwards.
	 */
	private class YouTubeParserListener implements IEventListener {
		public void handleEvent(Event evt) {
			if (evt.type.equals(YouTubeParser.Loaded)) {
				String url = (String) parser.details.get("medium");
				youTubeResult(url);
			} else if (evt.type.equals(YouTubeParser.Fault)) {
				youTubeResult(null);
			}
			parser.removeAllListeners();
			parser = null;
		}
	}

	/**
	 * Only acts on live streams. justShowVideo is checked before killVideo, and overrideVideoTimes
	 * defaults to true, so the stop-time check runs only when that param is explicitly false.
	 * Example: padding 5 gives 300000 ms, so the activity finishes once now exceeds videoStopTime
	 * + 300000. A stop time of 0 means none.
	 */
	private void checkVideoLive() {
		if (isLive) {
			Tracker tracker = Tracker.getInstance();
			if (tracker.getParamBooleanForKey("justShowVideo", false))
				return;
			if (tracker.getParamBooleanForKey("killVideo", false)) {
				finish();
				return;
			}
			if (tracker.getParamBooleanForKey("overrideVideoTimes", true)) {
				return;
			}
			Tour tour;
			Stage liveStage = null;
			if ((tour = tracker.tour) != null && liveStageIndex >= 0) {
				liveStage = tour.getStageByIndex(liveStageIndex);
			}
			long videoStopTimePaddingMinutes = tracker.getParamLongForKey("videoStopTimePaddingMinutes", 0);
			long videoStopTimeWithPadding = videoStopTimePaddingMinutes * 1000 * 60;
			if (liveStage != null && liveStage.videoStopTime > 0 && new Date().getTime() > liveStage.videoStopTime + videoStopTimeWithPadding) {
				finish();
				return;
			}
		}
	}

	/**
	 * Called from onCreate, or from VideosLoadedHandler for a late replay. A completion during an
	 * ad is left to the helper. Errors are ignored after finish() and before a VAST main video
	 * starts; any other error closes the activity.
	 */
	protected void createVideoPlayer() {
		videoView = (VideoPlayer) findViewById(R.id.surfacevideoview);

		if (hideControls) {

			videoView.disablePlaybackControls();
		}
		videoView.addPlayerCallback(new VideoPlayer.PlayerCallback() {

			@Override
			public void onPlay() {
			}

			@Override
			public void onResume() {

			}

			@Override
			public void onPause() {

			}

			@Override
			public void onCompleted() {
				if (googleVideoHelper != null && googleVideoHelper.isPlayingAd()) {
					return;
				}
				FullScreenVideoActivity.this.onCompletion(null);
			}

			@Override
			public void onPrepared() {

			}

			@Override
			public void onError() {
				if (ignoreErrors)
					return;
				if (isVastVideo && !vastHasStartedMainVideo)
					return;
				finish();
			}

		});

		// The event data is a progress string. A start is skipped for DAI videos because the
		// helper's ContentStarted event reports it instead.
		videoView.addEventListener(VideoPlayer.VideoProgressReport, new IEventListener() {
			@Override
			public void handleEvent(Event event) {
				String msg = (String) event.data;
				if (msg.equals(VideoPlayer.VideoProgressLoaded)) {
					reportVideoLoaded();
				} else if (msg.equals(VideoPlayer.VideoProgressStarted)) {
					if (isDaiVideo) {
						return;
					}
					reportVideoStarted();
				} else {
					reportVideoAction(msg);
				}
			}
		});

		// The PiP button and its listener exist only on API 26+; the stored button and live-text
		// states are applied now that the player exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			videoView.addEventListener(VideoPlayer.PipTouched, new IEventListener() {
				@Override
				public void handleEvent(Event event) {
					pipTouched();
				}
			});
			showPipButton(showingPipButton);
		}

		showLiveText(showingLiveText);
	}

	private void reportVideoLoaded() {
		if (haveReportedVideoLoaded)
			return;
		reportVideoAction(VideoPlayer.VideoProgressLoaded);
		haveReportedVideoLoaded = true;
	}

	/**
	 * Reports loaded first if it has not been sent yet, so start is never reported without load.
	 */
	private void reportVideoStarted() {
		if (haveReportedVideoStarted)
			return;
		reportVideoLoaded();
		reportVideoAction(VideoPlayer.VideoProgressStarted);
		haveReportedVideoStarted = true;
	}

	/**
	 * Example: title "Final" with mpx "123" reports under "PlayVideoClip|||Final|||123", and title
	 * only under "PlayVideoClip|||Final". With no title it uses the live page name.
	 */
	private void reportVideoAction(String action) {
		if (videoTitle != null && videoTitle.length() > 0) {
			if (videoMpxID != null && videoMpxID.length() > 0) {
				Analytics.reportAction("PlayVideoClip|||" + videoTitle + "|||" + videoMpxID, action);
			} else {
				Analytics.reportAction("PlayVideoClip|||" + videoTitle, action);
			}
		} else {
			Analytics.reportAction(getLiveVideoPageViewName(), action);
		}
	}

	/**
	 * A null URL or an earlier start makes this do nothing. With a preroll, it requests the report
	 * URL, logs a page view, plays the ad and shows "learn more" when there is a click URL;
	 * onCompletion later starts the main video.
	 */
	protected void startVideoPlayer() {

		if (videoURL == null)
			return;
		if (hasPlayed)
			return;
		hasPlayed = true;

		if (preroll != null) {
			if (preroll.reportURL != null && preroll.reportURL.length() > 0)
				NetUtils.slurpURLInBackground(preroll.reportURL, 10, null);
			Analytics.reportPageView("Live|||Video|||PlayPreroll|||" + preroll.videoURL);
			playThisVideo(preroll.videoURL);
			View adView = findViewById(R.id.learn_more);
			if (adView != null && preroll.clickURL != null && preroll.clickURL.length() > 0) {
				adView.setVisibility(View.VISIBLE);
			}
		} else
			playMainVideo();
	}

	protected void showMessage(String msg) {
		TextView view = (TextView) findViewById(R.id.message);
		if (view != null) {
			view.setText(msg);
			view.setVisibility(View.VISIBLE);
		}
	}

	protected void hideMessage() {
		TextView view = (TextView) findViewById(R.id.message);
		if (view != null) {
			view.setText("");
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hiding the spinner also hides the cover shown between preroll and main video. Showing it
	 * resets the 20 s deadline and starts a poll.
	 */
	protected void showProgress(boolean yesOrNo) {
		findViewById(R.id.progressbar).setVisibility(yesOrNo ? View.VISIBLE : View.INVISIBLE);
		if (yesOrNo == false) {
			showCover(false);
		}
		if (yesOrNo) {
			timeToJustHideIt = System.currentTimeMillis()+20000;
			TaskUtils.runTaskInMainThread(new HideProgressTask(), 500);
		}
	}

	protected void showCover(boolean yesOrNo) {
		findViewById(R.id.coverview).setVisibility(yesOrNo ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Logs the live page view only for live streams, then plays videoURL.
	 */
	private void playMainVideo() {
		if (isLive) {
			Analytics.reportPageView(getLiveVideoPageViewName());
		}
		playThisVideo(videoURL);
	}

	/**
	 * Example: liveStageName "Stage 3" gives "Live|||Video|||PlayLiveVideo|||Stage 3"; null or
	 * empty adds no suffix.
	 */
	private String getLiveVideoPageViewName() {
		return "Live|||Video|||PlayLiveVideo" + (liveStageName != null && liveStageName.length() > 0 ? "|||" + liveStageName : "");
	}

	/**
	 * YouTube is tested first, then any URL containing "dailymotion". Everything else goes to
	 * VideoPlayer. YouTube URLs are either parsed to a direct stream, when useYouTubeParser is on,
	 * or shown as an embed page in the WebView.
	 */
	private void playThisVideo(String url) {
		boolean youTubeVideo = YouTubeParser.isYouTube(url);
		boolean dailymotionVideo = url.contains("dailymotion");
		if (youTubeVideo) {
			if (Tracker.getInstance().getParamBooleanForKey("useYouTubeParser", false)) {
				showProgress(true);
				parseAndPlayYouTube(url);
			} else {
				webView = (WebView) findViewById(R.id.full_screen_video_webview);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);

				webView.setBackgroundColor(Color.BLACK);

				webView.setVisibility(View.VISIBLE);
				webView.loadUrl("https://www.youtube.com/embed/" + YouTubeParser.youtubeIDFromYouTubeURL(url));
			}
		} else if (dailymotionVideo) {

			// The ID is whatever follows the last '/', e.g. a URL ending "/video/abc123" gives
			// "abc123". With no slash, lastIndexOf returns -1 and the whole URL is used.
			String videoID = url.substring(url.lastIndexOf("/") + 1);

			// androidUseDailyMotionPlayer defaults to true, selecting the SDK player view.
			// Otherwise an inline HTML page is loaded with its $VIDEO_ID$ placeholder replaced.
			if (Tracker.getInstance().getParamBooleanForKey("androidUseDailyMotionPlayer", true)) {
				dailyMotionPlayer = (PlayerWebView) findViewById(R.id.full_screen_dailymotion_webview);
				dailyMotionPlayer.setVisibility(View.VISIBLE);
				dailyMotionPlayer.load(videoID);
			} else {

				final String dailyMotionHTML = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: true}});player.addEventListener('apiready', function(e) { e.target.play(); });};</script></body></html>";


				webView = (WebView) findViewById(R.id.full_screen_video_webview);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);

				webView.setBackgroundColor(Color.BLACK);

				webView.setVisibility(View.VISIBLE);
				webView.loadData(dailyMotionHTML.replace("$VIDEO_ID$", videoID), "text/html; charset=utf-8", "UTF-8");
			}
		} else {
			reallyPlayThisVideo(url);
		}
	}

	/**
	 * The spinner stays up until HideProgressTask sees videoView playing or the deadline passes.
	 */
	private void reallyPlayThisVideo(String url) {
		videoView.setVideoPath(url);
		showProgress(true);
	}

	/**
	 * Both outcomes go to the same listener; the parser is kept in a field so the listener can
	 * read its details.
	 */
	private void parseAndPlayYouTube(String url) {
		parser = new YouTubeParser();
		parser.addEventListener(YouTubeParser.Loaded, youTubeParserListener);
		parser.addEventListener(YouTubeParser.Fault, youTubeParserListener);
		parser.h264DetailsFromYouTubeURL(url);
	}

	/**
	 * If parsing the preroll fails, the preroll is dropped and the main URL is tried; if the main
	 * video fails, the activity closes.
	 */
	private void youTubeResult(String youTubeURL) {
		if (youTubeURL != null) {
			reallyPlayThisVideo(youTubeURL);
		} else {
			// Error.
			if (preroll != null) {
				preroll = null;
				playThisVideo(videoURL);
			} else
				finish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (preroll != null) {

			if (preroll.completeURL != null && preroll.completeURL.length() > 0)
				NetUtils.slurpURLInBackground(preroll.completeURL, 10, null);
			preroll = null;
			View adView = findViewById(R.id.learn_more);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
			showCover(true);
			playMainVideo();
		} else
			finish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	}

	/**
	 * Runs on each Stage_VideosLoaded event. While the replay is still missing it stays
	 * registered. Once the replay exists it plays it, then unregisters and clears replayStage,
	 * which also stops CheckReplayInMainThreadTask from showing the empty message.
	 */
	private class VideosLoadedHandler implements IEventListener {
		public void handleEvent(Event evt) {
			if (replayStage.getVideoReplay() != null) {
				Video video = replayStage.getVideoReplay();
				if (video.mpx_id.length() > 0)
					Analytics.reportPageView("PlayVideoClip|||" + video.caption + "|||" + video.mpx_id);
				else
					Analytics.reportPageView("PlayVideoClip|||" + video.caption);
				videoURL = video.source.trim();
				createVideoPlayer();
				startVideoPlayer();
				showProgress(true);
				hideMessage();
				replayStage.removeEventListener("Stage_VideosLoaded", videosLoadedHandler);
				replayStage = null;
			}
		}
	}

	/**
	 * Runs 2 s after a replay was found missing. If replayStage is still set, the video has not
	 * arrived, so it hides the spinner and shows the empty-replay text. The listener stays
	 * registered, so a later load still plays the video.
	 */
	private class CheckReplayInMainThreadTask implements TaskUtils.ITask {
		public void run() {
			if (replayStage == null)
				return;
			showProgress(false);
			showMessage(StringUtils.getResourceString(R.string.replay_empty_text));
		}
	}


}
