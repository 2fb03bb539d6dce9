package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

/**
 * Receives a drawable once it is ready, for example from ImageCache when an image has loaded.
 */
public interface IDrawableClient {
	void setDrawable(Drawable drawable);
}
