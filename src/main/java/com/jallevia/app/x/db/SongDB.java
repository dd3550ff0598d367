/*
 * Stores and reads songs and their lyrics in two tables of an SQLiteDatabase handed in by the
 * caller. Scanned songs arrive through syncSong, which uses songExist to pick an update or an
 * insert and copies a new row id back onto the Song. Reads build SQL text and run it through
 * getSongs/retrieveSongs or getLibraryItems, which map each row and always close the cursor. The
 * grouped reads return LibraryItem rows of name, source, count and total duration, and the public
 * wrappers then stamp a type that removeLibraryItem later switches on.
 */
package com.jallevia.app.x.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vn.norvavan.support.util.Formatter;

public class SongDB extends BaseDB {
    public static final String T_NAME = "song";
    public static final String T_NAME_LYRIC = "lyrics";
    public static final String F_ID = "id";

    public static final String F_TITLE = "title";
    /**
     * Holds the title after Formatter.stripMark; getAllSong and searchAll sort or match on this
     * column rather than on the raw title.
     */
    public static final String F_TITLE_ALIAS = "title_alias";
    public static final String F_ALBUM = "album";
    public static final String F_ARTIST = "artist";
    public static final String F_GENRE = "genre";
    public static final String F_SOURCE = "source";
    public static final String F_FOLDER = "folder";
    public static final String F_ART_PATH = "art_path";
    public static final String F_BIT_RATE = "bit_rate";
    public static final String F_DURATION = "duration";
    /**
     * Milliseconds from System.currentTimeMillis at insert; getRecentlyAddedSongs compares against
     * it.
     */
    public static final String F_ADDED_DATE = "added_date";
    public static final String F_PLAYED_TIMES = "played_times";
    public static final String F_FAVORITE = "fav";
    public static final String F_TRACK_NUMBER = "track_number";
    public static final String F_YEAR = "year";
    public static final String F_SAMPLE_RATE = "sample_rate";
    public static final String F_CHANNEL_COUNT = "channel";
    /**
     * Written only by createUpdateContentValues, so a row that was never rescanned has no value
     * here.
     */
    public static final String F_U_DATE = "updated_date";

    /**
     * Column of the lyrics table; it shares its text with T_NAME_LYRIC, the table name.
     */
    public static final String F_LYRICS = "lyrics";

    /**
     * Links a lyrics row to song.id; syncLyrics and getLyrics look rows up by it.
     */
    public static final String F_SONG_ID = "song_id";

    /**
     * mDatabase comes from BaseDB and is set here only; every query in the class runs on it.
     */
    public SongDB(SQLiteDatabase db) {
        mDatabase = db;
    }

    /**
     * Builds the insert row: the added date is stamped with the current time and the play count
     * starts at 0. No id is put, so the insert gets a new row id.
     */
    private ContentValues createAddContentValues(Song song) {
        ContentValues values = new ContentValues();

        values.put(F_TITLE, song.getTitle());
        values.put(F_TITLE_ALIAS, Formatter.stripMark(song.getTitle()));
        values.put(F_SOURCE, song.getSource());
        values.put(F_FOLDER, song.getFolder());
        values.put(F_ALBUM, song.getAlbumName());
        values.put(F_ARTIST, song.getArtist());
        values.put(F_GENRE, song.getGenre());
        values.put(F_ART_PATH, song.getArtKey());
        values.put(F_BIT_RATE, song.getBitRate());
        values.put(F_DURATION, song.getDuration());
        values.put(F_ADDED_DATE, System.currentTimeMillis());
        // cursorToSong counts a song as favourite only when the stored value reads back as 1.
        values.put(F_FAVORITE, song.isFavorite());
        values.put(F_TRACK_NUMBER, song.getTrackNumber());
        values.put(F_YEAR, song.getYear());
        values.put(F_SAMPLE_RATE, song.getSampleRate());
        values.put(F_CHANNEL_COUNT, song.getChannelCount());
        values.put(F_PLAYED_TIMES, 0);

        return values;
    }

