/*
 * Wraps a TourMapView that is created once in onCreate and so outlives each content view. Every
 * onCreateContentView moves the map into a new FrameLayout host. Pause, resume and destroy are
 * passed on to the map.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.welnetra.mobile.views.TourMapView;

public class TourMapFragment extends BaseFragment {

    private FrameLayout host;

    private TourMapView mapView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "TourMapViewController";
        pageViewNameOverride = "Tour Map";

        mapView = new TourMapView(getActivity());
        mapView.setFragment(this);
    }


    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the map is detached from the previous host before it
        // is added to the new one.
        if(host != null){
            host.removeAllViews();
        }

        host = new FrameLayout(getActivity());
        host.addView(mapView);

        return host;
    }

    @Override
    public void onPause(){
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume(){
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void pushFragment(Fragment fragment)
    {
        // Effect 0 is SoundEffectConstants.CLICK; it plays before the new fragment is pushed.
        mapView.playSoundEffect(0);
        super.pushFragment(fragment);
    }
}
