/*
 * Shows one Play as a row: a title made from its date plus its title or remaining distance, its
 * comment with web and rider links, and an optional image and video. getImageView and getVideoView
 * create the media views lazily inside their containers and cache them in fields. removeImageView
 * and removeVideoView detach them, hide the containers and clear the fields, so the next getter
 * builds a new view. setPlay fills the row from a Play, and reset empties it.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

public class PlayItemView extends LinearLayout {
	/**
	 * Cached by getVideoView; null means no video view is attached to the video container.
	 */
	ComplexVideoView videoView;
	LoaderImageView imageView;

	public PlayItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}

	  public PlayItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	  public PlayItemView(Context context) {
		  super(context);
		  initView(context);
	  }	  

	  private void initView(Context context) {
	  }

	  /**
	   * Setting the delegate to null also runs reset, clearing the text and removing the media
	   * views; a non-null delegate leaves the content as it is.
	   */
	  public void setAccessibilityDelegate(AccessibilityDelegate delegate) {
		  super.setAccessibilityDelegate(delegate);

		  if (delegate == null) {
			  this.reset();
		  }
	  }

	  /**
	   * Requires both text views to be in the layout, since their results are used here without a
	   * null check.
	   */
	  public void reset() {
		  getTitleView().setText("");
		  getTextView().setText("");

		  this.removeImageView();
		  this.removeVideoView();
	  }

	  public void setPlay(Play play, BaseFragment fragment) {
		  TextView titleView = getTitleView();
		  if (titleView != null) {		  
			  // The title starts as the formatted date. A non-empty play title is appended;
			  // otherwise the remaining distance is appended when above zero; otherwise the date
			  // stands alone.
			  String title = StringUtils.formatDate(play.date, R.string.formatter_time_timezone);

			  if (play.title != null && play.title.length() > 0)
				  title = StringUtils.appendWithDot(title, play.title);
			  else if (play.distanceToGo > 0)
				  title = StringUtils.appendWithDot(title, StringUtils.getResourceString(R.string.groups_n_togo, "$DISTANCE$", StringUtils.formatDistance(play.distanceToGo, true, false)));

			  titleView.setText(title);
		  }

		  TextView textView = getTextView();
		  if (textView != null) {
			  textView.setAutoLinkMask(Linkify.WEB_URLS);

			  // Non-breaking spaces become ordinary spaces first, so trim also strips them from
			  // the ends; play.comment must not be null.
			  String text = play.comment.replaceAll("\u00A0", " ").trim();
			  CharSequence spanned = BaseFragment.addRiderLinksToText(text, fragment);

			  // A non-null result carries link spans, which need LinkMovementMethod to respond to
			  // taps; with null the plain text is shown.
			  if (spanned != null) {
				  textView.setMovementMethod(LinkMovementMethod.getInstance());
				  textView.setText(spanned, TextView.BufferType.SPANNABLE);
			  }
			  else {
				  textView.setText(text);
			  }
		  }

		  LoaderImageView imageView;
		  // A missing or empty URL removes any existing image view, so a picture from an earlier
		  // play does not stay.
		  if (play.imageURL != null && play.imageURL.length() > 0) {			
			  imageView = this.getImageView();

			  if (imageView != null) {
				  imageView.setImageDrawable(play.imageURL);
				  imageView.setVisibility(View.VISIBLE);
			  }
		  }
		  else {
			  removeImageView();
		  }

		  ComplexVideoView videoView;
		  // A video view is created only for a URL that ComplexVideoView accepts; otherwise any
		  // existing one is stopped and removed.
		  if (play.videoURL != null && play.videoURL.length() > 0 && ComplexVideoView.urlIsSupported(play.videoURL)) {
			  videoView = this.getVideoView();

			  if (videoView != null) {
				  // autoPlay is set before setVideoURL so it is already in effect when the URL is
				  // applied.
				  videoView.autoPlay = false;
				  videoView.setVideoURL(play.videoURL);
				  videoView.setVisibility(View.VISIBLE);
			  }

		  }
		  else {
			  removeVideoView();
		  }
	  }

	  public TextView getTitleView() {
		  return (TextView)findViewById(R.id.play_item_title);
	  }

	  public TextView getTextView() {
		  return (TextView)findViewById(R.id.play_item_text);
	  }

	  public LoaderImageView getImageView() {
		  // Returns the cached view if there is one; otherwise builds one that fills the image
		  // container, or returns null when the layout has no such container.
		  if (imageView != null) return imageView;

		  FrameLayout container = (FrameLayout)findViewById(R.id.play_item_image_container);

		  if (container == null)
			  return null;

		  if (getContext() == null) return null;

		  imageView = new LoaderImageView(getContext(), "");
		  imageView.setBackgroundColor(ResourceUtils.getColor(R.color.transparent));

		  container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));	

		  // The container is shown here and hidden again in removeImageView.
		  container.setVisibility(View.VISIBLE);		

		  return imageView;
	  }

	  private void removeImageView() {
		  if (imageView != null) {
			  FrameLayout container = (FrameLayout)findViewById(R.id.play_item_image_container);
			  if (container != null) {
				  container.removeView(imageView);
				  container.setVisibility(View.GONE);
			  }

			  imageView.setImageDrawable("");
			  imageView.setVisibility(View.GONE);
			  // Clearing the field makes the next getImageView build a new view instead of reusing
			  // this detached one.
			  imageView = null;
		  }
	  }

	  public ComplexVideoView getVideoView() {
		  // Same lazy pattern as getImageView, using the video container and a ComplexVideoView.
		  if (videoView != null) return videoView;

		  FrameLayout container = (FrameLayout)findViewById(R.id.play_item_video_container);

		  if (container == null)
			  return null;

		  if (getContext() == null) return null;

		  videoView = new ComplexVideoView(getContext());
		  videoView.setBackgroundColor(ResourceUtils.getColor(R.color.transparent));

		  container.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));	

		  container.setVisibility(View.VISIBLE);		

		  return videoView;
	  }

	  private void removeVideoView() {
		  if (videoView != null) {
			  FrameLayout container = (FrameLayout)findViewById(R.id.play_item_video_container);
			  if (container != null) {
				  container.setVisibility(View.GONE);
				  container.removeView(videoView);
			  }

			  // Playback is stopped before the reference is dropped and the field cleared.
			  videoView.stopPlayback();
			  videoView.setVisibility(View.GONE);
			  videoView = null;
		  }
	  }	
}
