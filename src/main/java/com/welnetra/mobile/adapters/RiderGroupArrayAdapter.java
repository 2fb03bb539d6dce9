/*
 * Renders rider groups with group_item_layout: a name, an info line, a text list of riders, an
 * icon for each classification leader in the group, and star markers when any member is a
 * favourite or fantasy rider. A group matches a search when any member rider matches.
 * getRidersString builds the rider text, lists at most ten riders, and summarizes the rest as a
 * count.
 */
package com.welnetra.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.fragments.BaseArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.List;

public class RiderGroupArrayAdapter extends BaseArrayAdapter<RiderGroup> {
	
	public RiderGroupArrayAdapter(Context context, List<RiderGroup> list) {
    	super(context, list);
    	viewResource = R.layout.group_item_layout;
    }
	
	@Override
	protected boolean includeItemInSearch(RiderGroup item, String searchText) {
		// A group with no riders never matches.
		for (Rider rider : item.riders) {
			if (rider.includeInSearch(searchText)) {
				return true;
			}
		}
		return false;
	}
	
	 public View getView(int position, View convertView, ViewGroup parent) {
	        View view = getView(parent);
	        
	    	if (view != null) {
	    		RiderGroup item = getItem(position);
	    		
	            TextView titleTextView = (TextView) view.findViewById(R.id.group_item_name);
	            if (titleTextView != null) {
	                titleTextView.setText(item.getFancyName());
	            }
	            
	            boolean infoVisible = false;
	            TextView infoTextView = (TextView)view.findViewById(R.id.group_item_info);
	            if (infoTextView != null) {
	            	infoTextView.setText(StringHelper.subtitleForRiderGroup(item, true, true, true));
	            	// The info line is hidden when the subtitle is empty; its visibility feeds the
	            	// fallback below.
	            	infoTextView.setVisibility(infoTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);
	            	infoVisible = infoTextView.getVisibility() == View.VISIBLE;
	            }

	            TextView ridersTextView = (TextView)view.findViewById(R.id.group_item_riders);
	            if (ridersTextView != null) {
	            	ridersTextView.setText(getRidersString(item));
	            	ridersTextView.setVisibility(ridersTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);
	            	// When both the info and rider lines would be empty, groups_empty_text is
	            	// shown so the row is not blank.
	            	if (ridersTextView.getVisibility() == View.GONE && infoVisible  == false) {
	            		ridersTextView.setText(R.string.groups_empty_text);
	            		ridersTextView.setVisibility(View.VISIBLE);
	            	}
	            }
	            
	            // Each jersey icon is loaded for its classification and shown only when the group
	            // contains that leader.
	            showImageIfIncluded(view, R.id.group_item_jersey_leader, Sponsor.GCLeader, item.includesLeader());
	            showImageIfIncluded(view, R.id.group_item_jersey_kom, Sponsor.ClimbLeader, item.includesKomLeader());
	            showImageIfIncluded(view, R.id.group_item_jersey_sprint, Sponsor.SprintLeader, item.includesSprintLeader());
	            showImageIfIncluded(view, R.id.group_item_jersey_points, Sponsor.PointsLeader, item.includesPointsLeader());
	            showImageIfIncluded(view, R.id.group_item_jersey_young, Sponsor.YoungLeader, item.includesYoungLeader());
	            
	            boolean hasFavorite = false;
	            for (Rider rider : item.riders) {
	            	if (rider.getFavorite()) {
	            		hasFavorite = true;
	            		break;
	            	}
	            }
	            // This overload only toggles visibility, keeping the layout's own star image.
	            showImageIfIncluded(view, R.id.group_item_jersey_goldstar, hasFavorite);
	            
	            boolean hasFantasy = false;
	            for (Rider rider : item.riders) {
	            	if (rider.fantasy) {
	            		hasFantasy = true;
	            		break;
	            	}
	            }
	            showImageIfIncluded(view, R.id.group_item_jersey_bluestar, hasFantasy);
	            
	            return view;
	    	} else {
	    		return new View(getContext());
	    	}
	    }
	
