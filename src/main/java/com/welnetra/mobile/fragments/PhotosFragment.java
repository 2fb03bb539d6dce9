/*
 * Shows the current stage's photos as an auto-fit grid of thumbnails, with a centered message over
 * the grid when there are none or the tour does not allow photo viewing. setStage moves three
 * event listeners from the old stage and tour to the new ones. The loaded and live-data-changed
 * events call update(), which rebuilds the adapter from a copy of the photo list. Tapping a
 * thumbnail replaces the fragment container with a slide show that starts at that position.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Photo;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class PhotosFragment extends BaseFragment
{
    private FrameLayout rootView;
	private GridView gridView;
	private TextView messageView;

    
    /**
     * The grid position becomes the slide show's starting index. It matches only while the stage's
     * photo list is unchanged since the adapter was built.
     */
    AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener()
    {
		@java.lang.Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			SlideShowFragment f = new SlideShowFragment();
			f.setData(new SlideShowFragment.Data(stage, position));

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_container, f);
			// Adding the transaction to the back stack lets Back return to the grid instead of
			// leaving the screen.
			ft.addToBackStack(null);
			ft.commit();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        baseName = "PhotosTableViewController";
		pageName = Sponsor.Photos;
        
        // Runs before any view exists, so update() changes nothing on screen until the grid and
        // message view are built.
        update();
	}
	
	@java.lang.Override	
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = new FrameLayout(getActivity());
		rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		gridView = new GridView(getActivity());
        gridView.setPadding(10, 10, 10, 10);
        // Columns are 100 density-independent units wide; at a density factor of 2 that is 200
        // pixels, and AUTO_FIT fits as many columns as the width allows.
        gridView.setColumnWidth((int)(100*ResourceUtils.getDensity()));
        gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setOnItemClickListener(myOnItemClickListener);
        gridView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.addView(gridView);
		
        messageView = new TextView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20 dp to pixels, for example 60 px at a density factor of 3.
        int mm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        layoutParams.setMargins(mm,  mm, mm, mm);
        layoutParams.gravity = Gravity.CENTER;
        
        messageView.setLayoutParams(layoutParams);
		messageView.setTextColor(getResources().getColor(R.color.centered_messages_fragment_message));
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.centered_message_font_size));
        messageView.setText(R.string.photos_empty_text);
        messageView.setSingleLine(false);
		
		rootView.addView(messageView);
        
        // Both views exist now, so this fills the grid if a stage was set earlier.
        update();
		
		return rootView;
	}
	
	@Override
	public void setData(Object data)
	{
		super.setData(data);
		
		setStage((Stage) data);
	}

	@Override
	public void setStage(Stage value)
	{
		// Listeners are detached from the old stage and its tour before super.setStage swaps the
		// field, so an old stage cannot keep refreshing this fragment.
		if (stage != null)
		{
			stage.removeEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			stage.removeEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);
            if (stage.tour != null)
            {
                stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
            }
		}
		
		super.setStage(value);

		if (stage != null)
		{
			stage.addEventListener("Stage_PhotosLoaded", stagePhotosLoadedHandler);
			stage.addEventListener("Stage_PhotosUnloaded", stagePhotosUnloadedHandler);
            if (stage.tour != null)
            {
                stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
            }
            stage.getPhotos();
            update();
		}
	}

    private StagePhotosLoadedHandler stagePhotosLoadedHandler = new StagePhotosLoadedHandler();
	private class StagePhotosLoadedHandler implements IEventListener
	{
		public void handleEvent(com.welnetra.mobile.util.event.Event event)
		{
			update();
		}
	}
	
	private StagePhotosUnloadedHandler stagePhotosUnloadedHandler = new StagePhotosUnloadedHandler();
	/**
	 * Registered and removed along with the other handlers but takes no action, so unloading
	 * leaves the current grid as it is.
	 */
	private class StagePhotosUnloadedHandler implements IEventListener
	{
		public void handleEvent(com.welnetra.mobile.util.event.Event event)
		{
		}
	}
	
    private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();
    private class UserCanSeeLiveDataChangedHanlder implements IEventListener
    {
        @Override
        public void handleEvent(Event event)
        {
            PhotosFragment.this.update();
        }
    }
	
	@java.lang.Override
	protected void update()
	{
		if (getActivity() == null)
		{
			return;
		}

		if (stage != null && gridView != null && messageView != null)
		{
            if (stage.tour.userCanSeePhotos)
            {
                // The adapter gets a copy, so later changes to the stage's list do not alter the
                // rows the grid is showing.
                gridView.setAdapter(new PhotoGridAdapter(getActivity(), (ArrayList) stage.getPhotos().clone()));
                // INVISIBLE keeps the message's place in the frame; the message shows only when
                // the list is empty.
                messageView.setVisibility(stage.getPhotos().size() > 0 ? View.INVISIBLE : View.VISIBLE);
                messageView.setText(R.string.photos_empty_text);
            }
            else
            {
                // An empty adapter clears any thumbnails left from an earlier state that allowed
                // photos.
                gridView.setAdapter(new PhotoGridAdapter(getActivity(), new ArrayList()));
                if (stage.tour.isBonusRace())
                {
                    messageView.setText(R.string.subscription_coming_soon_message_bonus);
                }
                else
                {
                    messageView.setText(R.string.subscription_coming_soon_message);
                }
                messageView.setVisibility(View.VISIBLE);
            }
		}
	}
	
	class PhotoGridAdapter extends ArrayAdapter<Photo>
	{

		public PhotoGridAdapter(Context context, ArrayList<Photo> photos) {
			super(context, 0, photos);
		}

		// Create a new ImageView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	Photo photo = getItem(position);
	    	
	        LoaderImageView imageView;
	        // A recycled view is reused only when its tag is the same Photo instance. Otherwise a
	        // new LoaderImageView is built, because the photo's first source is passed only to the
	        // constructor.
	        if (convertView == null || convertView.getTag() != photo) {
	            // if it's not recycled for this photo, initialize some attributes

                imageView = new LoaderImageView(getContext(), photo.getSource(0));
	            int size = (int)(100*ResourceUtils.getDensity());
	            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
	            imageView.setPadding(10, 10, 10, 10);
	            imageView.setTag(photo);
	        } else {
	        	imageView = (LoaderImageView) convertView;
	        }

	        return imageView;
	    }		
	}
}