    /**
     * Update values leave the added date, play count and favourite mark alone so a rescan keeps
     * history; only the updated date changes.
     */
    private ContentValues createUpdateContentValues(Song song) {
        ContentValues values = new ContentValues();

        values.put(F_TITLE, song.getTitle());
        values.put(F_TITLE_ALIAS, Formatter.stripMark(song.getTitle()));
        values.put(F_SOURCE, song.getSource());
        values.put(F_FOLDER, song.getFolder());
        values.put(F_ALBUM, song.getAlbumName());
        values.put(F_ARTIST, song.getArtist());
        values.put(F_GENRE, song.getGenre());
        values.put(F_ART_PATH, song.getArtKey());
        values.put(F_BIT_RATE, song.getBitRate());
        values.put(F_DURATION, song.getDuration());
        values.put(F_U_DATE, System.currentTimeMillis());
        values.put(F_TRACK_NUMBER, song.getTrackNumber());
        values.put(F_YEAR, song.getYear());
        values.put(F_SAMPLE_RATE, song.getSampleRate());
        values.put(F_CHANNEL_COUNT, song.getChannelCount());

        return values;
    }

    /**
     * Reads the cursor's current row by column name, so it works for any select * over the song
     * table, including the playlist and queue joins. The caller positions the cursor. Play count
     * and updated date are not copied onto the Song.
     */
    private Song cursorToSong(Cursor c) {
        if (c == null) {
            return null;
        }

        Song song = new Song();
        song.setId(c.getInt(c.getColumnIndex(F_ID)));
        song.setAlbumName(c.getString(c.getColumnIndex(F_ALBUM)));
        song.setArtist(c.getString(c.getColumnIndex(F_ARTIST)));
        song.setArtKey(c.getString(c.getColumnIndex(F_ART_PATH)));

        song.setBitRate(c.getInt(c.getColumnIndex(F_BIT_RATE)));
        song.setDuration(c.getLong(c.getColumnIndex(F_DURATION)));
        song.setGenre(c.getString(c.getColumnIndex(F_GENRE)));
        song.setSource(c.getString(c.getColumnIndex(F_SOURCE)));
        song.setFolder(c.getString(c.getColumnIndex(F_FOLDER)));
        song.setTitle(c.getString(c.getColumnIndex(F_TITLE)));
        song.setTitleAlias(c.getString(c.getColumnIndex(F_TITLE_ALIAS)));
        song.setFavorite(c.getShort(c.getColumnIndex(F_FAVORITE)) == 1);
        song.setTrackNumber(c.getString(c.getColumnIndex(F_TRACK_NUMBER)));
        song.setYear(c.getString(c.getColumnIndex(F_YEAR)));
        song.setSampleRate(c.getInt(c.getColumnIndex(F_SAMPLE_RATE)));
        song.setChannelCount(c.getInt(c.getColumnIndex(F_CHANNEL_COUNT)));
        song.setAddedDate(c.getLong(c.getColumnIndex(F_ADDED_DATE)));

        return song;
    }

    /**
     * Reads by position, matching the select list of getLibraryItems: column 0 becomes the name, 1
     * the source, 2 the row count, 3 the summed duration. For example, grouping by album,artist
     * puts the album in the name and the artist in the source.
     */
    private LibraryItem cursorToLibraryItem(Cursor c) {
        if (c == null) {
            return null;
        }

        LibraryItem item = new LibraryItem();

        item.setName(c.getString(0));
        item.setSource(c.getString(1));
        item.setCount(c.getInt(2));
        item.setTotalDuration(c.getLong(3));

        return item;
    }

    /**
     * A row counts as existing when it has the same id or the same source path. When the song
     * still has id 0, it takes the id of the first matching row, so that syncSong's update goes to
     * that row.
     */
    public boolean songExist(Song song) {
        boolean bExist = false;
        if (song != null) {
            // Doubling single quotes lets the path sit inside the quoted SQL literal, e.g.
            // O'Neil.mp3 becomes O''Neil.mp3.
            String source = song.getSource() != null ? song.getSource().replaceAll("'", "''") : song.getSource();
            String query = "select " + F_ID + " from " + T_NAME + " where " + F_ID + "=" + song.getId() + " or " + F_SOURCE + "='" + source + "'";
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    if (song.getId() == 0) {
                        song.setId(cursor.getInt(0));
                    }
                    bExist = true;
                }
            } catch (Exception ex) {
                // A failed lookup is treated as an existing song
                bExist = true;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return bExist;
    }

