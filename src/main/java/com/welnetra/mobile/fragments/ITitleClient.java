package com.welnetra.mobile.fragments;

/**
 * Implemented by screens that take the title chosen by the screen that opens them.
 */
public interface ITitleClient {
	public void setTitle(String title);
}
