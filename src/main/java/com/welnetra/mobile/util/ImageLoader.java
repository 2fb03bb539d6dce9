package com.welnetra.mobile.util;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads one image from a URL (http(s), bundle://, documents:// or file://) in the background,
 * with no caching. On success the listener gets an ImageLoaderEvent of type Loaded on the main
 * thread; when the image cannot be loaded nothing is sent.
 */
public class ImageLoader extends EventDispatcher {
	public static String Loaded = "ImageLoader_Loaded";

	private static final long TIMEOUT_SECONDS = 30;

	public static void loadImage(final String url, final Object data, IEventListener listener) {
		final ImageLoader loader = new ImageLoader();
		if (listener != null) loader.addEventListener(Loaded, listener);
		TaskUtils.runTaskInBackground(new TaskUtils.ITask() {
			public void run() {
				Drawable drawable = null;
				try {
					InputStream in = NetUtils.openStream(url, TIMEOUT_SECONDS, null);
					try {
						drawable = Drawable.createFromStream(in, url);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					LogUtils.log("ImageLoader could not load " + url);
				}
				if (drawable != null) loader.dispatchEventOnMainThread(new ImageLoaderEvent(Loaded, drawable, data));
			}
		});
	}

	public static class ImageLoaderEvent extends Event {
		public Drawable drawable;

		public ImageLoaderEvent(String type, Drawable drawable, Object data) {
			super(type, data);
			this.drawable = drawable;
		}
	}
}
