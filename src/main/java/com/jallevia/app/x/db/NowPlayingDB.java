/*
 * Persists the play queue in the queue table, one row per item with its item id, item type and
 * position. syncNowPlayingItem upserts by the row id np_id and writes a newly assigned id back
 * into the item. resetNowPlaying replaces the whole queue from a song list inside a transaction.
 * getNowPlayingItems builds raw SQL from caller-supplied fragments and maps each row to a
 * NowPlayingItem.
 */
package com.jallevia.app.x.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.queue.NowPlayingItem;
import com.jallevia.app.x.item.song.Song;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingDB extends BaseDB {
    public static final String T_NAME = "queue";
    public static final String F_ID = "np_id";
    public static final String F_ITEM_ID = "playable_item_id";
    public static final String F_ITEM_TYPE = "item_type";
    public static final String F_ORDER = "_order";

    private SQLiteDatabase mDatabase;

    public NowPlayingDB(SQLiteDatabase database) {
        mDatabase = database;
    }

    private ContentValues createAddContentValues(NowPlayingItem item) {
        ContentValues values = new ContentValues();
        values.put(F_ITEM_ID, item.getItemId());
        values.put(F_ITEM_TYPE, item.getItemType());
        // The order is put as a string; because the column is declared integer, SQLite's type
        // affinity stores it as a number.
        values.put(F_ORDER, String.valueOf(item.getOrder()));
        return values;
    }

    private ContentValues createUpdateContentValues(NowPlayingItem item) {
        ContentValues values = new ContentValues();
        values.put(F_ITEM_ID, item.getItemId());
        values.put(F_ITEM_TYPE, item.getItemType());
        values.put(F_ORDER, String.valueOf(item.getOrder()));
        return values;
    }

    private NowPlayingItem cursorToNowPlayingItem(Cursor c) {
        if (c == null) {
            return null;
        }

        NowPlayingItem item = new NowPlayingItem();
        item.setId(c.getInt(c.getColumnIndex(F_ID)));
        item.setItemId(c.getInt(c.getColumnIndex(F_ITEM_ID)));
        item.setItemType(c.getInt(c.getColumnIndex(F_ITEM_TYPE)));
        item.setOrder(c.getInt(c.getColumnIndex(F_ORDER)));

        return item;
    }

    /**
     * Looks the item up by its np_id. A query that throws counts as existing, which sends
     * syncNowPlayingItem down the update path.
     */
    public boolean nowPlayingItemExist(NowPlayingItem item) {
        if (item != null) {
            Cursor c = null;
            String query = "select " + F_ID + " from " + T_NAME + " where " + F_ID + "=" + item.getId();
            try {
                c = mDatabase.rawQuery(query, null);
                if (c != null && c.moveToFirst()) {
                    if (item.getId() == 0) {
                        item.setId(c.getInt(0));
                    }
                    return true;
                }
            } catch (Exception e) {
                return true;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return false;
    }

    /**
     * Returns the inserted row id for a new item, or the number of updated rows for an existing
     * one. A -1 from a failed insert is returned without touching the item's id. Synchronized so
     * that one call's existence check and write are not interleaved with another sync on this
     * object.
     */
    public synchronized long syncNowPlayingItem(NowPlayingItem src) {
        long result = 0;
        if (src != null) {
            if (nowPlayingItemExist(src)) {
                result = updateNowPlayingItem(src);
            } else {
                result = addNowPlayingItem(src);
                if (result > 0) {
                    src.setId((int)result);
                }
            }
        }
        return result;
    }

    private long updateNowPlayingItem(NowPlayingItem src) {
        Log.e("Xxx", "updateNowPlayingItem: " + src);
        ContentValues values = createUpdateContentValues(src);
        return mDatabase.update(T_NAME, values, F_ID + "=?", new String[]{String.valueOf(src.getId())});
    }

    private long addNowPlayingItem(NowPlayingItem src) {
        ContentValues values = createAddContentValues(src);
        return mDatabase.insert(T_NAME, null, values);
    }

    public void resetNowPlaying(List<? extends Song> songs) {
        // The queue is cleared before and outside the transaction. If an insert throws, the
        // rollback leaves an empty queue rather than the old one.
        clearNowPlaying();
        if (com.jallevia.app.x.util.Util.isListValid(songs)) {
            try {
                mDatabase.beginTransaction();
                int order = 0;
                for (Song songItem : songs) {
                    NowPlayingItem item = new NowPlayingItem();
                    item.setItemType(LibraryItem.TYPE_SONG);
                    item.setItemId(songItem.getId());
                    // Positions follow list order from 0: songs A, B and C get orders 0, 1 and 2.
                    item.setOrder(order++);
                    syncNowPlayingItem(item);
                }
                mDatabase.setTransactionSuccessful();
            } catch (Exception ignore) {

            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    public void clearNowPlaying() {
        int result = mDatabase.delete(T_NAME, "1", null);
        Log.e("xxx", "clearNowPlaying: " + result + " has been deleted");
    }

    public int remove(Song song) {
        // Deletes every queue row pointing at this song id, whatever its item type or position,
        // and returns how many rows were removed.
        int result = mDatabase.delete(T_NAME, F_ITEM_ID + "=?", new String[]{String.valueOf(song.getId())});
        Log.e("xxx", "remove now playing: " + song.getName() + " - " + result + " has been deleted");
        return result;
    }

    private List<NowPlayingItem> getNowPlayingItems(String condition, String order, int limit) {
        Cursor cursor = null;
        // condition and order are pasted in as raw SQL. For example, ("_order>2", "_order", 5)
        // gives select * from queue where _order>2 order by _order limit 5, while a limit below 1
        // adds no limit clause.
        String query = String.format("select * from %1$s%2$s%3$s%4$s"
                , T_NAME
                , condition == null ? "" : " where " + condition
                , order == null ? "" : " order by " + order
                , limit < 1 ? "" : " limit " + limit);
        // Stays null when the query fails, and becomes an empty list when it matches nothing.
        List<NowPlayingItem> results = null;
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor != null) {
                results = new ArrayList<>();
                while (cursor.moveToNext()) {
                    NowPlayingItem item = cursorToNowPlayingItem(cursor);
                    results.add(item);
                }
            }
        } catch (Exception e) {
            results = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    public List<NowPlayingItem> getAllNowPlayingItems() {
        // Without an order by clause SQLite promises no row order, so the queue position is
        // available only from each item's order field.
        return getNowPlayingItems(null, null, 0);
    }

    @Override
    public void deleteAllRecords() {
        mDatabase.delete(T_NAME, "1", null);
    }
}
