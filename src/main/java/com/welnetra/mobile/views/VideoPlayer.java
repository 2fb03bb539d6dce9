/*
 * Extends VideoView to track its own stopped, paused or playing state, tell registered
 * PlayerCallbacks about each change, and post progress milestones as events through an
 * EventDispatcher. init installs the prepared, completion and error listeners on the superclass,
 * and the completion and error setters are closed to outside callers. Preparation restores a
 * position saved by onPause and then starts playback on its own. The timer task and the completion
 * listener share one record of milestones already reported, and setVideoPath clears it so each new
 * video reports its milestones again. destroy cancels the once-a-second timer that init starts.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A subclass of {@link android.widget.VideoView} that adds some useful features.
 * <p/>
 * Uses a custom media controller with live and picture in picture (PIP) controls, and reports
 * playback progress milestones as events.
 */
public class VideoPlayer extends VideoView implements IEventDispatcher {

    /**
     * Every milestone is dispatched under this event name, with one of the milestone names below
     * passed as the second argument of the Event.
     */
    public static String VideoProgressReport = "videoProgressReport";
    public static String VideoProgressLoaded = "videoLoaded";
    public static String VideoProgressStarted = "videoStarted";
    public static String VideoProgress25 = "videoMilestone25";
    public static String VideoProgress50 = "videoMilestone50";
    public static String VideoProgress75 = "videoMilestone75";
    public static String VideoProgress95 = "videoMilestone95";
    public static String VideoProgressComplete = "videoComplete";
    public static String VideoProgressChapterComplete = "videoChapterBreak";
    /**
     * Dispatched again by this view whenever its media controller dispatches an event of the same
     * name.
     */
    public static String PipTouched = "PipTouched";
    /**
     * Callbacks are called in the order they were added, and add does not check for duplicates.
     */
    private final       List<PlayerCallback>           mVideoPlayerCallbacks = new ArrayList<>(1);
    /**
     * Position in milliseconds saved by onPause; zero means onPrepared does not seek.
     */
    private             int                            positionWhenOnPauseCalled;
    /**
     * Stays null until the first onPrepared, so onPause saves zero until then.
     */
    private             MediaPlayer                    mediaPlayer;
    private             MyMediaController              mMediaController;
    /**
     * The previous value decides whether start and onPrepared fire onPlay or onResume.
     */
    private             PlaybackState                  mPlaybackState;
    private             Timer                          progressTimer;
    private             EventDispatcher                eventDispatcher       = new EventDispatcher();
    /**
     * Works as a set of milestone names; only the presence of a key matters, and the value is
     * always "true".
     */
    Map<String, String> progressEventsReported = new HashMap<>();
    /**
     * Set to true if playback controls are actually visible
     */
    private boolean mMediaControllerVisible = true;

