/*
 * Stores playlists and their song membership in two SQLite tables: one row per playlist, plus a
 * detail table pairing song ids with playlist ids. syncPlaylist inserts or updates a playlist row
 * depending on whether its id is already present. Both addToPlaylist overloads require a stored
 * playlist and refresh its updated date through syncPlaylist. getPlaylists reads every playlist
 * with its song count and summed duration, and removePlaylist drops a playlist and its detail rows
 * in one transaction, all through the handle given to the constructor.
 */
package com.jallevia.app.x.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;

import java.util.ArrayList;
import java.util.List;

public class PlayListDB extends BaseDB {
    public static final String T_NAME = "playlist";
    public static final String T_NAME_DETAIL = "playlist_detail";

    public static final String F_ID = "id";
    public static final String F_NAME = "name";
    public static final String F_CREATED_DATE = "created_date";
    public static final String F_UPDATED_DATE = "updated_date";
    public static final String F_PLAYLIST_ID = "playlist_id";
    public static final String F_SONG_ID = "song_id";

    private SQLiteDatabase mDatabase;

    public PlayListDB(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Used only for inserts; unlike the update values it also sets the created date, so an update
     * never changes when a playlist was created.
     */
    private ContentValues createAddContentValues(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put(F_NAME, playlist.getName());
        values.put(F_CREATED_DATE, playlist.getCreatedDate());
        values.put(F_UPDATED_DATE, playlist.getUpdatedDate());

        return values;
    }

    private ContentValues createUpdatedContentValues(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put(F_NAME, playlist.getName());
        values.put(F_UPDATED_DATE, playlist.getUpdatedDate());

        return values;
    }

    private ContentValues createAddSongContentValues(Song song, Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put(F_SONG_ID, song.getId());
        values.put(F_PLAYLIST_ID, playlist.getId());

        return values;
    }

    /**
     * Expects a cursor from getPlaylists, since only that query produces the count and duration
     * columns read below.
     */
    private Playlist toPlaylist(Cursor cursor) {
        Playlist playlist = new Playlist();
        playlist.setId(cursor.getInt(cursor.getColumnIndex(F_ID)));
        playlist.setName(cursor.getString(cursor.getColumnIndex(F_NAME)));
        playlist.setCreatedDate(cursor.getLong(cursor.getColumnIndex(F_CREATED_DATE)));
        playlist.setUpdatedDate(cursor.getLong(cursor.getColumnIndex(F_UPDATED_DATE)));

        // aggregated columns computed in getPlaylists()
        playlist.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        // The left join matches no song rows for an empty playlist, so sum() yields NULL for it
        // rather than a number.
        playlist.setTotalDuration(cursor.getInt(cursor.getColumnIndex("duration")));

        return playlist;
    }

    /**
     * An id of 0 is treated as an unsaved playlist and is inserted. The id chosen by insert is not
     * written back to the object. Returns false for null input, an update touching no rows, or a
     * failed insert.
     */
    public boolean syncPlaylist(Playlist playlist) {
        boolean result = true;

        if (playlist == null) {
            result = false;
        } else if (playlist.getId() != 0
                && Util.checkExist(mDatabase, T_NAME, F_ID + "=" + playlist.getId())) {
            if (mDatabase.update(T_NAME, createUpdatedContentValues(playlist), F_ID + "=?",
                    new String[]{String.valueOf(playlist.getId())}) <= 0) {
                result = false;
            }
        } else {
            if (mDatabase.insert(T_NAME, null, createAddContentValues(playlist)) == -1) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Unlike the list overload, this does not skip a song already in the playlist. The
     * syncPlaylist result is ignored, so true only means the detail row was inserted.
     */
    public boolean addToPlaylist(Song song, Playlist playlist) {
        boolean result = true;

        if (song == null || playlist == null) {
            result = false;
        } else if (playlist.getId() == 0
                || !Util.checkExist(mDatabase, T_NAME, F_ID + "=" + playlist.getId())
                || mDatabase.insert(T_NAME_DETAIL, null, createAddSongContentValues(song, playlist)) == -1) {
            result = false;
        } else {
            playlist.setUpdatedDate(System.currentTimeMillis());
            syncPlaylist(playlist);
        }

        return result;
    }

    /**
     * Returns null for an empty or invalid list, a null playlist, or one not stored yet; otherwise
     * counts added and already-present songs. A failed insert is counted in neither.
     */
    public DBResultItem addToPlaylist(List<? extends Song> songs, Playlist playlist) {
        DBResultItem result = null;

        if (!com.jallevia.app.x.util.Util.isListValid(songs)) {
        } else if (playlist == null) {
        } else if (playlist.getId() == 0
                || !Util.checkExist(mDatabase, T_NAME, F_ID + "=" + playlist.getId())) {
        } else {
            result = new DBResultItem();
            try {
                // All inserts and playlist syncs run in one transaction, committed once the loop
                // finishes without throwing.
                mDatabase.beginTransaction();
                for (Song song : songs) {
                    if (Util.checkExist(mDatabase, T_NAME_DETAIL, F_SONG_ID + "=" + song.getId()
                            + " and " + F_PLAYLIST_ID + "=" + playlist.getId())) {
                        result.increaseIgnoreCount();
                    } else if (mDatabase.insert(T_NAME_DETAIL, null, createAddSongContentValues(song, playlist)) == -1) {
                    } else {
                        result.increaseAddCount();

                        // Re-synced after each added song, so the stored updated date ends as the
                        // time of the last addition.
                        playlist.setUpdatedDate(System.currentTimeMillis());
                        syncPlaylist(playlist);
                    }
                }

                mDatabase.setTransactionSuccessful();
            } finally {
                mDatabase.endTransaction();
            }
        }

        return result;
    }

    public List<Playlist> getPlaylists() {
        // The count subquery reads the detail table alone, while duration only sums rows joined to
        // the song table. Example: three detail rows whose songs last 120 and 180 with one song
        // row absent give count 3 and duration 300.
        String query = String.format(
                "select t1.%1$s, t1.%2$s, t1.%3$s, t1.%4$s, " +
                        "(select count(*) from %5$s where t1.%1$s=%6$s) as count, " +
                        "sum(%7$s) as duration " +
                        "from %8$s t1 " +
                            "left join (select * from %9$s t2 inner join song t3 on t3.id=t2.song_id) " +
                                "on t1.id=playlist_id " +
                            "group by t1.id " +
                            "order by t1.updated_date desc"
                , F_ID, F_NAME, F_CREATED_DATE, F_UPDATED_DATE, T_NAME_DETAIL, "playlist_id", "duration"
                , T_NAME, T_NAME_DETAIL);

        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor == null) {
                return null;
            }

            List<Playlist> playlists = new ArrayList<>();
            // Rows arrive newest-updated first; an empty table yields an empty list, not null.
            while (cursor.moveToNext()) {
                Playlist playlist = toPlaylist(cursor);
                playlist.setType(LibraryItem.TYPE_PLAYLIST);
                playlists.add(playlist);
            }

            return playlists;
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only when the query or mapping throws, so callers see null for a failed read.
        return null;
    }

    /**
     * Returns the detail rows deleted, or the playlist rows deleted when it had no songs, e.g. 4
     * for a four-song playlist and 1 for an empty one; 0 for null or unknown playlists.
     */
    public int removePlaylist(Playlist playlist) {
        int count = 0;

        if (playlist != null) {
            mDatabase.beginTransaction();
            try {
                int deletedRows = mDatabase.delete(T_NAME, F_ID + "=?",
                        new String[]{String.valueOf(playlist.getId())});
                count = deletedRows;
                if (deletedRows > 0) {
                    count = mDatabase.delete(T_NAME_DETAIL, F_PLAYLIST_ID + "=?",
                            new String[]{String.valueOf(playlist.getId())});

                    // The transaction is committed only when the playlist row existed; otherwise
                    // endTransaction rolls it back.
                    mDatabase.setTransactionSuccessful();

                    if (count <= 0) {
                        count = deletedRows;
                    }
                }
            } finally {
                mDatabase.endTransaction();
            }
        }

        return count;
    }

    @Override
    public void deleteAllRecords() {
        // The where clause "1" matches every playlist row; detail rows are not deleted here.
        mDatabase.delete(T_NAME, "1", null);
    }
}
