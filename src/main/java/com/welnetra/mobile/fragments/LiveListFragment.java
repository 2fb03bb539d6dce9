/*
 * Builds a fixed menu of six live-coverage entries for the current stage and installs it as the
 * list adapter. Each entry pairs a title string and an icon with the fragment class to open for
 * that stage. Setting a stage rebuilds the menu, and creation switches on the base class's
 * useTodaysStageOrFirst behaviour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;

import java.util.ArrayList;
import java.util.List;

public class LiveListFragment extends BaseListFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		useTodaysStageOrFirst(true);
	}

	@Override
	public void setStage(Stage value)
	{
		super.setStage(value);
		update();
	}

	@java.lang.Override
	protected void update()
	{
		// Without an attached activity there is no context for strings or the adapter, so the menu
		// waits for a later call.
		if (getActivity() == null)
		{
			return;
		}	

		if (stage != null)
		{
			List<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			
			int descImg = R.drawable.stage_description;
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_times), descImg, TimeTrialListFragment.class, stage));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_stats), descImg, GroupsFragment.class, stage));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_commentary), R.drawable.stage_plays, PlaysFragment.class, stage));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_profile), R.drawable.stage_profile, ProfileFragment.class, stage));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_map), R.drawable.stage_map, StageMapFragment.class, stage));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_video), R.drawable.stage_videos, LiveVideoFragment.class, stage));
			
			setListAdapter(new BaseArrayAdapter(getActivity(), items));
		}
	}
}
