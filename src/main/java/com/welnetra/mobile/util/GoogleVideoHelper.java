/*
 * Connects a host VideoPlayer to the Google IMA SDK in one of two modes: client-side VAST ads,
 * where an AdsLoader and AdsManager drive an AdDisplayContainer, or server-side DAI VOD streams,
 * where a StreamManager drives a StreamDisplayContainer. A start method builds a
 * VideoPlayerController and requests ads at once, and the host's onPause, onResume and
 * destroyGoogleImaSDK calls are forwarded to that controller. The controller's flags and the outer
 * fields controlsWereVisible and isDaiVideo are shared with the DAI stream player built by the
 * outer class. State changes reach callers twice: as a named event string through dispatchEvent,
 * and through the optional Client.
 */
package com.welnetra.mobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.views.VideoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress, cover, main-video and DAI-failure changes fire both an event and a Client call, while
 * AdStarted, AdStopped, ChapterComplete and ContentStarted only dispatch, and daiUrlAvailable only
 * reaches the Client.
 */
public class GoogleVideoHelper extends EventDispatcher {

  private Context context;
  private VideoPlayerController imaVideoPlayerController;
  /**
   * Set when an ad or ad break begins with the player's controls showing, so the end of that ad
   * re-enables only controls that were hidden for it; the VAST ad player and the DAI stream player
   * both write it.
   */
  private boolean controlsWereVisible;
  /**
   * Written by the controller constructor and read by requestAds, onAdsManagerLoaded, onAdError
   * and onAdEvent to choose the stream path or the ad-tag path.
   */
  private boolean isDaiVideo;
  /**
   * Unboxed in the ad-start and ad-end checks, so it must be non-null by the time ads begin.
   */
  private Boolean hideControlsDuringAds;
  private boolean supportPlayPause=false;
  /**
   * Holds the callbacks the SDK registers through the DAI stream player's addCallback and
   * removeCallback.
   */
  private final List<VideoStreamPlayer.VideoStreamPlayerCallback> mPlayerCallbacks = new ArrayList<>();
  private VideoPlayer mVideoPlayer;
  private ViewGroup adContainer;
  private Client client;
  private View pausePlayView;

  public interface Client {
    void showCover(boolean show);
    void playMainVideo();
    void showProgress(boolean show);
    void daiUrlAvailable(String url);
    void daiVideoFailed();
  }

  // Available events
  public static final String ShowCover = "ShowCover";
  public static final String HideCover = "HideCover";
  public static final String ShowProgress = "ShowProgress";
  public static final String HideProgress = "HideProgress";
  public static final String PlayMainVideo = "PlayMainVideo";
  public static final String ChapterComplete = "ChapterComplete";
  public static final String ContentStarted = "ContentStarted";
  public static final String DaiVideoFailed = "DaiVideoFailed";
  public static final String AdStarted = "AdStarted";
  public static final String AdStopped = "AdStopped";

  /**
   * Only stores its arguments; no SDK object exists until one of the start methods runs.
   */
  public GoogleVideoHelper(Context context, VideoPlayer mVideoPlayer, ViewGroup adContainer, View pausePlayView, Boolean hideControlsDuringAds, Client client) {
    this.context = context;
    this.mVideoPlayer = mVideoPlayer;
    this.adContainer = adContainer;
    this.pausePlayView = pausePlayView;
    this.hideControlsDuringAds = hideControlsDuringAds;
    this.client = client;
  }

  public void onPauseChromecast() {
  }

  public void onResumeChromecast() {
  }

  public void onCreateChromecast() {
  }

  public void onDestroyChromecast() {
  }

  /*
  Starts the Google Video Ad SDK (VOD or VAST)
  */

  public void startGoogleImaSDK_VOD(String imaContentSourceID, String imaVideoID, String iuValue) {
    // The tag URL is null here, and the DAI path is taken only if both IDs are non-empty;
    // otherwise the VAST path runs with a null tag.
    startGoogleImaSDK(null, imaContentSourceID, imaVideoID, iuValue);
  }

