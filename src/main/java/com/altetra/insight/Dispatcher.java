/*
 * Runs on the executor's thread and reads every unsent event from TrackingDatabase. For each event
 * it builds a JSON body from its columns, POSTs it, and then flags the row by its _id. Events go
 * out in _id order. A refusal or an error ends the loop, so the events left wait for the next
 * report call.
 */
package com.altetra.insight;

import android.content.ContentValues;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Sends the stored events, one JSON object per POST, to the endpoint named by the string resource
 * "insight_dispatch_url", and marks each one sent once the server has taken it. A failure stops
 * the run; the events left are sent by a later dispatch.
 */
class Dispatcher implements Runnable {

    private static final String TAG = "AltetraInsight";

    private final TrackingDatabase database;

    private final ScheduledExecutorService executor;

    private final String userAgent;

    private final String endpoint;

    Dispatcher(TrackingDatabase database, ScheduledExecutorService executor, String userAgent) {
        this.database = database;
        this.executor = executor;
        this.userAgent = userAgent;
        // The URL is looked up by resource name once, at construction, and is reused for every
        // POST of every run.
        this.endpoint = database.context.getString(database.context.getResources()
                .getIdentifier("insight_dispatch_url", "string", database.context.getPackageName()));
    }

    /**
     * The events are sent on the executor's thread.
     */
    void report() {
        executor.execute(this);
    }

    @Override
    public void run() {
        for (ContentValues event : database.getUnsentEvents()) {
            HttpURLConnection connection = null;
            try {
                JSONObject json = new JSONObject();
                for (String column : event.keySet()) {
                    // isSent only tracks local state, so it stays out of the body. _id and the
                    // other columns are sent as they are stored.
                    if (!column.equals("isSent")) {
                        json.put(column, event.get(column));
                    }
                }
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", userAgent);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                // Any status outside 200–299 stops the run without marking the event, so this
                // event and all later ones are tried again by the next dispatch. For example, 503
                // gives 503 / 100 = 5, which is refused.
                if (status / 100 != 2) {
                    Log.e(TAG, "Dispatch refused with HTTP " + status);
                    return;
                }
                // Each success is recorded at once, so a later failure in the same run leaves only
                // the events not yet taken.
                database.markSent(event.getAsLong("_id"));
            } catch (Exception e) {
                if (connection != null) {
                    connection.disconnect();
                }
                Log.e(TAG, "Dispatch failed: " + e.getMessage(), e);
                return;
            }
        }
    }
}
