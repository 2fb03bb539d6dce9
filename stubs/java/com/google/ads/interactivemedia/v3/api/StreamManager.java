// Stand-in for com.google.ads.interactivemedia.v3.api.StreamManager (IMA SDK, not served here).
// Plays a dynamic ad insertion stream. Only an interface here: no stream service is reachable,
// so requestStream always ends in an ad error and no StreamManager is ever made.
package com.google.ads.interactivemedia.v3.api;

public interface StreamManager {

	void addAdEventListener(AdEvent.AdEventListener listener);

	void removeAdEventListener(AdEvent.AdEventListener listener);

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void init();

	void destroy();

	/** The content time, in seconds, at a stream time in seconds (stream time counts ad breaks). */
	double getContentTimeForStreamTime(double streamTime);
}
