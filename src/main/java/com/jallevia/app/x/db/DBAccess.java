/*
 * Process-wide holder that opens one writable database and shares it across the song, now-playing,
 * playlist and artist table helpers. init must run before getInstance, which returns null until
 * then; later init calls keep the first instance.
 */
package com.jallevia.app.x.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBAccess {
    private static DBAccess sInstance;
    private SongDB mSongDB;
    private NowPlayingDB mNowPlayingDB;
    private PlayListDB mPlayListDB;
    private ArtistDB mArtistDB;

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new DBAccess(context);
        }
    }

    public static DBAccess getInstance() {
        return sInstance;
    }

    private DBAccess(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        // getWritableDatabase creates or upgrades the schema through DBHelper on first open, so
        // the table helpers receive a database whose tables exist.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        mSongDB = new SongDB(database);
        mNowPlayingDB = new NowPlayingDB(database);
        mPlayListDB = new PlayListDB(database);
        mArtistDB = new ArtistDB(database);
    }

    public SongDB getSongDB() {
        return mSongDB;
    }

    public NowPlayingDB getNowPlayingDB() {
        return mNowPlayingDB;
    }

    public PlayListDB getPlayListDB() {
        return mPlayListDB;
    }

    public ArtistDB getArtistDB() {
        return mArtistDB;
    }

    /**
     * Delete all records in the Database
     */
    public void deleteAll() {
        // Clears each table helper in turn; the database and the helpers stay open for reuse.
        if (mSongDB != null) {
            mSongDB.deleteAllRecords();
        }

        if (mNowPlayingDB != null) {
            mNowPlayingDB.deleteAllRecords();
        }

        if (mPlayListDB != null) {
            mPlayListDB.deleteAllRecords();
        }

        if (mArtistDB != null) {
            mArtistDB.deleteAllRecords();
        }
    }
}
