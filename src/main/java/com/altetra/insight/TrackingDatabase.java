package com.altetra.insight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altetra.cxensesdk.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps tracked events in the event table of tracks.db until the Dispatcher has sent them. Every
 * instance works on the same file, so events stored through one are sent through another.
 */
public class TrackingDatabase {

    private static final String TABLE = "event";

    final Context context;

    private final DatabaseHelper helper;

    public TrackingDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Stores an event as not sent yet. event is the event's data as JSON text. Returns its row id.
     */
    public synchronized long addEvent(String type, String event) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("event", event);
        cv.put("time", System.currentTimeMillis());
        cv.put("rnd", UUID.randomUUID().toString());
        cv.put("spentTime", 0);
        cv.put("isSent", 0);
        return helper.getWritableDatabase().insert(TABLE, null, cv);
    }

    /**
     * The events not sent yet, oldest first, each with all its columns.
     */
    synchronized List<ContentValues> getUnsentEvents() {
        List<ContentValues> events = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE, null, "isSent = ?", new String[]{"0"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        cv.put(cursor.getColumnName(i), cursor.getLong(i));
                    } else {
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                events.add(cv);
            }
        }
        return events;
    }

    synchronized void markSent(long id) {
        ContentValues cv = new ContentValues();
        cv.put("isSent", 1);
        helper.getWritableDatabase().update(TABLE, cv, "_id = ?", new String[]{String.valueOf(id)});
    }
}
