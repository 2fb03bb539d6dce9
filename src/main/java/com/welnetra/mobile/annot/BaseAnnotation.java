package com.welnetra.mobile.annot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.util.ResourceUtils;

/**
 * Something shown at a point of a course: on the maps as a marker, on the profile as an icon with
 * a rotated label. Subclasses supply the point, the texts and the image.
 */
public class BaseAnnotation {

	/**
	 * Height of the icon drawn from image(), in density-independent units. The width follows the
	 * drawable's aspect ratio.
	 */
	protected static final float IMAGE_HEIGHT = 24;

	/**
	 * Height of the icon's centre above the profile line, in density-independent units.
	 */
	protected static final float PROFILE_POSITION_HEIGHT = 30;

	/**
	 * Whatever the map keeps for this annotation (its marker). Null while it is not on a map.
	 */
	public Object mapObject;

	/**
	 * The hash the current image was drawn for. A different getHash() or getProfileHash() means
	 * the image has to be drawn again.
	 */
	public long lastHash;

	/**
	 * Set for helper markers (neutral and official start, distance-to-go markers) that have no
	 * details of their own.
	 */
	public boolean supressDetails;

	/**
	 * Layout of the icon and of the label on the profile.
	 */
	public View imageView = new View();
	public View labelView = new View();

	/**
	 * Position, size and content of one drawn element. Not an Android view: the profile draws
	 * these itself and hit-tests taps against them.
	 */
	public static class View {
		public float x;
		public float y;
		public float width;
		public float height;
		public float alpha = 1;
		public boolean visible;
		public Bitmap bitmap;
		public String text = "";
		public float fontSize;
	}

	public CoursePoint location() {
		return null;
	}

	public String title() {
		return "";
	}

	public String subtitle() {
		return "";
	}

	public String label() {
		return title();
	}

	public String shortLabel() {
		return label();
	}

	/**
	 * Drawable resource id of the icon, or 0 for none.
	 */
	public int image() {
		return 0;
	}

	/**
	 * A ready-made map icon that replaces the one drawn from image(), or null.
	 */
	public Bitmap bitmap() {
		return null;
	}

	/**
	 * The image() drawable drawn at IMAGE_HEIGHT for the screen density. Null when there is no
	 * image or it cannot be loaded.
	 */
	public Bitmap scaledImageBitmap() {
		int resourceId = image();
		if (resourceId <= 0) {
			return null;
		}

		Drawable drawable = ResourceUtils.getResourceDrawable(resourceId);
		if (drawable == null) {
			return null;
		}

		int height = Math.max(1, Math.round(IMAGE_HEIGHT * ResourceUtils.getDensity()));
		int width = height;
		// Keeps the aspect ratio when the drawable has one. Shapes without a size are drawn square.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			width = Math.max(1, Math.round((float)height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()));
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Changes whenever the map icon has to be drawn again.
	 */
	public long getHash() {
		return getProfileHash();
	}

	/**
	 * Changes whenever the profile icon has to be drawn again. The profile icon comes from
	 * image(), so the image id is the hash.
	 */
	public long getProfileHash() {
		return image();
	}

	/**
	 * How far above the profile line the icon is centred, in density-independent units.
	 */
	public float profilePositionHeight() {
		return PROFILE_POSITION_HEIGHT;
	}
}
