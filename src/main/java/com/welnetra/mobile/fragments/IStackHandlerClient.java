package com.welnetra.mobile.fragments;

/**
 * Implemented by fragments that push further fragments onto the stack of their container.
 */
public interface IStackHandlerClient {
	public void setStackHandler(IStackHandler stackHandler);
}
