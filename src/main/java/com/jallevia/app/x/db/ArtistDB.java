/*
 * Reads and writes rows in the artist table through an SQLiteDatabase handed in by the caller.
 * Writes are keyed by artist name: syncArtistAPI updates the row with a matching name or inserts a
 * new one, and getArtistAPI reads the first row with a given name back into an ArtistAPI. The id
 * column is never written or read here, so SQLite assigns it.
 */
package com.jallevia.app.x.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jallevia.app.x.item.api.ArtistAPI;

public class ArtistDB extends BaseDB {
    public static final String T_NAME = "artist";
    public static final String F_ID = "id";
    public static final String F_NAME = "name";
    public static final String F_PUBLISHED_DATE = "published_date";
    public static final String F_THUMB_BIG = "thumb_big";
    public static final String F_THUMB_MED = "thumb_med";
    public static final String F_THUMB_SMALL = "thumb_small";
    public static final String F_BIO = "bio";


    private SQLiteDatabase mDatabase;

    public ArtistDB(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Both value builders set the same six columns. Leaving out F_ID lets the autoincrement key
     * from DBHelper be assigned on insert and keeps it unchanged on update.
     */
    private ContentValues createAddContentValues(ArtistAPI artist) {
        ContentValues values = new ContentValues();
        values.put(F_NAME, artist.getName());
        values.put(F_PUBLISHED_DATE, artist.getPublishDate());
        values.put(F_BIO, artist.getBio());
        values.put(F_THUMB_BIG, artist.getBigThumb());
        values.put(F_THUMB_MED, artist.getMediumThumb());
        values.put(F_THUMB_SMALL, artist.getSmallThumb());
        return values;
    }

    private ContentValues createUpdatedContentValues(ArtistAPI artist) {
        ContentValues values = new ContentValues();
        values.put(F_NAME, artist.getName());
        values.put(F_PUBLISHED_DATE, artist.getPublishDate());
        values.put(F_BIO, artist.getBio());
        values.put(F_THUMB_BIG, artist.getBigThumb());
        values.put(F_THUMB_MED, artist.getMediumThumb());
        values.put(F_THUMB_SMALL, artist.getSmallThumb());
        return values;
    }

    private ArtistAPI toArtistAPI(Cursor cursor) {
        ArtistAPI artist = new ArtistAPI();
        artist.setName(cursor.getString(cursor.getColumnIndex(F_NAME)));
        artist.setPublishDate(cursor.getString(cursor.getColumnIndex(F_PUBLISHED_DATE)));
        artist.setBigThumb(cursor.getString(cursor.getColumnIndex(F_THUMB_BIG)));
        artist.setMediumThumb(cursor.getString(cursor.getColumnIndex(F_THUMB_MED)));
        artist.setSmallThumb(cursor.getString(cursor.getColumnIndex(F_THUMB_SMALL)));
        artist.setBio(cursor.getString(cursor.getColumnIndex(F_BIO)));
        return artist;
    }

    /**
     * Returns false for a null artist, for an update that changed no rows, or for an insert that
     * failed with -1. A null name skips the lookup and always inserts, so repeated syncs of a
     * nameless artist add a new row each time.
     */
    public boolean syncArtistAPI(ArtistAPI src) {
        boolean success = true;
        if (src == null) {
            success = false;
        } else {
            // The existence check embeds the name as an escaped SQL literal, while the update
            // below binds the same name as an argument.
            if (src.getName() != null && Util.checkExist(mDatabase, T_NAME, F_NAME + "=" + DatabaseUtils.sqlEscapeString(src.getName()))) {
                long result = mDatabase.update(T_NAME, createUpdatedContentValues(src), F_NAME + "=?",
                        new String[]{src.getName()});
                if (result <= 0) {
                    success = false;
                }
            } else {
                long result = mDatabase.insert(T_NAME, null, createAddContentValues(src));
                if (result == -1) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Returns null when no row matches or when the query throws, so a missing artist and a failed
     * read look the same to the caller.
     */
    public ArtistAPI getArtistAPI(String name) {
        ArtistAPI artist = null;
        String query = "select * from " + T_NAME + " where " + F_NAME + "=?";
        Cursor c = null;
        try {
            c = mDatabase.rawQuery(query, new String[]{name});
            if (c != null && c.moveToNext()) {
                artist = toArtistAPI(c);
            }
        } catch (Exception ignore) {

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return artist;
    }

    @Override
    public void deleteAllRecords() {
        // Passing "1" as the where clause matches every row and makes SQLite report the deleted
        // count, which is dropped here.
        mDatabase.delete(T_NAME, "1", null);
    }
}
