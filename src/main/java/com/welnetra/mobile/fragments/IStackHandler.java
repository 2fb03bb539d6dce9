package com.welnetra.mobile.fragments;

import androidx.fragment.app.Fragment;

/**
 * Interface to be implemented by a container for fragments in a fragment stack
 *
 */
public interface IStackHandler {
	/**
	 * Shows the fragment on top of the stack.
	 */
	public void pushFragment(Fragment fragment);
	public void popFragment();
	/**
	 * True when popFragment has a fragment to return to.
	 */
	boolean canGoBack();
}