  public void startGoogleImaSDK_VAST(String tagUrl) {
    startGoogleImaSDK(tagUrl, null, null, null);
  }

  /**
   * Each call builds a new controller, whose constructor registers the player callback and starts
   * the progress timer, then requests ads straight away.
   */
  private void startGoogleImaSDK(String tagUrl, String imaContentSourceID, String imaVideoID, String iuValue) {
    imaVideoPlayerController = new VideoPlayerController(context, mVideoPlayer, adContainer, pausePlayView, tagUrl, imaContentSourceID, imaVideoID, iuValue);
    imaVideoPlayerController.requestAds();
  }

  /**
   * Stops the timer and releases the SDK objects, containers and player callback the controller
   * holds.
   */
  public void destroyGoogleImaSDK() {
    if (imaVideoPlayerController!=null) {
      imaVideoPlayerController.destroy();
    }
  }

  /**
   * Reports the VAST ad flag, which loadAd and playAd set and content resumption clears; the DAI
   * stream player never sets it.
   */
  public Boolean isPlayingAd() {
    return imaVideoPlayerController != null && imaVideoPlayerController.mIsAdDisplayed;
  }

  public void onPause() {
    if (imaVideoPlayerController != null) {
      imaVideoPlayerController.onPause();
    }
  }

  public void onResume() {
    if (imaVideoPlayerController != null) {
      imaVideoPlayerController.onResume();
    }
  }

  /**
   * Listens to the loader for both modes, and to the AdsManager in VAST mode; it owns the loader,
   * manager, containers and timer for one start call.
   */
  class VideoPlayerController implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener  {
    Context mContext;
    private VideoPlayer mVideoPlayer;
    private ViewGroup mAdvertContainer;
    private View mPlayPauseToggle;
    private ContentProgressProvider mContentProgressProvider;

    private Timer progressTimer;

    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private StreamManager mStreamManager;
    /**
     * Decides whether player events go to the SDK's ad callbacks and which progress provider
     * reports a real time.
     */
    public boolean mIsAdDisplayed = false;
    /**
     * Follows PAUSED and RESUMED so the touch toggle knows whether to pause or resume the ad.
     */
    private boolean mIsAdPlaying = false;

    private String mAdTagUrl;
    private String mImaContentSourceID;
    private String mImaVideoID;
    private String mImaIuValue;

    /**
     * Picks which saved slot savePosition and restorePosition use; it starts true, so positions go
     * to the content slot before any ad.
     */
    private boolean mMainVideoIsPlaying = true;
    private int mSavedContentVideoPosition = 0;
    private int mSavedAdvertVideoPosition = 0;
    /**
     * One-shot flags: the first DAI STARTED event hides progress, and the first positive content
     * time reports ContentStarted.
     */
    private boolean daiReallyStartedCalled;
    private boolean contentStartedReported;

    private VideoAdPlayer mVideoAdPlayer;
    private VideoStreamPlayer mVideoStreamPlayer;

    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks =
        new ArrayList<>(1);
    private AdDisplayContainer mAdDisplayContainer;
    private StreamDisplayContainer mStreamDisplayContainer;

