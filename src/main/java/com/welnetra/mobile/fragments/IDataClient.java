package com.welnetra.mobile.fragments;

/**
 * Implemented by screens and views that show the data object handed to them by the screen that
 * opens them, for example the row data of a list.
 */
public interface IDataClient {
	public void setData(Object data);
}
