// Stand-in for androidx.mediarouter.app.MediaRouteButton (androidx mediarouter, not served here).
// The cast button in the title bar: a plain View that draws a screen outline (filled while
// selected, i.e. while casting). What a tap does is set up by the cast stand-in's
// CastButtonFactory.setUpMediaRouteButton.
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF screen = new RectF();

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		setClickable(true);
		setContentDescription("Cast");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = Math.round(48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = Math.min(getWidth(), getHeight()) / 4f;
		screen.set(inset, inset * 1.3f, getWidth() - inset, getHeight() - inset * 1.3f);
		paint.setStyle(isSelected() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		canvas.drawRect(screen, paint);
	}
}
