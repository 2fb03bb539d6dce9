/*
 * Supplies rider rows: the full name as title, bib and team name as subtitle, a value that is
 * fantasy points, a DNF label or time/gap, and an image that is a jersey, team, star, fantasy icon
 * or flag. Three public flags pick which value and image appear, while the static jersey flag
 * applies to every instance. When favourite highlighting is on, favourite and fantasy riders are
 * marked by background colour instead of by icon.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

public class RiderArrayAdapter extends BaseArrayAdapter<Rider> {
	
	/**
	 * Static, so shared by all instances; with jerseys shown, true gives the rider's own image and
	 * false the team's jersey.
	 */
	public static boolean ShowLeaderJerseysWhenShowingJerseys = true;
	
	/**
	 * These boxed flags are tested with "== true", which unboxes them, so each must hold a
	 * non-null value.
	 */
	public Boolean showJerseys = false;
	public Boolean showFantasyPoints = false;
	public Boolean hideValues = false;
	
	public RiderArrayAdapter(Context context, List<Rider> list) {
    	super(context, list);
    }
	
	@Override
	public int getBackgroundColor(Rider item) {
		// A favourite takes precedence over a fantasy rider; neither, or highlighting off, keeps
		// the base colour.
		if (Tracker.getInstance().getHighlightFavoriteRiders()) {
	    	if (item.getFavorite()) {
	    		return ResourceUtils.getColor(R.color.favorite_rider_color);
	    	} else if (item.fantasy) {
	    		return ResourceUtils.getColor(R.color.fantasy_rider_color);
	    	}
		}
    	return super.getBackgroundColor(item);
	}
	
	@Override
	public String getTitle(Rider item) {
		return item.fullName;
	}
	
	@Override
	public String getSubtitle(Rider item) {
		return getSubtitleForRider(item);
	}
	
	@Override
	public String getValue(Rider item) {
		// hideValues overrides showFantasyPoints and yields an empty string, whereas an unplaced
		// rider yields null.
		if (hideValues == true) {
			return "";
		}
		if (showFantasyPoints == true) {
			return StringUtils.formatPoints(item.fantasyPoints, true, false);
		} else {
			// Position 0 gives null, the value 666 gives the DNF label, and any other position
			// gives the formatted total time or gap.
			if (item.position == 0) {
				return null;
			} else if (item.position == 666) {
				// position used for riders who did not finish
				return ResourceUtils.getResourceString(R.string.rider_list_dnf); 
			} else {
				return StringUtils.formatTimeOrGap(item.totalTime, item.timeGap);
			}
		}
	}
	
	@Override
	public Drawable getImage(Rider item) {
		if (showJerseys == true) {
			return ShowLeaderJerseysWhenShowingJerseys ? ImageHelper.imageForRider(item) : ImageHelper.imageForTeam(item.team);
		} else {
	    	return getImageForRider(item);
		}
	}
	
	@Override
	public String getIndex(Rider item) {
		return null;
	}
	
	@Override
	protected boolean includeItemInSearch(Rider item, String searchText) {
		return item.includeInSearch(searchText);
	}
	
	/**
	 * Static so other code can reuse it. With highlighting on it always returns the nationality
	 * flag; otherwise the star beats the fantasy icon, which beats the flag.
	 */
	public static Drawable getImageForRider(Rider rider) {
    	if (Tracker.getInstance().getHighlightFavoriteRiders()) {
			//no icon, highlight is background color
			return ImageHelper.imageForNationality(rider.nationalityCode);
    	}
		if (rider.getFavorite()) {
			return ResourceUtils.getResourceDrawable(R.drawable.goldstar);
		}
		if (rider.fantasy) {
			return ResourceUtils.getResourceDrawable(R.drawable.fantasy_icon);
		}
		return ImageHelper.imageForNationality(rider.nationalityCode);
	}
	
	public static String getSubtitleForRider(Rider item) {
		// Joins the bib string and team name with appendWithDot.
		return StringUtils.appendWithDot(StringHelper.riderBibString(item), item.team.name);
	}

}