    public VideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The timer is created only in init, so after this call the view posts no more milestones.
     */
    public void destroy() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Every constructor calls this once, after the VideoView has been built.
     */
    private void init(Context context) {
        // Set up the default state
        mPlaybackState = PlaybackState.STOPPED;

        // Create a custom MediaController that inserts a picture in picture (PIP)
        mMediaController = new MyMediaController(context);
        mMediaController.setAnchorView(this);
        mMediaController.addEventListener("PipTouched", new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                eventDispatcher.dispatchEvent(PipTouched);
            }
        });

        // Attaches the controller and sets the visibility flag, which matches its initial value of
        // true.
        enablePlaybackControls();

        // Handle preparation internally and notify the callbacks
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                VideoPlayer.this.mediaPlayer = mediaPlayer;
                // Pass on to callbacks
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    // Callbacks get onPrepared before the seek and the automatic start.
                    callback.onPrepared();
                }

                // Restore the position saved in onPause
                if (positionWhenOnPauseCalled > 0) {
                    // The seek comes before start so playback begins at the restored position.
                    mediaPlayer.seekTo(positionWhenOnPauseCalled);
                }

                // Start automatically
                mediaPlayer.start();

                // Update state and trigger callbacks
                final PlaybackState lastState = mPlaybackState;
                mPlaybackState = PlaybackState.PLAYING;
                // From PAUSED the callbacks get onResume and from STOPPED they get onPlay; if the
                // state was already PLAYING, no case matches and neither fires.
                switch (lastState) {
                    case STOPPED:
                        for (PlayerCallback callback : mVideoPlayerCallbacks) {
                            callback.onPlay();
                        }
                        break;
                    case PAUSED:
                        for (PlayerCallback callback : mVideoPlayerCallbacks) {
                            callback.onResume();
                        }
                        break;
                }
            }
        });

        // Ensure state keeps in sync
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Read before detaching, because disablePlaybackControls clears the flag that this
                // reads.
                final boolean playbackControlsVisible = playbackControlsVisible();

                // Detach the controls while the player is reset
                if (playbackControlsVisible) {
                    disablePlaybackControls();
                }

                // Reset the player and reattach the display
                mediaPlayer.reset();
                // Points the reset player back at this view's surface holder.
                mediaPlayer.setDisplay(getHolder());

                // Turn back on if necessary
                if (playbackControlsVisible) {
                    enablePlaybackControls();
                }

                mPlaybackState = PlaybackState.STOPPED;
                // Reported once per video path, before the onCompleted callbacks run.
                postProgressReport(VideoProgressComplete);
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onCompleted();
                }
            }
        });

        // Ensure state keeps in sync
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                // Returning true marks the error as handled, so VideoView does not inform the user
                // of it itself.
                mPlaybackState = PlaybackState.STOPPED;
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onError();
                }
                return true;
            }
        });

        progressTimer = new Timer();
        // Runs on the Timer's own thread, first with no delay and then every 1000 ms; the task
        // moves its work to the main thread.
        progressTimer.schedule(new ProgressTimerTask(), 0, 1000);
    }

    @Override
    public void addEventListener(final String eventName, final IEventListener callback) {
        eventDispatcher.addEventListener(eventName, callback);
    }

    @Override
    public void removeEventListener(final String eventName, final IEventListener callback) {
        eventDispatcher.removeEventListener(eventName, callback);
    }

    public void removeAllListeners() {
        eventDispatcher.removeAllListeners();
    }

    private void postProgressReport(String event) {
        postProgressReport(event, true);
    }

    /**
     * With once false the event is dispatched every time; the one-argument overload, which every
     * caller in this class uses, passes true.
     */
    private void postProgressReport(String event, boolean once) {
        // Each once-only event is reported at most once per video; setVideoPath clears the entries.
        if (once && progressEventsReported.get(event) != null) {
            return;
        }

        progressEventsReported.put(event, "true");
        eventDispatcher.dispatchEvent(new Event(VideoProgressReport, event));
    }

    @Override
    public void setVideoPath(String path) {
        // Cleared before the new path is set, so the next video reports Loaded, Started and each
        // milestone again.
        progressEventsReported.clear();
        super.setVideoPath(path);
    }

    /**
     * Passes the touch event on to super and always consumes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pass on to super
        super.onTouchEvent(event);
        // Returning true consumes every touch, so parent views never receive it.
        return true;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        // Outside code cannot replace the completion listener installed by init, which keeps the
        // playback state and the milestone record in step; PlayerCallback.onCompleted gives the
        // same notice.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        // Closed for the same reason; PlayerCallback.onError reports errors instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Plays the current video if it is stopped, or resumes it if it is paused.
     */
    public void play() {
        start();
    }

    @Override
    public void start() {
        super.start();
        final PlaybackState lastState = mPlaybackState;
        mPlaybackState = PlaybackState.PLAYING;
        // After pause the state is PAUSED and callbacks get onResume; after completion, an error
        // or stopPlayback it is STOPPED and they get onPlay; calling start while PLAYING fires
        // nothing.
        switch (lastState) {
            case STOPPED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onResume();
                }
                break;
        }
    }

    /**
     * Does nothing; the saved position is restored in onPrepared instead.
     */
    public void onResume() {
    }

    public void onPause() {
        // Remember the current position so it can be restored when the player is prepared again
        try {
            // Any exception from getCurrentPosition is swallowed, and the previous saved value is
            // kept.
            positionWhenOnPauseCalled = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
        }
    }

    @Override
    public void pause() {
        super.pause();
        // Sets PAUSED and calls onPause on every callback, even if playback was already paused.
        mPlaybackState = PlaybackState.PAUSED;
        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onPause();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        // No callback fires here, but the next start reports onPlay because the state is now
        // STOPPED.
        mPlaybackState = PlaybackState.STOPPED;
    }

    public boolean playbackControlsVisible() {
        // Reports whether the controller is attached, not whether it is shown on screen;
        // toggleMediaControlsVisiblity asks isShowing for that.
        return mMediaController != null && mMediaControllerVisible;
    }

    public void disablePlaybackControls() {
        // Passing null detaches the controller from the VideoView, while the field keeps the
        // instance so enablePlaybackControls can attach it again.
        setMediaController(null);
        mMediaControllerVisible = false;
    }

    public void enablePlaybackControls() {
        setMediaController(mMediaController);
        mMediaControllerVisible = true;
    }

    public void addPlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.add(callback);
    }

    public void removePlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.remove(callback);
    }

    public void toggleMediaControlsVisiblity() {
        // Acts on whether the controller is showing now, not on the attached flag.
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    public void showLive(boolean show) {
        mMediaController.showLive(show);
    }

    public void showPip(boolean show) {
        mMediaController.showPip(show);
    }

    public interface PlayerCallback {
        void onPlay();

        void onResume();

        void onPause();

        void onCompleted();

        void onError();

        void onPrepared();
    }

    /**
     * Tracked only inside this class; VideoView keeps its own state separately.
     */
    private enum PlaybackState {STOPPED, PAUSED, PLAYING}

    private class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            // Run this in main thread so that we have access to
            // current player postion
            TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                @Override
                public void run() {
                    // Position in milliseconds; zero or less means playback has not started, so no
                    // milestone is posted.
                    float currentPosition = getCurrentPosition();

                    // Not started if no position
                    if (currentPosition <= 0) {
                        return;
                    }

                    // Starting a video?
                    postProgressReport(VideoProgressLoaded);
                    // Loaded and Started are both posted, in that order, on the first tick that
                    // has a positive position.
                    postProgressReport(VideoProgressStarted);

                    // Until VideoView knows the length this is zero or less, and the percentages
                    // are skipped for that tick.
                    float duration = getDuration();

                    // Still dont know duration
                    if (duration <= 0) {
                        return;
                    }

                    // For example, 30000 ms of a 120000 ms video gives 25.0, so only the 25
                    // percent milestone fires. A seek straight to 80 percent posts 25, 50 and 75
                    // on the same tick, in that order.
                    final double percentComplete = (currentPosition * 100) / duration;
                    if (percentComplete >= 25) {
                        postProgressReport(VideoProgress25);
                    }
                    if (percentComplete >= 50) {
                        postProgressReport(VideoProgress50);
                    }
                    if (percentComplete >= 75) {
                        postProgressReport(VideoProgress75);
                    }
                    if (percentComplete >= 95) {
                        // Completion is not derived from position; the completion listener posts
                        // it.
                        postProgressReport(VideoProgress95);
                    }
                }
            });
        }
    }
}
