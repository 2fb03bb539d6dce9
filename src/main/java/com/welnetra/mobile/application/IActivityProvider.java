package com.welnetra.mobile.application;

import android.app.Activity;

/**
 * Gives the activity now on screen (or the root activity), or null when there is none.
 */
public interface IActivityProvider {
	Activity getActivity();
}
