/*
 * Helper for the db classes: checkExist runs select * on a table with a where clause built by the
 * caller and reports whether any row matched, closing the cursor in every case.
 */
package com.jallevia.app.x.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Util {
    /**
     * A query that throws also returns true, so callers such as syncLyrics then take their update
     * path.
     */
    public static boolean checkExist(SQLiteDatabase database, String tableName, String condition) {
        boolean exist = false;
        String query = "select * from " + tableName + " where " + condition;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                exist = true;
            }
        } catch (Exception ex) {
            // A failed lookup is treated as existing
            exist = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exist;
    }
}
