package com.welnetra.mobile.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welnetra.mobile.model.Photo;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

/**
 * A stage's photos full screen, one per page, starting at the photo that was tapped. Swiping moves
 * to the next or previous photo.
 */
public class SlideShowFragment extends BaseFragment {

	/**
	 * The stage whose photos are shown, and the index of the photo to start at.
	 */
	public static class Data {
		Stage stage;
		int position;

		public Data(Stage stage, int position) {
			this.stage = stage;
			this.position = position;
		}
	}

	private ViewPager pager;

	/**
	 * The photo on screen. It is kept when the pages are rebuilt.
	 */
	private int position;

	private PhotosLoadedHandler photosLoadedHandler = new PhotosLoadedHandler();

	public SlideShowFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "SlideShowViewController";
		pageName = Sponsor.Photos;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pager = new ViewPager(getActivity());
		pager.setBackgroundColor(Color.BLACK);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				position = page;
			}
		});
		update();
		return pager;
	}

	@Override
	public void onDestroyView() {
		pager = null;
		super.onDestroyView();
	}

	/**
	 * The data must be a SlideShowFragment.Data or null.
	 */
	@Override
	public void setData(Object data) {
		super.setData(data);
		Data slideShowData = (Data) data;
		position = (slideShowData != null) ? slideShowData.position : 0;
		setStage((slideShowData != null) ? slideShowData.stage : null);
	}

	@Override
	public void setStage(Stage stage) {
		if (this.stage != null) {
			this.stage.removeEventListener("Stage_PhotosLoaded", photosLoadedHandler);
		}
		super.setStage(stage);
		if (this.stage != null) {
			this.stage.addEventListener("Stage_PhotosLoaded", photosLoadedHandler);
		}
		update();
	}

	@Override
	protected void update() {
		if (getActivity() == null || pager == null || stage == null) {
			return;
		}

		// Copied, so the pages do not change under the pager when the stage's list does.
		ArrayList<Photo> photos = (ArrayList<Photo>) stage.getPhotos().clone();
		int current = position;
		pager.setAdapter(new PhotoPagerAdapter(photos));
		if (photos.size() > 0) {
			pager.setCurrentItem(Math.max(0, Math.min(current, photos.size() - 1)), false);
		}
	}

	private class PhotosLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			update();
		}
	}

	/**
	 * One page per photo, each loading the photo's largest size.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private ArrayList<Photo> photos;

		PhotoPagerAdapter(ArrayList<Photo> photos) {
			this.photos = photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int page) {
			// getSource returns the largest size for any index past it.
			LoaderImageView imageView = new LoaderImageView(container.getContext(), photos.get(page).getSource(Integer.MAX_VALUE));
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int page, Object object) {
			container.removeView((View) object);
		}
	}
}
