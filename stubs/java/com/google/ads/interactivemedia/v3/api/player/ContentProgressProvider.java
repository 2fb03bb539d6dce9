// Stand-in for com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider (IMA SDK,
// not served here). Gives the content's progress, by which ads within the content are timed.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {

	VideoProgressUpdate getContentProgress();
}