    public VideoPlayerController(Context context, VideoPlayer videoPlayer,
        ViewGroup adViewGroup, View playPauseToggle, String tagUrl, String imaContentSourceID, String imaVideoID, String imaIuValue) {
      mContext = context;
      mVideoPlayer = videoPlayer;
      mAdvertContainer = adViewGroup;
      mPlayPauseToggle = playPauseToggle;
      mAdTagUrl = tagUrl;
      mImaContentSourceID = imaContentSourceID;
      mImaVideoID = imaVideoID;
      mImaIuValue = imaIuValue;
      // For example, a source ID of "123" with an empty video ID gives false, so requestAds takes
      // the VAST branch.
      isDaiVideo = mImaContentSourceID != null && mImaContentSourceID.length() > 0 && mImaVideoID != null && mImaVideoID.length() > 0;

      // The SDK calls loadAd and then playAd, and both drive the same VideoPlayer that shows the
      // content.
      mVideoAdPlayer = new VideoAdPlayer() {
        @Override
        public void playAd() {
          mIsAdDisplayed = true;

          if (mVideoPlayer != null) {
            // Kept from ad start until content resumes, so the end of the ads re-enables controls only
            // if they were visible before. The DAI stream player shares this field.
            controlsWereVisible = controlsWereVisible || mVideoPlayer.playbackControlsVisible();
            // Controls are disabled only if they were showing, so that
            // resumeContentAfterAdPlayback re-enables exactly what it hid.
            if (hideControlsDuringAds && controlsWereVisible) {
              mVideoPlayer.disablePlaybackControls();
            }
            mVideoPlayer.play();
          }
        }

        @Override
        public void loadAd(String url) {
          // The flag is raised before playback so the content progress provider stops reporting
          // and getAdProgress starts to.
          mIsAdDisplayed = true;

          if (mVideoPlayer != null) {
            mVideoPlayer.setVideoPath(url);
          }
          dispatchEvent(AdStarted);
        }

        @Override
        public void stopAd() {

          if (mVideoPlayer != null) {
            mVideoPlayer.stopPlayback();
          }

          dispatchEvent(AdStopped);
        }

        @Override
        public void pauseAd() {

          if (mVideoPlayer != null) {
            mVideoPlayer.pause();
          }
        }

        // Reuses playAd, so a resumed ad repeats the controls check; the OR in playAd keeps an
        // earlier true.
        @Override
        public void resumeAd() {
          playAd();
        }

        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
          mAdCallbacks.add(videoAdPlayerCallback);
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
          mAdCallbacks.remove(videoAdPlayerCallback);
        }

        @Override
        public VideoProgressUpdate getAdProgress() {

          // Reports not-ready until an ad is displayed and the duration is positive, so the SDK
          // never gets a zero or negative length.
          if (mVideoPlayer == null || !mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
          }
          return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
        }

        @Override
        public int getVolume() {
          AudioManager audioManager =
              (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
          if (audioManager != null) {
            double currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume <= 0) {
              return 0;
            }
            // For example, volume 7 of 15 gives 46.67, truncated to 46; the zero-maximum guard
            // stops a division that would turn into an out-of-range int.
            return (int) ((currentVolume / maxVolume) * 100);
          } else {
            return 0;
          }
        }
      };

      // Mirrors getAdProgress but reports only while no ad is displayed, letting the loader track
      // content time.
      mContentProgressProvider = new ContentProgressProvider() {
        @Override
        public VideoProgressUpdate getContentProgress() {

          if (mVideoPlayer == null || mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
          }
          return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
        }
      };

      if (mVideoPlayer != null) {
        // Without this registration, player play, pause, error and completion would never reach
        // the SDK's ad callbacks or the loader.
        mVideoPlayer.addPlayerCallback(playerCallback);
      }

      // Create an AdsLoader.
      mSdkFactory = ImaSdkFactory.getInstance();
      // One loader serves both modes; this controller receives its loaded and error callbacks.
      mAdsLoader = mSdkFactory.createAdsLoader(mContext);
      mAdsLoader.addAdErrorListener(this);
      mAdsLoader.addAdsLoadedListener(this);

      progressTimer = new java.util.Timer();
      // Runs at once and then every 1000 ms; the task does work only once a DAI stream manager
      // exists.
      progressTimer.schedule(new ProgressTimerTask(), 0, 1000);
    }

