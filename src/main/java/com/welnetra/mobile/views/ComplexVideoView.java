/*
 * Plays a video inside a layout with a cover, a progress spinner and a message, choosing the
 * player from the URL. YouTube links load the embed page in a WebView, DailyMotion links load an
 * HTML template with the player script, and any other URL goes to a VideoView with a media
 * controller. setVideoURL is the entry point: it tears down any earlier player, lazily builds the
 * one it needs inside the video container and switches the overlay to progress. The overlay moves
 * to the video when the page finishes loading or shortly after the VideoView starts, and back to
 * the message when the VideoView ends or fails. Hosts forward onPause, onResume and onDestroy.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.YouTubeParser;

public class ComplexVideoView extends FrameLayout {

    private FrameLayout rootView;
    private View coverView;
    private ProgressBar progressView;
    private TextView messageView;
    private FrameLayout videoContainerView;
    private VideoView videoView;
    private WebView webView;

    /**
     * Plain video URL deferred because autoPlay was off. A cover tap plays it and then clears it.
     */
    private String pendingURL;
    /**
     * setVideoURL reads this to pick the DailyMotion template and to decide whether a plain video
     * starts at once. A cover tap sets it to true and leaves it that way.
     */
    public boolean autoPlay = true;

    private VideoPlayerDoneListener videoPlayerDoneListener;

    private String videoURL;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onClickFullsceenListener;
    /**
     * Set when a URL is accepted and cleared only in videoPlayerDone, which only the VideoView
     * completion and error listeners reach.
     */
    private boolean tryingToPlayVideo;
    private boolean dailyMotionPauseOnLoaded;

    // Video constants
    public static final String DAILYMOTION_TEMPLATE = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: false}});player.addEventListener('apiready', function(e) { });};</script></body></html>";
    public static final String DAILYMOTION_TEMPLATE_AUTOPLAY = "<!DOCTYPE html><html><body><div id='player' style='position:absolute;left:0;right:0;top:0;bottom:0'></div><script>(function() {var e = document.createElement('script');e.async = true;e.src = 'https://api.dmcdn.net/all.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(e, s);}());window.dmAsyncInit = function() {var player = DM.player('player', {video: '$VIDEO_ID$', width: '100%', height: '100%', params: {autoplay: true}});player.addEventListener('apiready', function(e) { e.target.play(); });};</script></body></html>";

    /**
     * YouTube detection is tried first, then a plain substring match for DailyMotion. Any other
     * URL returns false.
     */
    public static boolean urlIsSupported(String url) {
        if(YouTubeParser.isYouTube(url))
            return true;

        if(isYouTubeVideo(url))
            return true;

        if(isDailyMotionVideo(url))
            return true;

        return false;
    }

    public static boolean isYouTubeVideo(String url) {
        return YouTubeParser.isYouTube(url);
    }

    public static boolean isDailyMotionVideo(String url) {
        return url.contains("dailymotion");
    }

    public ComplexVideoView(Context context) {
        super(context);
        initView(context);
    }

    public ComplexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ComplexVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        rootView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.complex_video_view_layout, null);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        videoContainerView = (FrameLayout) rootView.findViewById(R.id.complex_video_view_video_container);
        progressView = (ProgressBar) rootView.findViewById(R.id.complex_video_view_progress);
        if(progressView != null) {
            // Tints the indeterminate spinner drawable white so it stands out against the black
            // video background.
            progressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        messageView = (TextView) rootView.findViewById(R.id.complex_video_view_message);
        coverView = rootView.findViewById(R.id.complex_video_view_coverview);
        if(coverView != null) {
            coverView.setClickable(true);
            coverView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // A tap starts playback only when a deferred URL exists. autoPlay is forced on
                    // first so setVideoURL plays the URL at once instead of deferring it again,
                    // and pendingURL is cleared afterwards. The external click listener runs on
                    // every tap either way.
                    if(pendingURL != null && pendingURL.length() > 0) {
                        autoPlay = true;
                        setVideoURL(pendingURL);
                        pendingURL = null;
                    }
                    if(onClickListener != null) {
                        onClickListener.onClick(ComplexVideoView.this);
                    }
                }
            });
        }
    }

    public void onPause() {
        if(webView != null)
            webView.onPause();

        if(videoView != null)
            videoView.pause();
    }

    public void onResume() {
        if(webView != null)
            webView.onResume();

        if(videoView != null)
            videoView.resume();
    }

    /**
     * The overlay references are dropped before the players are torn down. videoContainerView is
     * kept because destroyVideoViews needs it to remove the players.
     */
    public void onDestroy() {
        rootView = null;
        progressView = null;
        messageView = null;
        coverView = null;
        destroyVideoViews();
    }

    /**
     * Each player is removed from the container and released, then its field is nulled so the next
     * getter call builds a fresh one.
     */
    private void destroyVideoViews() {
        if(webView != null) {
            videoContainerView.removeView(webView);
            webView.destroy();
            webView = null;
        }
        if(videoView != null) {
            videoContainerView.removeView(videoView);
            videoView.stopPlayback();
            videoView = null;
        }
    }

    public void setVideoPlayerDoneListener(VideoPlayerDoneListener listener) {
        videoPlayerDoneListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnClickFullsceenListener(View.OnClickListener listener) {
        onClickFullsceenListener = listener;
    }

    /**
     * Null or empty URLs are ignored and leave the current player running. Otherwise the old
     * players are destroyed first, so only the new one sits in the container.
     */
    public void setVideoURL(String videoURL) {
        if(videoURL == null || videoURL.length() == 0)
            return;
        destroyVideoViews();
        this.videoURL = videoURL;
        tryingToPlayVideo = true;
        if(isYouTubeVideo(videoURL)) {
            getWebView().setBackgroundColor(Color.BLACK);
            getWebView().setVisibility(VISIBLE);
            getWebView().loadUrl("https://www.youtube.com/embed/" + YouTubeParser.youtubeIDFromYouTubeURL(videoURL));
            showProgress();
        } else if(isDailyMotionVideo(videoURL)) {
            // The ID is the text after the last slash, so a URL ending in /video/abc123 gives
            // abc123. With no slash, lastIndexOf returns -1 and the whole URL is used.
            String videoID = videoURL.substring(videoURL.lastIndexOf("/") + 1);
            String html = autoPlay ? DAILYMOTION_TEMPLATE_AUTOPLAY : DAILYMOTION_TEMPLATE;
            // The ID is escaped before it is placed inside the quoted JavaScript string in the
            // template.
            html = html.replace("$VIDEO_ID$", escapeJavaScriptString(videoID));
            getWebView().setBackgroundColor(Color.BLACK);
            getWebView().setVisibility(VISIBLE);
            getWebView().loadData(html, "text/html; charset=utf-8", "UTF-8");
            showProgress();
        } else {
            if(autoPlay) {
                getVideoView().setVideoPath(videoURL);
                showProgress();
            } else {
                // With autoPlay off, no player is created here. The URL is kept until the cover is
                // tapped.
                pendingURL = videoURL;
                setMessage(ResourceUtils.getResourceString(R.string.tap_to_start_video));
                showMessage();
            }
        }
    }

    /**
     * Keeps ASCII letters, digits, underscore and hyphen, and writes every other char as a
     * backslash-u escape with four hex digits. A dot becomes the escape for hex 002e, so quotes or
     * angle brackets cannot close the string. Each Java char is one UTF-16 unit, so a surrogate
     * pair becomes two escapes.
     */
    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public void reset() {
        destroyVideoViews();
        setMessage("");
        showMessage();
    }

    public void stopPlayback() {
        destroyVideoViews();
    }

    /**
     * True from the moment a URL is accepted, not from actual playback, so it is already true
     * while a web page loads or a VideoView prepares.
     */
    public boolean isPlaying() {
        return tryingToPlayVideo;
    }

    /**
     * Returns null when the container or context is missing. The error listener leads into the
     * same done path as completion, and preparation triggers videoPlayerReady.
     */
    private VideoView getVideoView() {
        if(videoView != null)
            return videoView;
        if(videoContainerView == null)
            return null;

        Context context = getContext();
        if(context == null)
            return null;

        videoView = new VideoView(getContext());
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                videoPlayerError();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and videoPlayerDone runs once.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoPlayerDone();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoPlayerReady();
            }
        });

        videoContainerView.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return videoView;
    }

    private WebView getWebView() {
        if(webView != null)
            return webView;
        if(videoContainerView == null)
            return null;

        Context context = getContext();
        if(context == null)
            return null;

        webView = new WebView(getContext());
        webView.setBackgroundColor(ResourceUtils.getColor(R.color.pitch_black));
        // JavaScript is enabled because both embed pages run their players through scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view,String url){
                // Hide the progress, since the video should now be displayed, once it is ready to play
                showVideo();
            }
        });
        videoContainerView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return webView;
    }

    /**
     * The three show methods set the cover, message and progress overlays together, one state
     * each: loading, message behind a tappable cover, and video visible.
     */
    private void showProgress() {
        showCover(false);
        showMessageView(false);
        showProgress(true);
    }

    private void showMessage() {
        showMessageView(true);
        showCover(true);
        showProgress(false);
    }

    private void showVideo() {
        showMessageView(false);
        showCover(false);
        showProgress(false);
    }

    public void setMessage(String message) {
        if(messageView != null)
            messageView.setText(message);
    }

    private void showProgress(boolean show) {
        if(progressView != null)
            progressView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    private void showCover(boolean show) {
        if(coverView != null)
            coverView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    private void showMessageView(boolean show) {
        if(messageView != null)
            messageView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    private void videoPlayerError() {
        videoPlayerDone();
    }

    private void videoPlayerReady() {
        getVideoView().start();
        // The overlay switches to the video 1500 ms after start, not immediately. The task carries
        // this player, so the switch is skipped if the view was replaced or destroyed in the
        // meantime.
        TaskUtils.runTaskInMainThread(new VideoPlayerStartedTask(videoView), 1500L);
    }

    private void videoPlayerStarted() {
        showVideo();
    }

    /**
     * Clears the playing flag and returns to the message state before notifying the host, so the
     * listener sees the view already idle.
     */
    private void videoPlayerDone() {
        tryingToPlayVideo = false;
        showMessage();
        if(videoPlayerDoneListener != null)
            videoPlayerDoneListener.videoPlayerDone();
    }

    public interface VideoPlayerDoneListener {
        void videoPlayerDone();
    }

    private class VideoPlayerStartedTask implements TaskUtils.ITask {

        private final VideoView startedView;

        VideoPlayerStartedTask(VideoView startedView) {
            this.startedView = startedView;
        }

        /**
         * Compares references with the current field. After destroyVideoViews or a new URL,
         * videoView is null or a different player, so a stale task does nothing.
         */
        public void run() {
            if(startedView == videoView)
                videoPlayerStarted();
        }

    }
}
