/*
 * Shows one rider's detail page and lets the user mark the rider as a favorite, toggle fantasy
 * team membership and open the photo. setData resolves the rider from a Rider, Result or
 * TimeTrialResult. update fills in name, jersey, flag, photo, star states and the details list,
 * and hides the jersey or photo according to Tracker parameters. update does nothing until the
 * view is inflated and a rider is set, so whichever of setData and onCreateContentView runs second
 * does the rendering. The click handlers change the rider or the fantasy team and then call
 * updateStar so the icons match.
 */
package com.welnetra.mobile.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.FantasyInfo;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.LoaderImageView;
import com.welnetra.mobile.views.RiderDetailsListView;

public class RiderFragment extends BaseFragment{

	Rider rider;
	View riderView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RiderViewController";
	}
	
	@Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.riderView = inflater.inflate(R.layout.rider_item_layout, container, false);

		this.getStar().setClickable(true);
		// Toggles the favorite flag and refreshes the star's alpha. It then shows a toast with
		// $RIDERNAME$ replaced by the full name; the toast is skipped when no activity is
		// attached.
		this.getStar().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rider != null) {
					rider.setFavorite(!rider.getFavorite());
					updateStar();
	        		if (getActivity() != null) {
	        			if (rider.getFavorite())
	        				showToast(getResourceString(R.string.favorite_rider_added_message).replace("$RIDERNAME$", rider.fullName));
	        			else
	        				showToast(getResourceString(R.string.favorite_rider_removed_message).replace("$RIDERNAME$", rider.fullName));
	        		}
				}
			}
		});

		
		// Visibility follows the fantasy_enabled parameter, which defaults to the Tracker's
		// fantasyCyclingEnabled flag. It is read only once, when the view is built.
		getFantasyStar().setVisibility(Tracker.getInstance().getParamBooleanForKey("fantasy_enabled", Tracker.getInstance().fantasyCyclingEnabled) ? View.VISIBLE : View.GONE);
		
		this.getFantasyStar().setClickable(true);
		// Checks run in order: no current tour returns silently, then fantasy disabled for the
		// race, then no access (mega or purchase message), then a team that is already registered.
		// Only after all of these does the registration status decide anything.
		this.getFantasyStar().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rider != null) {
					Tour tour = Tracker.getInstance().tour;
					if (tour == null)
						return;
					if (!tour.fantasyCyclingEnabled) {
						showToast(R.string.fantasy_not_enabled_for_race_message);
						return;
					}
					FantasyInfo fantasyInfo = tour.fantasyInfo;
					if (!tour.userCanSeeFantasy) {
						showToast(tour.fantasyRequiresMega ? R.string.subscription_coming_soon_message_mega : R.string.subscription_buy_to_get_feature);
						return;
					}
					if (fantasyInfo.getTeamIsRegistered()) {
						showToast(R.string.fantasy_sorry_team_registered);
						return;
					}
					// Status 0 is the only value that changes the roster. A rider without a
					// fantasyTeam is added if the team has room and canAddRider allows it; a rider
					// with one is removed. Values 4, 5 and 6 each show their own message, and any
					// other value shows the registration-closed message.
					switch (fantasyInfo.getRegistrationStatus(true)) {
						case 0:
							if (rider.fantasyTeam == null) {
								if (tour.fantasyInfo.getTeamIsComplete())
									showToast(R.string.fantasy_sorry_team_full);
								else if (tour.fantasyInfo.canAddRider(rider)) {
									tour.fantasyInfo.addRider(rider);
									String message = getResourceString(R.string.fantasy_rider_added).replace("$RIDERNAME$", rider.fullName);
									// The toast appends either the team-completed text or the
									// ridersLeftToAdd count substituted for $COUNT$.
									if (tour.fantasyInfo.getTeamIsComplete())
										message += " " + getResourceString(R.string.fantasy_team_completed);
									else
										message += " " + getResourceString(R.string.fantasy_team_needs_riders, "$COUNT$", ""+tour.fantasyInfo.ridersLeftToAdd());
									showToast(message);
								}
								else {
									showToast(R.string.fantasy_sorry_rider_type);
								}
							}
							else {
								tour.fantasyInfo.removeRider(rider);
								String message = getResourceString(R.string.fantasy_rider_removed).replace("$RIDERNAME$", rider.fullName);
								message += " " + getResourceString(R.string.fantasy_team_needs_riders, "$COUNT$", ""+tour.fantasyInfo.ridersLeftToAdd());
								showToast(message);
							}
							// Runs after every status-0 outcome, refusals included, so the fantasy
							// icon follows the rider's fantasy flag.
							updateStar();
							break;
						case 4:
							showToast(R.string.fantasy_selection_not_open_bibs);
							break;
						case 5:
							showToast(R.string.fantasy_selection_not_open_types);
							break;
						case 6:
							showToast(R.string.fantasy_selection_not_open);
							break;
						default:
							showToast(R.string.fantasy_sorry_registration_closed);
							break;
					}
				}
			}
		});
		
		this.getImage().setClickable(true);
		this.getImage().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rider != null) {
					// A new photo fragment receives the rider as data and is pushed for
					// navigation.
					RiderPhotoFragment riderPhotoController = new RiderPhotoFragment();
					riderPhotoController.setData(rider);
					pushFragment(riderPhotoController);					
				}
			}
		});
		
		getDetailsList().setFragment(this);
		
		update();

        return riderView;
    }

	
	@Override
	protected void metricChanged() {
		update();
	}
	
	/**
	 * These getters look the view up in riderView on every call, so they need onCreateContentView
	 * to have run first.
	 */
	private RiderDetailsListView getDetailsList() {
		return (RiderDetailsListView)this.riderView.findViewById(R.id.rider_item_details);
	}
	
	private ImageView getStar() {
		return (ImageView)this.riderView.findViewById(R.id.rider_item_star);
	}

	private ImageView getFantasyStar() {
		return (ImageView)this.riderView.findViewById(R.id.rider_item_fantasy);
	}

	
	/**
	 * Alpha uses the 0 to 255 scale. The favorite star is 255 when set and 100 otherwise. The
	 * fantasy star is 0 when hideTourData is set, and otherwise 255 or 100 according to the
	 * fantasy flag.
	 */
	private void updateStar() {
		if (getStar() != null && rider != null)
			getStar().setAlpha(rider.getFavorite() ? 255 : 100);
		if (getFantasyStar() != null && rider != null)
			getFantasyStar().setAlpha(rider.hideTourData ? 0 : (rider.fantasy ? 255 : 100));
	}
	
	private LoaderImageView getImage() {
		return (LoaderImageView)this.riderView.findViewById(R.id.rider_item_photo);
	}
	
	public void setData(Object value) {
    	super.setData(value);
    	// Any other data type leaves the previous rider in place. Null clears the rider, and
    	// update then skips rendering.
    	if (_data == null)
    		rider = null;
    	else if (Rider.class.isInstance(_data))
			rider = (Rider)_data;
		else if (Result.class.isInstance(_data))
    		rider = ((Result)_data).rider;
		else if (TimeTrialResult.class.isInstance(_data))
    		rider = ((TimeTrialResult)_data).rider;
		update();
	}

    protected void update() {
        if (riderView != null && rider != null)
        {
	        setTitle(rider.fullName);
	
	        // update stuff in our rider list view
	
	        setText(R.id.rider_item_name, rider.fullName);
	
	        setImage(R.id.rider_item_jersey, ImageHelper.imageForTeam(rider.team));
	        setImage(R.id.rider_item_flag, ImageHelper.imageForNationality(rider.nationalityCode));

	        setLoaderImage(R.id.rider_item_photo, rider.photosURLs);
	        
	        updateStar();
	        
	        this.getDetailsList().setRider(rider);
	        
	        // Hide jersey/photo according to user settings
	        setIncludeInLayout(R.id.rider_item_jersey, ! Tracker.getInstance().getParamBooleanForKey("alwaysUseFlagsForJerseys", false));
	        setIncludeInLayout(R.id.rider_item_photo, ! Tracker.getInstance().getParamBooleanForKey("hideRiderPhotos", false));
        }
    }

        
    private void setText(int containerId, int textId, String value)
    {
    	// The container is hidden when the value is empty; the value must be non-null here because
    	// its length is read.
    	riderView.findViewById(containerId).setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
    	setText(textId, value);
    }
    
    
    private void setText(int textId, String value)
    {
    	TextView textView = (TextView)riderView.findViewById(textId);
    	if (textView != null)
    		textView.setText((value == null || value.equals("0")) ? "" : value);
    }

    private void setImage(int imageId, Drawable data)
    {
		ImageView imageView = (ImageView)riderView.findViewById(imageId);
		if (imageView != null)
			imageView.setImageDrawable(data);
    }
    

    private void setLoaderImage(int imageId, String[] remoteUrlStrings)
    {
		LoaderImageView imageView = (LoaderImageView)riderView.findViewById(imageId);
		if (imageView != null)
			imageView.setImageDrawable(remoteUrlStrings, R.drawable.headshot);
    }
    

    private void setIncludeInLayout(int viewId, boolean value)
    {
    	View view = riderView.findViewById(viewId); 
    	// true maps to VISIBLE and false to GONE, so a hidden jersey or photo takes no layout
    	// space.
    	if (view != null)
    		view.setVisibility(value ? View.VISIBLE : View.GONE);
    }

}
