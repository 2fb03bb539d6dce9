package com.welnetra.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.IDrawableClient;
import com.welnetra.mobile.util.ResourceUtils;

/**
 * The sponsor strip of a screen: an optional "presented by" text followed by the sponsor image.
 * It is shown only while there is a sponsor image, and a tap opens the sponsor's URL.
 */
public class PresentedByView extends LinearLayout implements IDrawableClient {

	private TextView presentedByTextView;
	private ImageView sponsorImageView;
	private String sponsorURL;

	public PresentedByView(Context context) {
		super(context);
		initView(context);
	}

	public PresentedByView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PresentedByView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		float density = ResourceUtils.getDensity();
		int padding = (int)(4 * density);
		setPadding(padding, padding, padding, padding);

		presentedByTextView = new TextView(context);
		presentedByTextView.setTextColor(ResourceUtils.getColor(R.color.textColor));
		presentedByTextView.setTextSize(12);
		presentedByTextView.setPadding(0, 0, padding * 2, 0);
		presentedByTextView.setVisibility(View.GONE);
		addView(presentedByTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		sponsorImageView = new ImageView(context);
		sponsorImageView.setAdjustViewBounds(true);
		sponsorImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		sponsorImageView.setMaxHeight((int)(40 * density));
		addView(sponsorImageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSponsorURL();
			}
		});

		// Nothing to show until a sponsor image arrives.
		setVisibility(View.GONE);
	}

	/**
	 * A null drawable hides the whole strip.
	 */
	public void setSponsorImage(Drawable drawable) {
		sponsorImageView.setImageDrawable(drawable);
		setVisibility(drawable != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called when a sponsor image that was still loading arrives.
	 */
	@Override
	public void setDrawable(Drawable drawable) {
		setSponsorImage(drawable);
	}

	/**
	 * Null or empty hides the text.
	 */
	public void setPresentedByText(String text) {
		presentedByTextView.setText(text != null ? text : "");
		presentedByTextView.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Null or empty makes taps do nothing.
	 */
	public void setSponsorURL(String url) {
		sponsorURL = url;
		setClickable(url != null && url.length() > 0);
	}

	private void openSponsorURL() {
		if (sponsorURL == null || sponsorURL.length() == 0) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(sponsorURL));
		if (!Activity.class.isInstance(getContext())) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		getContext().startActivity(intent);
	}
}
