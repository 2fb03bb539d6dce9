package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Placed in a layout to report its size changes: every change of width or height dispatches
 * Resized, with no data, so tab widgets can be stretched to the new width.
 */
public class ReportResizeView extends FrameLayout implements IEventDispatcher {
	public static String Resized = "ReportResizeView_Resized";

	private EventDispatcher eventDispatcher = new EventDispatcher();

	public ReportResizeView(Context context) {
		super(context);
	}

	public ReportResizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReportResizeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void addEventListener(String eventType, IEventListener listener) { eventDispatcher.addEventListener(eventType, listener); }
	public void removeEventListener(String eventType, IEventListener listener) { eventDispatcher.removeEventListener(eventType, listener); }
	public void removeAllListeners() { eventDispatcher.removeAllListeners(); }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Posted, because the listeners request a new layout and this runs inside a layout pass.
		eventDispatcher.dispatchEventOnMainThread(Resized);
	}
}
