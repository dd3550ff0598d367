/*
 * Defines the SQLite schema. onCreate builds the song, queue, playlist, playlist_detail, artist
 * and lyrics tables plus one trigger, and onUpgrade drops them all and calls onCreate again. Each
 * statement is built with String.format and positional arguments, so column names come from the
 * argument lists rather than the template text. Any version change therefore discards all stored
 * data.
 */
package com.jallevia.app.x.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "x_db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * every table.
     */
    private static final int DB_VERSION = 1;

    private static final String TRIGGER_DELETE_NP_PL_BY_SONG = "delete_np_pl_by_song";
    public static final String DURATION     = "duration";
    public static final String COUNT        = "count";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSongTable());
        db.execSQL(createNowPlayingTable());
        db.execSQL(createPlaylistTable());
        db.execSQL(createPlaylistDetailTable());
        // The trigger is created after song, playlist_detail and the queue table, the three tables
        // it names.
        db.execSQL(createTriggerDeleteLibraryApplyForNowPlaying());
        db.execSQL(createArtistTable());
        db.execSQL(createSongLyricsTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //delete all table
        db.execSQL("drop table if exists song");
        db.execSQL("drop table if exists " + NowPlayingDB.T_NAME);
        db.execSQL("drop table if exists playlist");
        db.execSQL("drop table if exists playlist_detail");
        db.execSQL("drop trigger if exists " + TRIGGER_DELETE_NP_PL_BY_SONG);
        db.execSQL("drop table if exists " + ArtistDB.T_NAME);
        db.execSQL("drop table if exists lyrics");

        //recreate all table
        onCreate(db);
    }

    private String createSongTable() {
        // Twenty positional arguments fill placeholders %1$s to %20$s: the table name song, then
        // nineteen columns from id to channel. Adding a column means adding a placeholder and an
        // argument at the same position.
        String result = String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s text, %4$s text,"
                        + "%5$s text, %6$s nvarchar(100), %7$s nvarchar(100), %8$s nvarchar(100), %9$s text, %10$s integer, %11$s long, %12$s long,"
                        + "%13$s long, %14$s integer, %15$s text, %16$s short, %17$s integer, %18$s integer, %19$s integer, %20$s integer)"
                , "song", "id", "title", "source", "folder", "album", "artist"
                , "genre", "art_path", "bit_rate", DURATION, "added_date", "updated_date", "played_times"
                , "title_alias", "fav", "track_number", "year"
                , "sample_rate", "channel");
        return result;
    }

    private String createNowPlayingTable() {
        String result = String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s integer, %4$s integer"
                        + ", %5$s integer)",
                NowPlayingDB.T_NAME, NowPlayingDB.F_ID, NowPlayingDB.F_ITEM_ID, NowPlayingDB.F_ITEM_TYPE, NowPlayingDB.F_ORDER);

        return result;
    }

    private String createPlaylistTable() {
        String result = String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s nvarchar(50), %4$s long, %5$s long)",
                "playlist", "id", "name", "created_date", "updated_date");
        return result;
    }

    private String createPlaylistDetailTable() {
        String result = String.format("create table %1$s(%2$s integer, %3$s integer)",
                "playlist_detail", "song_id", "playlist_id");
        return result;
    }

    private String createTriggerDeleteLibraryApplyForNowPlaying() {
        // After each deleted song row, removes playlist_detail rows whose song_id equals the old
        // id and queue rows whose playable_item_id equals it. The queue delete does not check
        // item_type.
        String result = String.format("create trigger if not exists "
                        + " %7$s after delete on %1$s for each row begin delete from %2$s where %3$s=old.%4$s;"
                        + " delete from %5$s where %6$s=old.%4$s; end;"
                , "song", "playlist_detail", "song_id", "id"
                , NowPlayingDB.T_NAME, NowPlayingDB.F_ITEM_ID, TRIGGER_DELETE_NP_PL_BY_SONG);
        return result;
    }

    private String createArtistTable() {
        // SQLite does not enforce the declared lengths, so longer names or paths are stored as
        // given.
        String result = String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s nvarchar[50], %4$s nvarchar[30]"
                        + ",%5$s nvarchar[100], %6$s nvarchar[100],%7$s nvarchar[100],%8$s text)",
                ArtistDB.T_NAME, ArtistDB.F_ID, ArtistDB.F_NAME, ArtistDB.F_PUBLISHED_DATE, ArtistDB.F_THUMB_BIG
                , ArtistDB.F_THUMB_MED, ArtistDB.F_THUMB_SMALL, ArtistDB.F_BIO);
        return result;
    }

    private String createSongLyricsTable() {
        String result = String.format("create table %1$s(%2$s integer primary key autoincrement, %3$s integer"
                        + ", %4$s text)", "lyrics", "id", "song_id", "lyrics");
        return result;
    }
}