    /**
     * The method is synchronized so the exists check and the write that follows it don't
     * interleave with another sync on this instance. The result is the updated row count, the new
     * row id, -1 when the insert fails, or 0 for a null song.
     */
    public synchronized long syncSong(Song song) {
        if (song == null) {
            return 0;
        }

        long result;
        if (songExist(song)) {
            result = updateSong(song);
        } else {
            result = addSong(song);
            // insert returns -1 on failure, so only a positive row id is copied onto the song.
            if (result > 0) {
                song.setId((int)result);
            }
        }

        return result;
    }

    /**
     * The row is found by the song's id, which songExist may just have filled in; the result is
     * the number of rows changed.
     */
    private long updateSong(Song song) {
        ContentValues values = createUpdateContentValues(song);

        return mDatabase.update(T_NAME, values, F_ID + "=?", new String[]{String.valueOf(song.getId())});
    }

    private long addSong(Song song) {
        ContentValues values = createAddContentValues(song);

        return mDatabase.insert(T_NAME, null, values);
    }

    /**
     * The play count is incremented inside SQL, so no read is needed first. An id with no row
     * changes nothing, and SQL errors are swallowed.
     */
    public void markSongPlayed(int songId) {
        String query = "update " + T_NAME + " set " + F_PLAYED_TIMES + "=(" + F_PLAYED_TIMES + " + 1) where " + F_ID + "=" + songId;
        try {
            mDatabase.execSQL(query);
            Log.e("xxx", "markSongPlayed: " + songId);
        } catch (SQLException e) {
        }
    }

