/*
 * Supplies team rows: the name as title, code and nationality as subtitle, and no value or index.
 * A favourite team or the user's fantasy team is marked by background colour when highlighting is
 * on, and by a star or fantasy icon otherwise. The remaining teams show a jersey or a nationality
 * flag, chosen by useJerseys at construction.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

public class TeamArrayAdapter extends BaseArrayAdapter<Team> {
	
	/**
	 * Set only by the constructor; it picks jersey or flag images in both branches of getImage.
	 */
	protected boolean useJerseys;
	
	public TeamArrayAdapter(Context context, List<Team> list, boolean useJerseys) {
    	super(context, list);
    	this.useJerseys = useJerseys;
    }
	
	@Override
	public String getTitle(Team item) {
		return item.name;
	}
	
	@Override
	public String getSubtitle(Team item) {
		return StringUtils.appendWithDot(item.code, item.nationality);
	}
	
	@Override
	public String getIndex(Team item) {
		return null;
	}
	
	@Override
	public String getValue(Team item) {
		return null;
	}
	
	@Override
	public int getBackgroundColor(Team item) {
		// The same precedence as for riders: a favourite first, then the user's fantasy team, else
		// the base colour.
		if (Tracker.getInstance().getHighlightFavoriteRiders()) {
	    	if (item.getFavorite()) {
	    		return ResourceUtils.getColor(R.color.favorite_rider_color);
	    	} else if (item.isMyFantasyTeam) {
	    		return ResourceUtils.getColor(R.color.fantasy_rider_color);
	    	}
		}
    	return super.getBackgroundColor(item);
	}
	
	@Override
	public Drawable getImage(Team item) {
    	// With highlighting on, the star and fantasy icons are never used, because the background
    	// already marks those teams.
    	if (Tracker.getInstance().getHighlightFavoriteRiders()) {
			//no icon, highlight is background color
    		if (useJerseys == true) {
    			return ImageHelper.imageForTeam(item);
    		} else {
    			return ImageHelper.imageForNationality(item.nationalityCode);
    		}
    	} else if (item.getFavorite()) {
			return ResourceUtils.getResourceDrawable(R.drawable.goldstar);
		} else if (item.isMyFantasyTeam) {
			return ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
		} else if (useJerseys == true) {
			return ImageHelper.imageForTeam(item);
		} else {
			return ImageHelper.imageForNationality(item.nationalityCode);
		}
	}
	
	@Override
	protected boolean includeItemInSearch(Team item, String searchText) {
		// Matching is left entirely to Team.includeInSearch.
		return item.includeInSearch(searchText);
	}

}
