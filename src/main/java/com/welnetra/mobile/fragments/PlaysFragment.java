/*
 * Lists a stage's commentary plays with search and favourites filtering. The adapter is rebuilt
 * whenever the stage changes, plays load, live data access changes or the metric changes. For a
 * live stage it tries to keep the reader's place when new plays arrive. When the tour does not
 * allow commentary, the empty text switches to a subscription message.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.PlayArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.List;

public class PlaysFragment extends BaseListFragment
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		baseName = "PlaysTableViewController";
		pageName = Sponsor.Plays;
		
		setEmptyText(R.string.commentary_empty_text);
		
		setSearchBarEnabled(true);
		setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
		setSearchHintText(getResourceString(R.string.search_hint_commentary));
		
		// Runs during creation; the adapter part of update() acts only once the created flag is
		// true and a stage exists.
		update();
	}
	
	@Override
	protected void metricChanged()
	{
		update();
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
		// Listeners come off the old stage and tour before the swap, so only the current stage
		// drives updates.
		if (stage != null)
		{
			stage.removeEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			stage.removeEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
            if (stage.tour != null)
            {
                stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
            }
		}
		
		super.setStage(value);
		
		if (stage != null)
		{
			stage.addEventListener("Stage_PlaysLoaded", stagePlaysLoadedHandler);
			stage.addEventListener("Stage_PlaysUnloaded", stagePlaysUnloadedHandler);
            if (stage.tour != null)
            {
                stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHanlder);
            }
			update();
		}
	}
    
    private UserCanSeeLiveDataChangedHanlder userCanSeeLiveDataChangedHanlder = new UserCanSeeLiveDataChangedHanlder();
    private class UserCanSeeLiveDataChangedHanlder implements IEventListener
    {
        @Override
        public void handleEvent(Event event)
        {
            PlaysFragment.this.update();
        }
    }
	
	private StagePlaysLoadedHandler stagePlaysLoadedHandler = new StagePlaysLoadedHandler();
	private class StagePlaysLoadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
            PlaysFragment.this.update();
		}
	}
	
	private StagePlaysUnloadedHandler stagePlaysUnloadedHandler = new StagePlaysUnloadedHandler();
	private class StagePlaysUnloadedHandler implements IEventListener
	{
		public void handleEvent(Event event)
		{
		}
	}
	
	@java.lang.Override
	protected void update()
	{
		if (getActivity() == null)
		{
			return;
		}

		if (created && stage != null)
		{
	        if (stage.getIsLive() && mAdapter != null && mList != null)
	        {
	        	// keep the scroll position when the list is scrolled away from the top
	        	int listItemIndexOfMetric = mList.getFirstVisiblePosition();
	        	// Any of the first six rows counts as the top, so no position is restored and the
	        	// list starts again from row 0.
	        	int stageFirstVisiblePos = listItemIndexOfMetric <= 5 ? 0 : listItemIndexOfMetric;
	        	if (stageFirstVisiblePos > 0)
	        	{
	        		// New plays are assumed to sit before the visible rows, so the position shifts
	        		// by how much the list grew. Example: 40 plays now, 35 in the old adapter and
	        		// first visible row 10 give 40 - 35 + 10 = 15.
	        		stageFirstVisiblePos = stage.getPlays().size() - mAdapter.getCount() + mList.getFirstVisiblePosition();
	        	}
	 		   	PlayArrayAdapter adapter = new PlayArrayAdapter(getActivity(), (List) stage.getPlays().clone(), this);
				setListAdapter(adapter);
				// A computed position outside the new list is not applied.
				if (stageFirstVisiblePos > 0 && stageFirstVisiblePos < stage.getPlays().size())
				{
					mList.setSelection(stageFirstVisiblePos);
	            }
	        }
	        else
	        {
                PlayArrayAdapter adapter = new PlayArrayAdapter(getActivity(), (List) stage.getPlays().clone(), this);
                setListAdapter(adapter);
	        }
		}
        
        if (stage != null)
        {
            Tour tour = stage.tour;
            // Sets the subscription message and returns early, so the default commentary text
            // below does not overwrite it.
            if (!tour.userCanSeeCommentary) {
                if (tour.isBonusRace())
                {
                    setEmptyText(R.string.subscription_coming_soon_message_bonus);
                } else {
                    setEmptyText(R.string.subscription_coming_soon_message);
                }
                return;
            }
        }
        setEmptyText(R.string.commentary_empty_text);
	}
}
