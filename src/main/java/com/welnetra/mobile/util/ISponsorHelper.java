package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.model.Stage;

/**
 * What SponsorHelper asks of the app (its delegate) for sponsor names, links and images. A null
 * answer makes SponsorHelper fall back to its own lookup.
 */
public interface ISponsorHelper {
	String titleForTracker();

	Drawable imageForUpperLeft(SponsorHelper.ImageUpdateDelegate delegate);
	Drawable imageForUpperRight(SponsorHelper.ImageUpdateDelegate delegate);
	Drawable imageForSplash(boolean largeImage, SponsorHelper.ImageUpdateDelegate delegate);

	String sponsorNameForStage(Stage stage);
	String sponsorURLForStage(Stage stage);
	Drawable sponsorImageForStage(Stage stage, IDrawableClient client);

	String sponsorNameForPage(String pageName);
	String sponsorURLForPage(String pageName);
	Drawable sponsorImageForPage(String pageName, IDrawableClient client);

	String sponsorNameForJersey(String jerseyName);
	String sponsorURLForJersey(String jerseyName);
	Drawable sponsorImageForJersey(String jerseyName, IDrawableClient client);
}
