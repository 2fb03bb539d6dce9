/*
 * Lists the current tour's riders in bib order through an adapter whose index is the rider's
 * bibWithoutZeros and whose subtitle is the team name.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

public class RidersByBibFragment extends RidersFragment{
	
	public RidersByBibFragment(){}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByBibTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour newTour) {
		super.setTour(newTour);
		// The bib list is used only when it holds more than one rider and the rider at index 1 has
		// a non-empty bib. A single-rider list, or a blank second bib, gives an empty list
		// instead.
		setRiders(tour != null && tour.ridersByBib.size() > 1 && tour.ridersByBib.get(1).bib.length() > 0 ? tour.ridersByBib : new ArrayList<Rider>());   
	}
	
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riderArray) {
		return new BibRiderArrayAdapter(getActivity(), riderArray);
	}

	protected class BibRiderArrayAdapter extends RiderArrayAdapter {
		public BibRiderArrayAdapter(Context context, List<Rider> objects) {
			super(context, objects);
		}
		
		@Override 
		public String getIndex(Rider item) {
			return item.bibWithoutZeros;
		}
		
		@Override 
		public String getSubtitle(Rider item) {
			return item.team.name;
		}
		
	}

}
