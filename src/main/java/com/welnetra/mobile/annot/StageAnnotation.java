package com.welnetra.mobile.annot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welnetra.mobile.fragments.StandingsFragment;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;

/**
 * One pin per stage on the tour map, placed halfway along the stage's route and showing the stage
 * number.
 */
public class StageAnnotation extends BaseAnnotation {

	private static final float BADGE_SIZE = 24;

	public Stage stage;

	private CoursePoint location;

	public StageAnnotation(Stage stage) {
		this.stage = stage;
	}

	/**
	 * The middle of the route once it is loaded, otherwise the start. The point is worked out
	 * once and then kept.
	 */
	@Override
	public CoursePoint location() {
		if (location == null) {
			if (stage.course.getRoute() != null && stage.course.getRoute().length > 1) {
				location = stage.course.coursePointAtDistance(stage.course.length / 2);
			} else if (stage.course.start != null) {
				return stage.course.start.location;
			}
		}
		return location;
	}

	@Override
	public String title() {
		return StringHelper.localizedStageName(stage);
	}

	/**
	 * The stage description and its length.
	 */
	@Override
	public String subtitle() {
		String length = stage.course.length > 0 ? StringUtils.formatDistance(stage.course.length, true, false) : "";
		String subtitle = StringUtils.appendWithDot(stage.shortDescription, length);
		return (subtitle != null) ? subtitle : "";
	}

	/**
	 * A round badge with the stage number (or the prologue letter).
	 */
	@Override
	public Bitmap bitmap() {
		float density = ResourceUtils.getDensity();
		int size = Math.max(1, Math.round(BADGE_SIZE * density));
		String text = StandingsFragment.getStageIndex(stage);

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0xff, 0xd0, 0x20, 0x20));
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1f, density));
		paint.setColor(Color.WHITE);
		canvas.drawCircle(radius, radius, radius - paint.getStrokeWidth(), paint);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the text vertically on its drawn bounds, not on the font's ascent.
		canvas.drawText(text, radius, radius + bounds.height() / 2f, textPaint);

		return bitmap;
	}

	@Override
	public long getHash() {
		return stage.stage_id;
	}
}