    public void showImageIfIncluded(View parent, int resource, String leader, boolean visible) {
    	View view = parent.findViewById(resource);
        if (view != null) {
        	// Any exception while loading or casting the drawable is ignored, so visibility is
        	// still set below even if the image stays unchanged.
        	try {
        		Drawable drawable = ImageHelper.imageForLeader(leader);
            	if (drawable != null) {
            		((ImageView) view).setImageDrawable(drawable);
            	}
        	} catch (Exception x){};
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    public void showImageIfIncluded(View parent, int resource, boolean visible) {
    	View view = parent.findViewById(resource);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * With the flag, the result looks like "#12 Name (ABC)", and without it just the name. A gap
     * of 1000 ms or more is appended with a plus sign, so a timeGap of 999 adds nothing.
     */
    public String getRiderString(Rider rider, Boolean includeBibAndTimeGap) {
    	String s = "";
    	if (includeBibAndTimeGap) {
	    	s += "#" + rider.bib + " ";
	    	s += rider.fullName + " (" + rider.team.code + ")";
	    	if (rider.timeGap >= 1000) {
	    		s += " +" + StringUtils.formatTimeFromMillis(rider.timeGap);
	    	}
    	} else {
	    	s += rider.fullName;
    		if (rider.timeGap >= 1000) {
	    		s += " +" + StringUtils.formatTimeFromMillis(rider.timeGap);
	    	}
    	}
    	return s;
    }
    
    public String getRidersString(RiderGroup group) {
    	
    	long maxRidersToShow = 10;
    	// Takes the larger of the known riders and the reported count; 8 known and 20 reported
    	// gives 20, so unlisted riders still reach the summary.
    	long numRidersPlaying = Math.max(group.riders.size(), group.reportedRiderCount);
    	
    	if (numRidersPlaying == 0) {
    		return "";
    	}
    	
    	// A one-rider group shows that rider in full only while still racing, and otherwise shows
    	// nothing.
    	if (group.riders.size() == 1 && numRidersPlaying == 1) {
    		Rider rider = group.riders.get(0);
    		if (rider.isStillRacing() == true) {
    			String s = getRiderString(rider, true);
    			if (group.numRidersUnknown) {
    				s += " " + StringUtils.getResourceString(R.string.groups_plus_additional_riders);
    			}
    			return s;
    		}
    		return "";
    	}
    	
    	// In the peloton, only positions 1–5 are listed. Other groups list 0–665, which leaves out
    	// 666, the value RiderArrayAdapter shows as DNF.
    	int minPos = group.isPeloton() ? 1 : 0;
    	int maxPos = group.isPeloton() ? 5 : 665;
    	long numRidersShown = 0;
    	long numRidersNotRacing = 0;
    	String text = "";
    	for (Rider rider : group.riders) {
    		if (rider.isStillRacing() == false) {
    			numRidersNotRacing++;
    			continue;
    		}
    		// After ten names the loop keeps going, so riders no longer racing are still counted
    		// for the summary.
    		if (numRidersShown >= maxRidersToShow) {
    			continue;
    		}
    		
    		//show the KOM/Sprint leader if not in its peloton
	    	boolean leader = (rider.position == 1 || rider.komPosition == 1 || rider.sprintPosition == 1);
	    	// Leaders by position, KOM or sprint are listed whatever their position range.
	    	if (leader == true || (rider.position >= minPos && rider.position <= maxPos)) {
	    		if (text.length() > 0) {	
	    			text += "\n";
	    		}
	    		text += getRiderString(rider, true);
		    	numRidersShown++;
		    	if (numRidersShown >= maxRidersToShow) {
		    		continue;
		    	}
	    	}
    	}
    	
    	// With an unknown count, no number is given, only an "additional riders" line after listed
    	// names; if none are listed, the result is empty.
    	if (group.numRidersUnknown) {
    		if (text.length() > 0) {
    			text += "\n" + ResourceUtils.getResourceString(R.string.groups_plus_additional_riders);
    		}
    		return text;
    	}
    	
    	// Racing riders outside the position range count as remaining. Example: 20 playing, 3
    	// shown and 2 not racing leave 15, so "+ " and the n-riders text with 15 is appended.
    	numRidersPlaying -= numRidersShown;
    	numRidersPlaying -= numRidersNotRacing;
    	if (numRidersPlaying > 0) {
    		// When no one is listed, the count line is returned alone, without the "+ " prefix.
    		if (numRidersShown == 0) {
    			if (numRidersPlaying == 1) {
    				return ResourceUtils.getResourceString(R.string.groups_1_rider);
    			} else {
    				return ResourceUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", numRidersPlaying + "");
    			}
    		}
    		
    		if (numRidersPlaying == 1) {
    			text += "\n" + "+ " + ResourceUtils.getResourceString(R.string.groups_1_rider);
    		} else {
    			text += "\n" + "+ " + ResourceUtils.getResourceString(R.string.groups_n_riders, "$COUNT$", numRidersPlaying + "");
    		}
    	}
    	
    	return text;
    }
	
}
