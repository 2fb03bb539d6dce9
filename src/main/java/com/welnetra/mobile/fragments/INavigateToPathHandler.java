package com.welnetra.mobile.fragments;

/**
 * Implemented by screens and containers that can follow a navigation path such as
 * "stages/3/results". Each handler matches the head of the path and passes the tail on.
 */
public interface INavigateToPathHandler {
	public void navigateToPath(String path);
}
