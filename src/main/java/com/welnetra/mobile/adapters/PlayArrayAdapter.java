/*
 * Adapts a list of plays for display, filling each row's PlayItemView from the play and the
 * fragment given at construction. Search treats the text "favorites" specially: a play matches
 * when its comment names a favourited rider or team from the tracker's tour. Any other search text
 * matches when a word of the comment starts with it, ignoring case.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Play;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.views.PlayItemView;

import java.util.ArrayList;
import java.util.List;

public class PlayArrayAdapter extends BaseArrayAdapter<Play> {
	
	private BaseFragment fragment;
	
	public PlayArrayAdapter(Context context, List<Play> list, BaseFragment fragment) {
    	super(context, list);
    	viewResource = R.layout.play_item_layout;
    	this.fragment = fragment;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on play_item_layout, set in the constructor, inflating to a
        // PlayItemView; a null view falls through to an empty placeholder View.
        PlayItemView view = (PlayItemView)getView(parent);
        
        if (view != null) {
        	Play play = getItem(position);
            view.setPlay(play, fragment);
            
            
	        return view;
        } else {
        	return new View(getContext());
        }
    }
	
	@Override
	protected boolean includeItemInSearch(Play item, String searchText) {
		//special code for "favorites"
		if (searchText.equalsIgnoreCase("favorites")) {
			// Iterates over a new list copied from the tour's riders rather than over the tour's
			// own list.
			ArrayList<Rider> allRiders = new ArrayList<Rider>();
			allRiders.addAll(Tracker.getInstance().tour.riders);
			for (Rider rider : allRiders) {
				// Plain substring test: a rider named "Ann Lee" also matches a comment containing
				// "Ann Leeds".
				if (item.comment.indexOf(rider.fullName) >= 0) {
					if (rider.getFavorite()) {
						return true;
					}
				}
			}
			ArrayList<Team> allTeams = new ArrayList<Team>();
			allTeams.addAll(Tracker.getInstance().tour.teams);
			for (Team team : allTeams) {
				if (item.comment.indexOf(team.name) >= 0) {
					if (team.getFavorite()) {
						return true;
					}
				}
			}
			// A comment naming no favourite is excluded, even if it contains the word "favorites"
			// itself.
			return false;
		}
		
		return StringUtils.subwordStartsWithStringInsensitive(item.comment, searchText);
	}

}
