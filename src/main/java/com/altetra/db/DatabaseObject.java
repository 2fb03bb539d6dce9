/*
 * Base for rows stored in SQLite, keyed by BaseColumns._ID. A subclass names its table, is built
 * from ContentValues through the protected constructor, and writes itself back through
 * toContentValues, which it can extend with its own columns.
 */
package com.altetra.db;

import android.content.ContentValues;
import android.provider.BaseColumns;

public abstract class DatabaseObject implements BaseColumns {

    // default query columns
    public static String[] COLUMNS = {_ID};



    // --------------------------------
    // object properties
    //
    public Integer id;



    // --------------------------------
    // constructors
    //
    protected DatabaseObject() {
    }

    protected DatabaseObject(ContentValues cv) {
        this();
        // getAsInteger gives null when _ID is absent, so an object built from values without a key
        // keeps a null id.
        id = cv.getAsInteger(_ID);
    }



    // --------------------------------
    // database
    //
    public abstract String getTableName();

    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(_ID, id);
        return cv;
    }
}
