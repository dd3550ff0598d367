package com.jallevia.app.x.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base for the table wrappers so DBAccess can clear any of them the same way.
 */
public class BaseDB {
    protected SQLiteDatabase mDatabase;

    /**
     * Delete all records inside the table
     */
    public void deleteAllRecords() {

    }
}
