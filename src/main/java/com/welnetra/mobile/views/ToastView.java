/*
 * Shows a message that fades in, stays for a given time, then fades out and hides itself. An
 * optional listener fires on the first touch. Each showToast starts with reset, which cancels the
 * pending hide timer and any running fade and drops old listeners, so a new toast replaces the one
 * on screen. The hide is scheduled through TaskUtils once the fade-in ends. The Timer it returns
 * is kept so reset can cancel it.
 */
package com.welnetra.mobile.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.Timer;

public class ToastView extends FrameLayout {
    public static final String Touched = "touched";
    public static final long defaultDuration = 3000;
    public static final long extendedDuration = 5000;
    /**
     * Lengths of the fade-out and fade-in, in milliseconds, as passed to the view animator.
     */
    private static final long hideDuration = 500;
    private static final long showDuration = 500;
    private EventDispatcher eventDispatcher = new EventDispatcher();
    private boolean touchHandled;
    private Timer waitTimer;
    private View mainView;

    public ToastView(Context context) {
        super(context);
        initView(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        mainView = layoutInflater.inflate(R.layout.toast_view_layout, null);
        this.addView(mainView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The first touch sends Touched before reset removes the listeners; that order is needed
        // for the listener to be called at all. reset(false) leaves touchHandled set, so the rest
        // of the touch's events are swallowed until the next showToast.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchHandled) {
                    return true;
                }

                touchHandled = true;

                eventDispatcher.dispatchEvent(ToastView.Touched);

                reset(false);

                return true;
            }
        });
    }

    private void reset() {
        reset(true);
    }

    /**
     * Hides the view at zero alpha so the next show fades up from nothing. resetTouch is false
     * only on the touch path, which keeps further touches from dispatching again.
     */
    private void reset(boolean resetTouch) {
        if (waitTimer != null) {
            waitTimer.cancel();
        }

        waitTimer = null;

        clearAnimation();
        // Clearing the listener before cancel stops the cancelled animation's end callback, which
        // cancel still fires, from scheduling a hide or resetting a new toast.
        animate().setListener(null).cancel();

        setVisibility(GONE);
        setAlpha(0f);

        eventDispatcher.removeAllListeners();

        if (resetTouch) {
            touchHandled = false;
        }
    }

    public void showToast(String message) {
        showToast(message, defaultDuration, null);
    }

    public void showToast(String message, long duration) {
        showToast(message, duration, null);
    }

    public void showToast(String message, IEventListener listener) {
        showToast(message, defaultDuration, listener);
    }

    /**
     * Only the listener given here hears the touch, since reset has already removed all earlier
     * ones.
     */
    public void showToast(final String message, final long duration, final IEventListener listener) {
        reset();

        setVisibility(VISIBLE);

        getMessageView().setText(message);

        if (listener != null) {
            eventDispatcher.addEventListener(ToastView.Touched, listener);
        }

        this.animate()
                .alpha(1f)
                .setDuration(showDuration)
                .setListener(null)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Kept in the field so a reset during the wait can cancel this pending
                        // fade-out.
                        waitTimer = TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                            @Override
                            public void run() {
                                animate()
                                        .alpha(0f)
                                        .setDuration(hideDuration)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Once fully faded, the view hides, clears its
                                                // listeners and accepts touches again.
                                                reset();
                                            }
                                        })
                                        .start();
                            }
                        }, duration);
                    }
                })
                .start();
    }

    public TextView getMessageView() {
        return findViewById(R.id.toast_message);
    }
}
