/*
 * Defines the SQLite schema of the tracking database at version 1, which is only built when
 * migration starts from version 0.
 */
package com.altetra.cxensesdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altetra.db.AbstractDatabaseHelper;

public final class DatabaseHelper extends AbstractDatabaseHelper {

    private static final String DATABASE_NAME = "tracks.db";

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void migrate(SQLiteDatabase db, int fromVersion) {
        if(fromVersion == 0) {
            // SQLite has no boolean or date type, so isSent, time and spentTime are all stored as
            // INTEGER columns.
            db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT,customId TEXT,event TEXT,time INTEGER,ckp TEXT,rnd TEXT,type TEXT,spentTime INTEGER,isSent INTEGER);");
        }
    }
}
