/*
 * Lists the data replay sections of one stage: groups, commentary, profile and map. The stage
 * arrives through setData or setStage. When none is set at creation, it comes from the
 * today's-stage-or-first mode, which onCreate switches on and onDestroy switches off. Every path
 * ends in update, which rebuilds the adapter only once the fragment is created and attached to an
 * activity.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.NavigationTags;
import com.welnetra.mobile.model.Stage;

import java.util.ArrayList;

public class ReplayListFragment extends BaseListFragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "ReplayViewController";
		
		this.setTitle(R.string.title_stage_data_replay);
		
		// Opened without a stage (from the More list), it follows today's stage or the first;
		// setStage then builds the list.
		if (stage == null) useTodaysStageOrFirst(true);
		else update();
	}

	@Override
	public void onDestroy() {
		// Undoes the useTodaysStageOrFirst(true) call made in onCreate before the base class tears
		// down.
		useTodaysStageOrFirst(false);
		super.onDestroy();
	}
	
	public void setData(Object data){
		super.setData(data);
		// The cast means data must be a Stage or null; any other type throws ClassCastException
		// here.
		setStage((Stage)data);
	}
	
	public void setStage(Stage newStage) {
		super.setStage(newStage);
		if (stage != null)
			update();
	}
	
	protected void update(){
		if (getActivity() == null) { return; }
		if (stage != null && created) {
			// Each row is built from string resources, a drawable, the fragment class to open, the
			// current stage and a NavigationTags value. Setting a new adapter replaces the whole
			// list, so a stage change rebuilds every row.
			ArrayList<BaseArrayAdapterItem> tableDataSource = new ArrayList<BaseArrayAdapterItem>();
			
			tableDataSource.add(new BaseArrayAdapterItem(getResourceString(R.string.replay_menuitem_title_groups), null, null, null, null, R.drawable.stage_riders, GroupsFragment.class, stage, getResourceString(R.string.replay_page_title_groups), null, null, NavigationTags.Groups));
			tableDataSource.add(new BaseArrayAdapterItem(getResourceString(R.string.replay_menuitem_title_commentary), null, null, null, null, R.drawable.stage_plays, ReplayPlaysFragment.class, stage, getResourceString(R.string.replay_page_title_commentary), null, null, NavigationTags.Plays));
			tableDataSource.add(new BaseArrayAdapterItem(getResourceString(R.string.replay_menuitem_title_profile), null, null, null, null, R.drawable.stage_profile, ProfileFragment.class, stage, getResourceString(R.string.replay_page_title_profile), null, null, NavigationTags.Profile));
			tableDataSource.add(new BaseArrayAdapterItem(getResourceString(R.string.replay_menuitem_title_map), null, null, null, null, R.drawable.stage_map, MapFragment.class, stage, getResourceString(R.string.replay_page_title_map), null, null, NavigationTags.Map));
			setListAdapter(new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), tableDataSource));
		}
	}

}
