package com.altetra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Subclasses build their schema in migrate: a new database is migrated from version 0, an older one
 * from its stored version.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {

    protected AbstractDatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        migrate(db, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion);
    }

    protected abstract void migrate(SQLiteDatabase db, int fromVersion);
}