    /**
     * The timer is cancelled first so its task stops reading the stream manager, and the listeners
     * are removed before each SDK object is destroyed.
     */
    public void destroy() {
      try {
        if (progressTimer != null) {
          progressTimer.cancel();
          progressTimer = null;
        }

        if (mStreamManager != null) {
          mStreamManager.removeAdEventListener(daiAdEventListener);
          mStreamManager.removeAdErrorListener(daiAdErrorListener);
          mStreamManager.destroy();
          mStreamManager = null;
        }

        if (mAdsManager != null) {
          mAdsManager.destroy();
          mAdsManager = null;
        }

        if (mAdsLoader != null) {
          mAdsLoader.removeAdErrorListener(this);
          mAdsLoader.removeAdsLoadedListener(this);
          mAdsLoader = null;
        }

        // Once the player is nulled, the ad player's guarded methods do nothing; the DAI stream
        // player uses the outer player field, which stays set.
        if (mVideoPlayer != null) {
          mVideoPlayer.removePlayerCallback(playerCallback);
          mVideoPlayer = null;
        }
        if (mVideoAdPlayer != null) {
          mVideoAdPlayer = null;
        }

        if (mVideoStreamPlayer != null) {
          mVideoStreamPlayer = null;
        }
        // Detaches the player and ad view from each container before dropping it.
        if (mStreamDisplayContainer != null) {
          mStreamDisplayContainer.setVideoStreamPlayer(null);
          mStreamDisplayContainer.setVideoStreamPlayer(null);
          mStreamDisplayContainer.setAdContainer(null);
          mStreamDisplayContainer = null;
        }
        if (mAdDisplayContainer != null) {
          mAdDisplayContainer.setAdContainer(null);
          mAdDisplayContainer.setPlayer(null);
          mAdDisplayContainer.destroy();
          mAdDisplayContainer = null;
        }
      }
      catch (Exception e) {
      }
    }

    /** Call this when the host activity is resumed. */
    public void onResume() {
      // Seeks to the saved content or ad position, whichever mMainVideoIsPlaying selects, before
      // the ads manager resumes.
      restorePosition();
      if (mAdsManager != null) {
        mAdsManager.resume();
      }
    }

    /** Call this when the host activity is paused */
    public void onPause() {
      // Saves the position before pausing, so onResume can seek back to it.
      savePosition();
      if (mAdsManager != null) {
        mAdsManager.pause();
      }
    }

