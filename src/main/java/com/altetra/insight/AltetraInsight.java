/*
 * Keeps one process-wide tracker that sends stored events. init builds it with a tracking
 * database, a network checker, a single-thread executor and a Handler-driven timer. dispatch sends
 * at once through a new Dispatcher and logs any failure instead of throwing it. The timer's task
 * goes through requestDispatch, which first asks NetworkAssistant whether the configured
 * restriction blocks the current network. dispatch throws IllegalStateException until init has
 * run.
 */
package com.altetra.insight;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.altetra.insight.policy.DispatchMode;
import com.altetra.insight.policy.NetworkRestriction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AltetraInsight {

    private static final String TAG = "AltetraInsight";

    private static AltetraInsight instance;

    private final Context context;

    private final TrackingDatabase database;

    private final NetworkAssistant network;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final DispatchTask dispatchTask = new DispatchTask();

    private final Handler dispatchHandler = new Handler();

    /**
     * Seconds between timed dispatches; each post multiplies by 1000L, so 300 gives 300000 ms,
     * five minutes.
     */
    private int dispatchPeriod = 300;

    private DispatchMode dispatchMode = DispatchMode.ONLINE;

    private NetworkRestriction networkRestriction = NetworkRestriction.NONE;

    private String userAgent;

    private Map<String, Map<String, String>> afterTheFactEvents = new HashMap<>();

    private AltetraInsight(Context context) {
        this.context = context;
        this.userAgent = "cx-sdk-insight/3.1.12 " + getDefaultUserAgent(context);
        this.database = new TrackingDatabase(context);
        this.network = new NetworkAssistant(context);
        // The first timed dispatch waits a full period; new Handler() binds to the calling
        // thread's Looper, so init must run on a thread that has one.
        dispatchHandler.postDelayed(dispatchTask, dispatchPeriod * 1000L);
    }

    /**
     * Each call replaces the instance, along with its database, executor, settings and dispatch
     * schedule. The application context is kept so no Activity is held.
     */
    public static void init(Context context) {
        if (instance != null) instance.dispatchHandler.removeCallbacks(instance.dispatchTask);
        instance = new AltetraInsight(context.getApplicationContext());
    }

    public static void dispatch() {
        throwIfUninitialized();
        try {
            // Each call creates a fresh Dispatcher that shares the instance's database, executor
            // and user agent.
            new Dispatcher(instance.database, instance.executor, instance.userAgent).report();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    static void requestDispatch() {
        // On a restricted network this round is skipped silently; the timer task still reschedules
        // itself.
        if (!instance.network.isRestricted(instance.networkRestriction)) dispatch();

    }

    static String getDefaultUserAgent(Context context) {
        try {
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            // Used whenever creating the WebView or reading its settings throws, so the user agent
            // falls back to the JVM http.agent property.
            return System.getProperty("http.agent");
        }
    }

    private static void throwIfUninitialized() {
        if (instance == null) {
            throw new IllegalStateException("The SDK is not initialized! " +
                    "Make sure to call init before calling other methods.");
        }
    }

    /**
     * Goes through requestDispatch, so unlike dispatch() it honours networkRestriction. Runs every
     * dispatchPeriod seconds from init while dispatchMode is ONLINE.
     */
    private class DispatchTask implements Runnable {

        @Override
        public void run() {
            // Returning before postDelayed ends the cycle for good once dispatchMode leaves
            // ONLINE; only a new init starts the timer again.
            if (dispatchMode != DispatchMode.ONLINE) return;
            requestDispatch();
            dispatchHandler.postDelayed(this, dispatchPeriod * 1000L);
        }
    }
}
