package com.welnetra.mobile.model;

/**
 * Items filtered by replay time: an item is shown once the replay clock reaches its timestamp (ms).
 */
public interface Timestamped
{
	long getTimestamp();
}