    /**
     * Writes 1 or 0 to match the == 1 test in cursorToSong; returns true only when a row with that
     * id was changed, false on no match or an SQL error.
     */
    public boolean markSongFavorite(int songId, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put(F_FAVORITE, favorite ? 1 : 0);
        try {
            int result = mDatabase.update(T_NAME, values, F_ID + "=?", new String[] { String.valueOf(songId)});
            Log.e("xxx", "markSongFavorite for song id: " + songId + ". Result: " + result);
            return result > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Each null part, and any limit below 1, is left out of the query. For example, where "fav =
     * 1", orderBy "played_times" and limit 0 give: select * from song where fav = 1 order by
     * played_times.
     */
    private List<Song> getSongs(String where, String orderBy, int limit) {
        String query = String.format("select * from %1$s%2$s%3$s%4$s",
                T_NAME,
                (where == null ? "" : " where " + where),
                (orderBy == null ? "" : " order by " + orderBy),
                (limit < 1 ? "" : " limit " + limit));

        return retrieveSongs(query);
    }

    /**
     * Runs a grouped count and duration sum, e.g. groupBy "album,artist" and orderBy "album"
     * select album, artist, count, duration grouped by both. groupBy must name exactly two columns
     * for cursorToLibraryItem's positions to line up. An empty groupBy, a null cursor or a query
     * error give null; no matching rows give an empty list.
     */
    private List<LibraryItem> getLibraryItems(String groupBy, String where, String orderBy) {
        if (groupBy == null || groupBy.length() < 1) {
            return null;
        }
        String query = String.format("select %1$s, count(*) as count, sum(%2$s) as duration from %3$s %4$s  group by %1$s %5$s",
                groupBy,
                F_DURATION,
                T_NAME,
                (where == null ? "" : " where " + where),
                (orderBy == null ? "" : " order by " + orderBy));

        Cursor cursor = null;
        List<LibraryItem> list = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor == null) {
                return null;
            }

            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                LibraryItem item = cursorToLibraryItem(cursor);
                list.add(item);
            }
        } catch (Exception ex) {
            list = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Runs any query whose rows carry the song columns. A query error gives null instead of a
     * partial list, and the cursor is closed in finally on every path.
     */
    private List<Song> retrieveSongs(String query) {
        Cursor cursor = null;
        List<Song> list = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor == null) {
                return null;
            }

            list = new ArrayList<Song>();
            while (cursor.moveToNext()) {
                Song song = cursorToSong(cursor);
                list.add(song);
            }
        } catch (Exception ex) {
            list = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Every song, with no limit, sorted by the mark-stripped title.
     */
    public List<Song> getAllSong() {
        return getSongs(null, F_TITLE_ALIAS, 0);
    }

    /**
     * Picks songs where any one of title, album, artist or genre is null or empty.
     */
    public List<Song> getUnResolvedSongs() {
        String where = String.format("%1$s is null or %1$s='' or %2$s is null or %2$s='' or %3$s is null or %3$s='' or %4$s is null or %4$s=''",
                F_TITLE, F_ALBUM, F_ARTIST, F_GENRE);

        return getSongs(where, F_TITLE_ALIAS, 0);
    }

    /**
     * Favourites sorted by play count, fewest plays first.
     */
    public List<Song> getFavoriteSong() {
        String where = String.format("%1$s = 1", F_FAVORITE);

        return getSongs(where, F_PLAYED_TIMES, 0);
    }

    /**
     * Only songs played at least once are listed; a limit below 1 returns all of them.
     */
    public List<Song> getMostPlayedSong(int limit) {
        String where = String.format("%1$s > 0", F_PLAYED_TIMES);

        // Most played first, up to the limit.
        return getSongs(where, F_PLAYED_TIMES + " desc", limit);
    }

    /**
     * period is in milliseconds. For example, 86400000 keeps songs added within the last day,
     * oldest first.
     */
    public List<Song> getRecentlyAddedSongs(long period) {
        String where = String.format("%1$s > %2$s", F_ADDED_DATE, (System.currentTimeMillis() - period));

        return getSongs(where, F_ADDED_DATE, 0);
    }

    /**
     * Exact match on the album name, with quotes doubled for the literal, sorted by title; the
     * other single-field lookups below follow the same pattern.
     */
    public List<Song> getSongsByAlbum(String albumName) {
        albumName = albumName == null ? null : albumName.replaceAll("'", "''");
        String where = String.format("%1$s='%2$s'", F_ALBUM, albumName);

        return getSongs(where, F_TITLE, 0);
    }

    public List<Song> getSongsByFolder(String folderName) {
        folderName = folderName == null ? null : folderName.replaceAll("'", "''");
        String where = String.format("%1$s='%2$s'", F_FOLDER, folderName);

        return getSongs(where, F_TITLE, 0);
    }

    public List<Song> getSongsByGenre(String genre) {
        genre = genre == null ? null : genre.replaceAll("'", "''");
        String where = String.format("%1$s='%2$s'", F_GENRE, genre);

        return getSongs(where, F_TITLE, 0);
    }

    /**
     * Both album and artist must match, the same pair that getAlbums groups by.
     */
    public List<Song> getSongsByAlbum(String albumName, String artistName) {
        albumName = albumName == null ? null : albumName.replaceAll("'", "''");
        artistName = artistName == null ? null : artistName.replaceAll("'", "''");
        String where = String.format("%1$s='%2$s' and %3$s='%4$s'", F_ALBUM, albumName, F_ARTIST, artistName);

        return getSongs(where, F_TITLE, 0);
    }

    public List<Song> getSongsByArtist(String artistName) {
        artistName = artistName == null ? null : artistName.replaceAll("'", "''");
        String where = String.format("%1$s='%2$s'", F_ARTIST, artistName);

        return getSongs(where, F_TITLE, 0);
    }

    /**
     * Grouping by album and artist yields one item per pair: the name holds the album and the
     * source holds the artist, the pair that removeLibraryItem deletes by.
     */
    public List<LibraryItem> getAlbums() {
        String groupBy = String.format("%1$s,%2$s", F_ALBUM, F_ARTIST);
        List<LibraryItem> albums = getLibraryItems(groupBy, null, F_ALBUM);
        if (com.jallevia.app.x.util.Util.isListValid(albums)) {
            for (LibraryItem item : albums) {
                item.setType(LibraryItem.TYPE_ALBUM);
            }
        }

        return albums;
    }

    /**
     * Both grouping columns are fixed by the where clause, so at most one group comes back and the
     * first is taken.
     */
    public LibraryItem getAlbum(String albumName, String artistName) {
        albumName = albumName == null ? null : albumName.replaceAll("'", "''");
        artistName = artistName == null ? null : artistName.replaceAll("'", "''");
        String groupBy = String.format("%1$s,%2$s", F_ALBUM, F_ARTIST);
        String where = String.format("%1$s='%2$s' and %3$s='%4$s'", F_ALBUM, albumName, F_ARTIST, artistName);

        List<LibraryItem> list = getLibraryItems(groupBy, where, F_ALBUM);
        LibraryItem albumItem = null;
        if (com.jallevia.app.x.util.Util.isListValid(list)) {
            albumItem = list.get(0);
            albumItem.setType(LibraryItem.TYPE_ALBUM);
        }

        return albumItem;
    }

    public List<LibraryItem> getAlbumsByArtist(String artistName) {
        artistName = artistName == null ? null : artistName.replaceAll("'", "''");
        String groupBy = String.format("%1$s,%2$s", F_ALBUM, F_ARTIST);
        String where = F_ARTIST + "='" + artistName +"'";
        List<LibraryItem> albums = getLibraryItems(groupBy, where, F_ALBUM);
        if (com.jallevia.app.x.util.Util.isListValid(albums)) {
            for (LibraryItem item : albums) {
                item.setType(LibraryItem.TYPE_ALBUM);
            }
        }

        return albums;
    }

    /**
     * The folder is repeated in groupBy so it fills both the name and the source column. The name
     * is then replaced by the last path segment when the folder exists and is readable, e.g.
     * /sdcard/Music/Pop becomes Pop, while the source keeps the full path used for deletes.
     */
    public List<LibraryItem> getFolders() {
        String groupBy = String.format("%1$s, %1$s", F_FOLDER);

        List<LibraryItem> folders = getLibraryItems(groupBy, null, F_FOLDER);
        if (com.jallevia.app.x.util.Util.isListValid(folders)) {
            for (LibraryItem item : folders) {
                item.setType(LibraryItem.TYPE_FOLDER);
                File folder = new File(item.getSource());
                if (folder.exists() && folder.canRead()) {
                    item.setName(folder.getName());
                }
            }
        }

        return folders;
    }

    /**
     * Same as getFolders but for one path, with quotes doubled for the literal; null when no song
     * has that folder.
     */
    public LibraryItem getFolder(String folderPath) {
        folderPath = folderPath == null ? null : folderPath.replaceAll("'", "''");
        String groupBy = String.format("%1$s, %1$s", F_FOLDER);

        String where = F_FOLDER + "='" + folderPath + "'";
        List<LibraryItem> list = getLibraryItems(groupBy, where, F_FOLDER);
        LibraryItem itemFolder = null;
        if (com.jallevia.app.x.util.Util.isListValid(list)) {
            itemFolder = list.get(0);
            itemFolder.setType(LibraryItem.TYPE_FOLDER);
            File folder = new File(itemFolder.getSource());
            if (folder.exists() && folder.canRead()) {
                itemFolder.setName(folder.getName());
            }
        }

        return itemFolder;
    }

    /**
     * The artist is repeated so it fills both the name and the source column; removeLibraryItem
     * deletes artists by the name.
     */
    public List<LibraryItem> getArtists() {
        String groupBy = String.format("%1$s, %1$s", F_ARTIST);

        List<LibraryItem> list = getLibraryItems(groupBy, null, F_ARTIST);
        if (com.jallevia.app.x.util.Util.isListValid(list)) {
            for (LibraryItem libraryItem : list) {
                libraryItem.setType(LibraryItem.TYPE_ARTIST);
            }
        }

        return list;
    }

    /**
     * One artist's item, or null when no song has that artist.
     */
    public LibraryItem getArtist(String artistStr) {
        artistStr = artistStr == null ? null : artistStr.replaceAll("'", "''");
        String groupBy = String.format("%1$s, %1$s", F_ARTIST);

        String where = F_ARTIST + "='" + artistStr + "'";
        List<LibraryItem> list = getLibraryItems(groupBy, where, F_ARTIST);
        LibraryItem artistItem = null;
        if (com.jallevia.app.x.util.Util.isListValid(list)) {
            artistItem = list.get(0);
            artistItem.setType(LibraryItem.TYPE_ARTIST);
        }

        return artistItem;
    }

    /**
     * Genres grouped the same way as artists; the name is what removeLibraryItem matches on.
     */
    public List<LibraryItem> getGenres() {
        String groupBy = String.format("%1$s, %1$s", F_GENRE);

        List<LibraryItem> list = getLibraryItems(groupBy, null, F_GENRE);
        if (com.jallevia.app.x.util.Util.isListValid(list)) {
            for (LibraryItem libraryItem : list) {
                libraryItem.setType(LibraryItem.TYPE_GENRE);
            }
        }

        return list;
    }

    /**
     * Joins the songs to playlist_detail rows of the given playlist; with no order by, row order
     * is left to SQLite.
     */
    public List<Song> getSongByPlaylist(int playlistID) {
        String query = "select * from " + T_NAME + " as t1 "
                + "inner join playlist_detail as t2 "
                + "on t1.id = t2.song_id "
                + "where playlist_id=" + playlistID;

        return retrieveSongs(query);
    }

    /**
     * Deletes every song row the item covers and returns the number removed; a null item or an
     * unlisted type gives 0. The album case relies on getAlbums putting the artist in the source.
     */
    public int removeLibraryItem(ILibraryItem item) {
        int result = 0;
        if (item != null) {
            switch (item.getType()) {
                case LibraryItem.TYPE_SONG:
                    // The cast assumes every item of the song type is a Song.
                    result = mDatabase.delete(T_NAME, F_ID + "=?", new String[]{String.valueOf(((Song)item).getId())});
                    break;

                case LibraryItem.TYPE_ALBUM:
                    result = mDatabase.delete(T_NAME, F_ALBUM + "=? and " + F_ARTIST + "=?", new String[]{item.getName(), item.getSource()});
                    break;

                case LibraryItem.TYPE_ARTIST:
                    result = mDatabase.delete(T_NAME, F_ARTIST + "=?", new String[]{item.getName()});
                    break;

                case LibraryItem.TYPE_FOLDER:
                    result = mDatabase.delete(T_NAME, F_FOLDER + "=?", new String[]{item.getSource()});
                    break;

                case LibraryItem.TYPE_GENRE:
                    result = mDatabase.delete(T_NAME, F_GENRE + "=?", new String[]{item.getName()});
                    break;
            }
        }

        return result;
    }

    /**
     * Songs joined to the queue table on playable_item_id; a song queued twice appears twice.
     */
    public List<Song> getNowPlayingSongs() {
        String query = "select * from " + T_NAME + " t1 "
                + "inner join queue t2 "
                + "on t1." + F_ID + "=t2.playable_item_id";

        return retrieveSongs(query);
    }

    /**
     * Saves the lyrics, stored as an empty string when null: an update when a row for the song
     * exists, otherwise an insert. Returns true when a row was changed or a row id came back.
     * Because Util.checkExist reports a failed query as existing, a lookup error leads to the
     * update path.
     */
    public boolean syncLyrics(int songId, String lyrics) {
        boolean result = false;
        lyrics = (lyrics == null) ? "" : lyrics;
        ContentValues values = new ContentValues();
        values.put(F_SONG_ID, songId);
        values.put(F_LYRICS, lyrics);
        if (Util.checkExist(mDatabase, T_NAME_LYRIC, F_SONG_ID + "=" + songId)) {
            result = mDatabase.update(T_NAME_LYRIC, values, F_SONG_ID + "=?", new String[] {String.valueOf(songId)}) > 0;
        } else {
            result = mDatabase.insert(T_NAME_LYRIC, null, values) != -1;
        }

        return result;
    }

    /**
     * Returns null when there is no row or the query fails, and an empty string when null lyrics
     * were saved.
     */
    public String getLyrics(int songId) {
        String query = "select * from " + T_NAME_LYRIC + " where " + F_SONG_ID + "=" + songId;
        String lyrics = null;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                lyrics = cursor.getString(cursor.getColumnIndex(F_LYRICS));
            }
        } catch (SQLiteException ex) {
            // Do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lyrics;
    }

    @Override
    public void deleteAllRecords() {
        // Passing "1" as the where clause makes delete remove every row of each table.
        mDatabase.delete(T_NAME, "1", null);
        mDatabase.delete(T_NAME_LYRIC, "1", null);
    }

    /**
     * Number of song rows; 0 when the query fails.
     */
    public int getCount() {
        String query = "select count(*) as count from " + T_NAME;
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (SQLiteException ex) {
            // Do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Matches the key as a substring of the stripped title, the album or the artist; each %% in
     * the format string prints one %, so the key "love" gives like '%love%'. The key itself is not
     * mark-stripped.
     */
    public List<Song> searchAll(String key) {
        key = key == null ? null : key.replaceAll("'", "''");
        String where = String.format("%1$s like '%%%2$s%%' or %3$s like '%%%2$s%%' or %4$s like '%%%2$s%%'", F_TITLE_ALIAS, key, F_ALBUM, F_ARTIST);

        return getSongs(where, F_TITLE_ALIAS, 0);
    }
}
