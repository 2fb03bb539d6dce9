package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.util.LoaderImageView;

/**
 * A rider's photo, as large as the screen allows. The photo URLs are tried in order, with the
 * headshot placeholder shown meanwhile.
 */
public class RiderPhotoFragment extends BaseFragment {

	private Rider rider;

	private LoaderImageView imageView;

	public RiderPhotoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RiderPhotoViewController";
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = new FrameLayout(getActivity());
		rootView.setBackgroundColor(getResources().getColor(R.color.backgroundColor));

		imageView = new LoaderImageView(getActivity(), (String) null);
		rootView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		update();
		return rootView;
	}

	/**
	 * The data must be a Rider; anything else clears the rider.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		rider = Rider.class.isInstance(data) ? (Rider) data : null;
		update();
	}

	@Override
	protected void update() {
		if (rider == null) {
			return;
		}

		setTitle(rider.fullName);

		if (imageView != null) {
			imageView.setImageDrawable(rider.photosURLs, R.drawable.headshot);
		}
	}
}