    public void requestAds() {
      // The DAI branch wraps the stream player in a stream container and requests a VOD stream,
      // showing progress until the first STARTED event hides it.
      if (isDaiVideo) {
        mVideoStreamPlayer = createDaiVideoStreamPlayer();
        mStreamDisplayContainer = mSdkFactory.createStreamDisplayContainer();
        mStreamDisplayContainer.setVideoStreamPlayer(mVideoStreamPlayer);
        mStreamDisplayContainer.setAdContainer(mAdvertContainer);
        // The third argument is passed as null.
        StreamRequest request = mSdkFactory.createVodStreamRequest(mImaContentSourceID, mImaVideoID, null, mStreamDisplayContainer);
        addParamsToStreamRequest(request);
        mAdsLoader.requestStream(request);
        dispatchEvent(ShowProgress);
        if (client!=null) {
          client.showProgress(true);
        }
      }
      else {
        // The VAST branch hands the SDK the ad player and the content progress provider, then
        // requests the tag's ads.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        mAdDisplayContainer.setPlayer(mVideoAdPlayer);
        mAdDisplayContainer.setAdContainer(mAdvertContainer);
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdTagUrl);
        request.setAdDisplayContainer(mAdDisplayContainer);
        request.setContentProgressProvider(mContentProgressProvider);
        mAdsLoader.requestAds(request);
      }
    }

    /**
     * For example, an iu value of "abc" and a stored non-empty ID give three parameters: iu, rdid
     * and idtype=adid; an empty map is never set on the request.
     */
    private void addParamsToStreamRequest(StreamRequest request) {
      Map<String, String> adTagMap = new HashMap<>();
      if (mImaIuValue != null && mImaIuValue.length() > 0) {
        adTagMap.put("iu", mImaIuValue);
      }
      // The empty default leaves out the rdid and idtype pair when nothing is stored under that
      // key.
      String adId = UserDefaults.getInstance().getString("iiad", "");
      if (adId.length() > 0) {
        adTagMap.put("rdid", adId);
        adTagMap.put("idtype", "adid");
      }
      if (adTagMap.size() > 0) {
        request.setAdTagParameters(adTagMap);
      }
    }

    /**
     * In DAI mode the stream manager gets its own listeners before init; in VAST mode init leads
     * to a LOADED event, which starts the ads.
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
      if (isDaiVideo) {
        mStreamManager = adsManagerLoadedEvent.getStreamManager();
        mStreamManager.addAdEventListener(daiAdEventListener);
        mStreamManager.addAdErrorListener(daiAdErrorListener);
        mStreamManager.init();
      }
      else {
        AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager = adsManager;
        if (mAdsManager != null) {
          mAdsManager.addAdErrorListener(this);
          mAdsManager.addAdEventListener(this);
          mAdsManager.init();
        }
      }
    }

    /**
     * In DAI mode this shares its one-shot flag with MyDaiAdErrorListener, so loader and stream
     * errors report failure once between them; in VAST mode a failed ad resumes the content.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
      if (isDaiVideo) {
        if (!daiErrorHasBeenPosted) {
          daiErrorHasBeenPosted = true;
          dispatchEvent(DaiVideoFailed);

          if (client!=null) {
            client.daiVideoFailed();
          }
        }
      }
      else {
        Log.e("ImaExample", "Ad Error: " + adErrorEvent.getError().getMessage());
        mIsAdPlaying = false;
        resumeContentAfterAdPlayback();
        removePlayPauseOnAdTouch();
      }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
      // DAI events are handled by MyDaiAdEventListener, so this listener ignores them.
      if (isDaiVideo) {
        return;
      }

      switch (adEvent.getType()) {
        case LOADED:
          // The ads are loaded; start playing them.
          if (mAdsManager != null) {
            mAdsManager.start();
          }
          break;
        case CONTENT_PAUSE_REQUESTED:
          // An ad is about to play: pause the content and allow touch toggling of the ad.
          pauseContentForAdPlayback();
          mIsAdPlaying = true;
          setPlayPauseOnAdTouch();
          break;
        case CONTENT_RESUME_REQUESTED:
          // The ad has finished: resume the content.
          resumeContentAfterAdPlayback();
          mIsAdPlaying = false;
          removePlayPauseOnAdTouch();
          break;
        case PAUSED:
          // This event indicates the ad has been paused.
          mIsAdPlaying = false;
          break;
        case RESUMED:
          // This event indicates the ad has been resumed.
          mIsAdPlaying = true;
          break;
        // Once the manager is destroyed and nulled, later onPause, onResume and touch toggles skip
        // it.
        case ALL_ADS_COMPLETED:
          if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
          }
          break;
        default:
          break;
      }
    }

    /**
     * Installed only for the length of an ad, on the view passed in as the play/pause toggle.
     */
    private void setPlayPauseOnAdTouch() {
      if (mPlayPauseToggle != null) {
        mPlayPauseToggle.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            // Toggle ad playback on touch down and consume that event.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
              if (mAdsManager != null) {
                if (mIsAdPlaying) {
                  mAdsManager.pause();
                } else {
                  mAdsManager.resume();
                }
              }
              // Only touch down is consumed; every other action is passed on to the view.
              return true;
            }
            return false;
          }
        });
      }
    }

    private void removePlayPauseOnAdTouch() {
      if (mPlayPauseToggle != null) {
        mPlayPauseToggle.setOnTouchListener(null);
      }
    }

    /**
     * The position goes into the content slot or the ad slot, depending on what is playing.
     */
    public void savePosition() {
      if (mVideoPlayer != null) {
        if (mMainVideoIsPlaying) {
          mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
        }
        else {
          mSavedAdvertVideoPosition = mVideoPlayer.getCurrentPosition();
        }
      }
    }

    public void restorePosition() {
      if (mVideoPlayer != null) {
        if (mMainVideoIsPlaying) {
          mVideoPlayer.seekTo(mSavedContentVideoPosition);
        }
        else {
          mVideoPlayer.seekTo(mSavedAdvertVideoPosition);
        }
      }
    }

    /** Pause the main video content and save its playback time. */
    private void pauseContentForAdPlayback() {
      // Saving happens while the flag is still true, so the content position is stored; the ad
      // slot is reset to 0 so a resume during the new ad starts it from the beginning.
      savePosition();
      mMainVideoIsPlaying = false;

      if (mVideoPlayer != null) {
        mVideoPlayer.stopPlayback();
      }
      mSavedAdvertVideoPosition = 0;
    }

    /** Resume the main video content at the position where it was saved. */
    private void resumeContentAfterAdPlayback() {
      // The flag is cleared first so progress queries and player callbacks treat what follows as
      // content; for example, content at 42000 ms when the pause request came is sought back to
      // 42000 after the ad.
      mIsAdDisplayed = false;
      if (hideControlsDuringAds && controlsWereVisible && mVideoPlayer != null) {
        mVideoPlayer.enablePlaybackControls();
      }
      // Reset so the next ad records the controls' state afresh.
      controlsWereVisible = false;
      dispatchEvent(ShowCover);

      if (client!=null) {
        client.showCover(true);
      }

      mMainVideoIsPlaying = true;
      dispatchEvent(PlayMainVideo);
      if (client!=null) {
        client.playMainVideo();
      }
      restorePosition();
    }

    /**
     * Posts each tick to the main thread before reading the player and stream manager.
     */
    private class ProgressTimerTask extends TimerTask {
      public void run() {
        TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
          @Override
          public void run() {
            if (!contentStartedReported && mStreamManager!=null && mVideoPlayer!=null) {
              // The position in milliseconds is turned into seconds, for example 15000 into 15.0;
              // a positive content time means playback has passed any leading ad and reached
              // content.
              double contentTimeForStreamTime = mStreamManager.getContentTimeForStreamTime(mVideoPlayer.getCurrentPosition()/1000.0);
              if (contentTimeForStreamTime > 0.0 ) {
                contentStartedReported = true;
                dispatchEvent(ContentStarted);
              }
            }
          }
        });
      }
    }

    /**
     * While an ad is displayed, player events are relayed to the SDK's ad callbacks; otherwise
     * only completion matters.
     */
    private VideoPlayer.PlayerCallback playerCallback = new VideoPlayer.PlayerCallback() {
      @Override
      public void onPlay() {
        if (mIsAdDisplayed) {
          for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onPlay();
          }
        }
      }

      @Override
      public void onPause() {
        if (mIsAdDisplayed) {
          for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onPause();
          }
        }
      }

      @Override
      public void onResume() {
        if (mIsAdDisplayed) {
          for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onResume();
          }
        }
      }

      @Override
      public void onPrepared() {
      }

      @Override
      public void onError() {
        if (mIsAdDisplayed) {
          for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onError();
          }
        }
      }

      @Override
      public void onCompleted() {
        if (mIsAdDisplayed) {
          for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
            callback.onEnded();
          }
        }
        else if (mAdsLoader != null) {
          // Telling the loader that content is complete lets it play any ads due after the
          // content.
          mAdsLoader.contentComplete();
        }
      }
    };

    /**
     * Guards both DAI error paths, so the failure event and client call happen at most once per
     * controller.
     */
    private boolean daiErrorHasBeenPosted;

    class MyDaiAdErrorListener implements AdErrorEvent.AdErrorListener {

      public void onAdError(AdErrorEvent event) {
        if (!daiErrorHasBeenPosted) {
          daiErrorHasBeenPosted = true;
          dispatchEvent(DaiVideoFailed);
          if (client!=null) {
            client.daiVideoFailed();
          }
        }
      }
    }

    class MyDaiAdEventListener implements AdEvent.AdEventListener {
      @Override
      public void onAdEvent(AdEvent adEvent) {
        // The first STARTED event ends the loading progress; later ones are ignored.
        if (adEvent.getType() == AdEvent.AdEventType.STARTED) {
          if (!daiReallyStartedCalled) {
            daiReallyStartedCalled = true;
            dispatchEvent(HideProgress);

            if (client!=null) {
              client.showProgress(false);
            }
          }
        }
        else if (adEvent.getType() == AdEvent.AdEventType.AD_BREAK_ENDED) {
          // Fires at the end of every ad break, not just the first.
          dispatchEvent(ChapterComplete);
        }
        else if (adEvent.getType() == AdEvent.AdEventType.CUEPOINTS_CHANGED) {
          Map<String, String> adData = adEvent.getAdData();
          if (adData != null) {
            int cuePoints = adData.size();
          }
        }
      }
    }

    /**
     * Kept as fields so destroy can remove the same instances it added.
     */
    private MyDaiAdEventListener daiAdEventListener = new MyDaiAdEventListener();
    private MyDaiAdErrorListener daiAdErrorListener = new MyDaiAdErrorListener();
  }

  /**
   * A member of the outer class, so it uses the outer player and context rather than the
   * controller's copies; the SDK gives loadUrl the stream URL, which is played at once.
   */
  private VideoStreamPlayer createDaiVideoStreamPlayer() {
    return new VideoStreamPlayer() {
      @Override
      public void loadUrl(String s, List<HashMap<String, String>> list) {
        mVideoPlayer.setVideoPath(s);
        mVideoPlayer.play();
      }

      @Override
      public VideoProgressUpdate getContentProgress() {
        // Reports the raw position and duration with no readiness check.
        return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
      }

      @Override
      public void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
        mPlayerCallbacks.add(videoStreamPlayerCallback);
      }

      @Override
      public void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
        mPlayerCallbacks.remove(videoStreamPlayerCallback);
      }

      @Override
      public void onAdBreakStarted() {
        // Assigns rather than ORs, so each ad break records the controls' state afresh.
        controlsWereVisible = mVideoPlayer.playbackControlsVisible();
        if (hideControlsDuringAds && controlsWereVisible) {
          mVideoPlayer.disablePlaybackControls();
        }
      }

      @Override
      public void onAdBreakEnded() {
        // Re-enables the controls only if onAdBreakStarted hid them.
        if (hideControlsDuringAds && controlsWereVisible) {
          mVideoPlayer.enablePlaybackControls();
        }
      }

      @Override
      public void onAdPeriodStarted() {
      }

      @Override
      public void onAdPeriodEnded() {
      }

      @Override
      public void seek(long l) {
        // The SDK's long time value is narrowed to int for the player.
        mVideoPlayer.seekTo((int) l);
      }

      @Override
      public int getVolume() {
        AudioManager audioManager =
            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
          double currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          if (maxVolume <= 0) {
            return 0;
          }
          // Uses the same volume scaling and zero-maximum guard as the VAST ad player.
          return (int) ((currentVolume / maxVolume) * 100);
        } else {
          return 0;
        }
      }
    };
  }

  /**
   * Gives the SDK a stream player that plays nothing: loadUrl passes the stream URL to the client,
   * and the other methods do nothing or return fixed values.
   */
  private VideoStreamPlayer createDaiUrlRequestPlayer() {
    return new VideoStreamPlayer() {
      @Override
      public void loadUrl(String s, List<HashMap<String, String>> list) {
        if (client!=null) {
          client.daiUrlAvailable(s);
        }
      }

      @Override
      public VideoProgressUpdate getContentProgress() {
        // Always reports position 0 of 1.
        return new VideoProgressUpdate(0, 1);
      }
      @Override
      public void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) { }

      @Override
      public void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) { }

      @Override
      public void onAdBreakStarted() {
      }

      @Override
      public void onAdBreakEnded() {
      }

      @Override
      public void onAdPeriodStarted() {

      }

      @Override
      public void onAdPeriodEnded() {

      }

      @Override
      public void seek(long l) {
      }

      @Override
      public int getVolume() {
        return 0;
      }
    };
  }
}
