/*
 * Holds the now playing queue, a list of Song, in a single process-wide instance, together with a
 * NowPlayingCache that records the current index, id and duration. loadSongs must run first on a
 * worker thread: it fills the queue from the song database and reads the cache back from a private
 * file, or starts a fresh cache at the first song. Adding and moving songs clears
 * mNowPlayingDBSynced, and requestSyncNowPlayingDB then writes a copy of the queue to the now
 * playing database in the background. requestSyncNowPlayCache serializes the cache to the file.
 * Reordering and removal recompute the cached index so it keeps pointing at the current song.
 */
package com.jallevia.app.x.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.NowPlayingDB;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.helper.NowPlayingHelper;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.item.song.SongItem;
import com.jallevia.app.x.setting.NowPlayingCache;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.util.SongUtil;
import com.jallevia.app.x.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongManager {
    private static final String TAG = "SongManager";
    /**
     * Name of the private app file that holds the serialized cache; reading and writing both use
     * it.
     */
    static final String F_PATH = "np_c";
    private List<Song> mItems;
    private NowPlayingCache mNowPlayingCache;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SongManager sInstance = new SongManager();
    private SongManager() {}

    /**
     * True while the database matches the queue; it starts true, so a sync requested before any
     * change does nothing.
     */
    private boolean mNowPlayingDBSynced = true;

    public static SongManager getInstance() {
        return sInstance;
    }

    @WorkerThread
    public void loadSongs(Context context) {
        SongDB db = DBAccess.getInstance().getSongDB();
        if (db != null) {
            List<Song> songs = db.getNowPlayingSongs();
            addSongs(songs);
        }

        DBAccess.getInstance().getNowPlayingDB();

        // A missing or unreadable file yields null, and the fresh cache then points at the first
        // song when the queue is not empty.
        mNowPlayingCache = readNowPlayingCache(context);
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new NowPlayingCache();
            if (Util.isListValid(mItems)) {
                mNowPlayingCache.setCurrentSongIndex(0);
                mNowPlayingCache.setCurrentSongId(mItems.get(0).getId());
            }
        }
        Log.e(TAG, "loadLibraryItems: " + mNowPlayingCache);
    }

    @WorkerThread
    private NowPlayingCache readNowPlayingCache(Context context) {
        FileInputStream fis;
        ObjectInputStream in = null;
        NowPlayingCache cache = null;
        try {
            fis = context.openFileInput(F_PATH);
            in = new ObjectInputStream(fis);
            cache = (NowPlayingCache)in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cache;
    }

    @WorkerThread
    private void saveNowPlayingCache(Context context) {
        if (mNowPlayingCache != null) {
            FileOutputStream fos;
            ObjectOutputStream out = null;
            try {
                fos = context.openFileOutput(F_PATH, Context.MODE_PRIVATE);
                out = new ObjectOutputStream(fos);
                out.writeObject(mNowPlayingCache);
                out.flush();
                Log.e(TAG, "Now playing cache synced");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The lock covers only scheduling; the task reads mNowPlayingCache when it runs, so changes
     * made before then are written too.
     */
    public synchronized void requestSyncNowPlayCache(final Context context) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                saveNowPlayingCache(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Zero while the queue list has never been created.
     */
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Returns null outside 0 to size-1, e.g. index 3 in a three-song queue.
     */
    public Song getSong(int index) {
        if (index >= 0 && index < mItems.size()) {
            return mItems.get(index);
        }
        return null;
    }

    /**
     * Appends only when contains finds no equal song, and marks the database stale only when
     * something was added.
     */
    public synchronized boolean addSong(Song song) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        boolean added = false;
        if (!mItems.contains(song)) {
            if (mItems.add(song)) {
                added = true;
            }
        }

        if (added) {
            mNowPlayingDBSynced = false;
        }
        return added;
    }

    /**
     * The position is clamped: with 3 songs, at 7 becomes 3 (the end) and at -2 becomes 0. The
     * cached current index is not adjusted here.
     */
    public synchronized boolean addSong(Song song, int at) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        boolean added = false;
        if (!mItems.contains(song)) {
            int atToAdd = at;
            if (at > mItems.size()) {
                atToAdd = mItems.size();
            } else if (at < 0) {
                atToAdd = 0;
            }

            mItems.add(atToAdd, song);
            added = true;
            mNowPlayingDBSynced = false;
        }
        return added;
    }

    public DBResultItem addSongs(List<? extends Song> songs) {
        return addSongs(songs, -1);
    }

    /**
     * A negative position means the end. Songs are inserted from last to first at one fixed index,
     * so they keep their order: [A,B,C] at 1 into [X,Y] gives [X,C,Y], then [X,B,C,Y], then
     * [X,A,B,C,Y]. Songs already queued count as ignored.
     */
    public DBResultItem addSongs(List<? extends Song> songs, int at) {
        DBResultItem resultItem = new DBResultItem();
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        int atToAdd = at;
        if (atToAdd < 0) {
            atToAdd = mItems.size();
        }

        if (Util.isListValid(songs)) {
            int size = songs.size();
            for (int i = size - 1; i >= 0; i--) {
                Song song = songs.get(i);
                if (addSong(song, atToAdd)) {
                    resultItem.increaseAddCount();
                } else {
                    resultItem.increaseIgnoreCount();
                }
            }
        }

        if (resultItem.getAdded() > 0) {
            mNowPlayingDBSynced = false;
        }
        return resultItem;
    }

    public void appendSongs(List<? extends Song> songs) {
        appendSongs(songs, -1);
    }

    /**
     * Unlike addSongs this skips the duplicate check; a non-negative position must not exceed the
     * size, or ArrayList.addAll throws IndexOutOfBoundsException.
     */
    public void appendSongs(List<? extends Song> songs, int at) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        if (Util.isListValid(songs)) {
            if (at < 0) {
                mItems.addAll(songs);
            } else {
                mItems.addAll(at, songs);
            }
            mNowPlayingDBSynced = false;
        }
    }

    public DBResultItem addSongNextToTheCurrent(Song song) {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new NowPlayingCache();
        }

        DBResultItem resultItem = new DBResultItem();
        int index = mNowPlayingCache.getCurrentSongIndex();
        // With no current index the song is added and made current at index 0.
        if (index == -1) {
            addSong(song);
            mNowPlayingCache.setCurrentSongId(song.getId());
            mNowPlayingCache.setCurrentSongIndex(0);
        } else {
            // Inserting just after the current song leaves the current index unchanged.
            if (addSong(song, index + 1)) {
                resultItem.increaseAddCount();
            }
        }
        return resultItem;
    }

    /**
     * A null or empty list gives an empty result.
     */
    public DBResultItem addSongNextToTheCurrent(List<? extends Song> songs) {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new NowPlayingCache();
        }

        DBResultItem resultItem;
        if (!Util.isListValid(songs)) {
            resultItem = new DBResultItem();
        } else {
            int index = mNowPlayingCache.getCurrentSongIndex();
            if (index == -1) {
                resultItem = addSongs(songs, 0);
                mNowPlayingCache.setCurrentSongId(songs.get(0).getId());
                mNowPlayingCache.setCurrentSongIndex(0);
            } else {
                // Inserting after the current song leaves it in place, so both indexes match; e.g.
                // current 2, new songs at 3 to 5, newSongIndex 2. The move then keeps the order,
                // refreshes the cached index and marks the database stale.
                resultItem = addSongs(songs, index + 1);
                int newSongIndex = findSongIndexById(mNowPlayingCache.getCurrentSongId());
                notifySongIndexChanged(mNowPlayingCache.getCurrentSongIndex(), newSongIndex);
            }
        }
        return resultItem;
    }
    
    /**
     * Stores the caller's list itself, so later changes act on it; neither the cache nor the sync
     * flag is touched.
     */
    public void setItems(List<Song> items) {
        mItems = items;
    }

    public boolean hasSong() {
        return Util.isListValid(mItems);
    }

    /**
     * Zero when the song database is unavailable.
     */
    public int getSongCountInDB() {
        SongDB dbAccess = DBAccess.getInstance().getSongDB();
        return dbAccess != null ? dbAccess.getCount() : 0;
    }

    /**
     * Returns null, not an empty list, when the queue is empty; otherwise it returns the songs
     * whose needSyncMetaData is true.
     */
    public List<Song> getUnresolvedSongs() {
        List<Song> list = null;
        if (Util.isListValid(mItems)) {
            list = new ArrayList<>();
            for (Song item : mItems) {
                if (item.needSyncMetaData()) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public Song findSongById(int id) {
        if (Util.isListValid(mItems)) {
            for (Song song : mItems) {
                if (id == song.getId()) {
                    return song;
                }
            }
        }
        return null;
    }

    /**
     * Linear search giving the first match, or -1 when the id is absent or the queue is empty.
     */
    public int findSongIndexById(int id) {
        if (Util.isListValid(mItems)) {
            int index = 0;
            for (Song song : mItems) {
                if (id == song.getId()) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public int checkSongInPlayingQueue(Song song) {
        if (song == null) {
            return -1;
        }

        return findSongIndexById(song.getId());
    }

    public Song findSongByIndex(int index) {
        return SongUtil.getSongAt(mItems, index);
    }

    /**
     * This and the current-song getters and setters below call mNowPlayingCache directly, so it
     * must already exist, through loadSongs, updateNowPlayingCache or resetToFirst.
     */
    public Song getCurrentSong() {
        return findSongByIndex(mNowPlayingCache.getCurrentSongIndex());
    }

    public int getCurrentSongIndex() {
        return mNowPlayingCache.getCurrentSongIndex();
    }

    public int getCurrentSongId() {
        return mNowPlayingCache.getCurrentSongId();
    }

    public int getCurrentDuration() {
        return mNowPlayingCache.getCurrentDuration();
    }

    public void setCurrentSongIndex(int index) {
        mNowPlayingCache.setCurrentSongIndex(index);
    }

    public void setCurrentSongId(int id) {
        mNowPlayingCache.setCurrentSongId(id);
    }

    public void setCurrentSongDuration(int duration) {
        mNowPlayingCache.setCurrentDuration(duration);
    }

    public NowPlayingCache getNowPlayingCache() {
        return mNowPlayingCache;
    }

    /**
     * The first call adopts the given object; later calls copy into the existing one, so anyone
     * holding getNowPlayingCache sees the new values.
     */
    public void updateNowPlayingCache(NowPlayingCache nowPlayingCache) {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = nowPlayingCache;
        } else {
            mNowPlayingCache.copyFrom(nowPlayingCache);
        }
    }

    /**
     * Both indexes are checked against the size before removal. E.g. [A,B,C,D] from 1 to 3:
     * removing B gives [A,C,D], and inserting at 3, now equal to the size, gives [A,C,D,B]. The
     * current index is then found again by id.
     */
    public void notifySongIndexChanged(int changedFrom, int songTo) {
        if (Util.isIndexInListRange(mItems, changedFrom) && Util.isIndexInListRange(mItems, songTo)) {
            Song updatedSong = mItems.get(changedFrom);
            mItems.remove(updatedSong);
            mItems.add(songTo, updatedSong);

            //Update the now playing cache
            int newSongIndex = findSongIndexById(mNowPlayingCache.getCurrentSongId());
            Log.e(TAG, "notifySongIndexChanged: new song index" + newSongIndex);
            mNowPlayingCache.setCurrentSongIndex(newSongIndex);
            mNowPlayingDBSynced = false;
        }
    }

    /**
     * Points the index at the given song, at 0 for null, or at -1 when the song is not queued; the
     * cached id is left as it was.
     */
    public void notifyNowPlayingSorted(Song newCurrentSong) {
        int index = 0;
        if (newCurrentSong != null) {
            index = findSongIndexById(newCurrentSong.getId());
        }
        mNowPlayingCache.setCurrentSongIndex(index);
    }

    public List<Song> getItems() {
        return mItems;
    }

    /**
     * Returns a new list holding the same Song objects, or null when the queue is empty.
     */
    public List<Song> copyItems() {
        List<Song> newCopy = null;
        if (Util.isListValid(mItems)) {
            newCopy = new ArrayList<>();
            newCopy.addAll(mItems);
        }
        return newCopy;
    }

    /**
     * The comparator reads the sort setting on every comparison.
     */
    public List<Song> copyItems(boolean isSorted) {
        List<Song> songs = copyItems();
        if (isSorted && songs != null) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song lhs, Song rhs) {
                    int sort = Setting.getInstance().getSort();
                    return lhs.compare(rhs, sort);
                }
            });
        }
        return songs;
    }

    /**
     * Returns null when the queue is empty; each song gets its own SongItem with the given view
     * type.
     */
    public List<SongItem> wrapSongItems(int type) {
        List<SongItem> songItems = null;
        if (Util.isListValid(mItems)) {
            songItems = new ArrayList<>();
            for (Song item : mItems) {
                SongItem songItem = new SongItem();
                songItem.setViewType(type);
                songItem.setSong(item);
                songItems.add(songItem);
            }
        }
        return songItems;
    }

    /**
     * Replaces the queue's contents and moves playback to the first song with duration 0. Empty
     * data leaves the queue empty and the cache unchanged. The cache must exist, and the sync flag
     * is not changed.
     */
    public void setNewNowPlaying(List<? extends Song> data) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        if (Util.isListValid(mItems)) {
            mItems.clear();
        }

        if (Util.isListValid(data)) {
            mItems.addAll(data);
            mNowPlayingCache.setCurrentDuration(0);
            mNowPlayingCache.setCurrentSongIndex(0);
            mNowPlayingCache.setCurrentSongId(data.get(0).getId());
        }
    }

    public void setNewNowPlaying(List<? extends Song> data, boolean doSort) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        if (Util.isListValid(mItems)) {
            mItems.clear();
        }

        if (Util.isListValid(data)) {
            if (doSort) {
                // Only the copy is sorted; the caller's list keeps its order.
                List<Song> songs = new ArrayList<>();
                songs.addAll(data);
                Collections.sort(songs, new Comparator<Song>() {
                    @Override
                    public int compare(Song lhs, Song rhs) {
                        int sort = Setting.getInstance().getSort();
                        return lhs.compare(rhs, sort);
                    }
                });
                mItems.addAll(songs);
            } else {
                mItems.addAll(data);
            }
            mNowPlayingCache.setCurrentDuration(0);
            mNowPlayingCache.setCurrentSongIndex(0);
            // The id is that of the song at index 0, which after sorting may not be the first of
            // data.
            mNowPlayingCache.setCurrentSongId(mItems.get(0).getId());
        }
    }

    public void requestSyncNowPlayingDB() {
        if (!mNowPlayingDBSynced) {
            Log.e(TAG, "requestSyncNowPlayingDB start");
            // The flag is set before the background write, so a change made meanwhile clears it
            // again and the next request syncs once more.
            mNowPlayingDBSynced = true;
            // The write takes a copy made here, so a change to the queue meanwhile does not
            // disturb it.
            final List<Song> items = copyItems();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return syncNowPlayingDB(items);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.e(TAG, "requestSyncNowPlayingDB ignored. No changed to the now playing");
        }
    }


    @WorkerThread
    private boolean syncNowPlayingDB(List<Song> items) {
        NowPlayingDB db = DBAccess.getInstance().getNowPlayingDB();
        if (db != null) {
            db.resetNowPlaying(items);
            Log.e(TAG, "Now playing db has been sync");
        }
        return false;
    }

    public void removeSong(Song song) {
        if (Util.isListValid(mItems) && (song != null)) {
            // The current index is kept so the song that moves into that slot plays next; it is
            // clamped to the last index, or -1 when the queue becomes empty. A song removed before
            // the current one moves the current index back by one.
            int nextSongIndex = getCurrentSongIndex();
            boolean currentSongDeleted = false;
            if (song.equals(getCurrentSong())) {
                currentSongDeleted = true;
            }
            int removedIndex = mItems.indexOf(song);
            mItems.remove(song);
            // E.g. [A,B,C,D] with C current at 2: removing A gives index 1, still C.
            if (!currentSongDeleted && removedIndex != -1 && removedIndex < nextSongIndex) {
                setCurrentSongIndex(nextSongIndex - 1);
            }

            if (currentSongDeleted) {
                // Sets NowPlayingHelper's play-after-loaded flag before the new current song is
                // chosen.
                NowPlayingHelper.getInstance().setPlayAfterLoaded(true);
                // E.g. removing D, current at 3, from four songs leaves three, so the index
                // becomes 2 (C); removing the only song gives -1 and keeps the old id.
                if (nextSongIndex >= getCount()) {
                    nextSongIndex = getCount() - 1;
                }
                Log.e(TAG, "You deleted the current song. Next song to play: " + nextSongIndex);

                setCurrentSongIndex(nextSongIndex);
                // The queue may be empty now
                if (nextSongIndex >= 0) {
                    setCurrentSongId(mItems.get(nextSongIndex).getId());
                }
                setCurrentSongDuration(0);
            }
        }
    }

    public void removeSongs(List<? extends Song> songs) {
        if (Util.isListValid(mItems) && Util.isListValid(songs)) {
            // The next song has to be chosen before removal, while the current index still matches
            // the list.
            int preparedNextSongId = findNextSongIdFilterByDeletedSongs(songs);
            mItems.removeAll(songs);
            if (preparedNextSongId != -1) {
                NowPlayingHelper.getInstance().setPlayAfterLoaded(true);
                int songIndex = findSongIndexById(preparedNextSongId);
                // When the chosen id is gone too, playback falls back to the first remaining song.
                if (songIndex == -1 && mItems.size() > 0) {
                    songIndex = 0;
                }
                Log.e(TAG, "You deleted the current song. Next song to play: " + songIndex);
                setCurrentSongIndex(songIndex);
                // The queue may be empty now
                if (songIndex >= 0) {
                    setCurrentSongId(mItems.get(songIndex).getId());
                }
                setCurrentSongDuration(0);
            } else {
                // The current song is kept; songs removed before it move it to a lower index.
                setCurrentSongIndex(findSongIndexById(getCurrentSongId()));
            }
        }
    }

    /**
     * Returns -1 when the current song is kept. Otherwise it returns the id of the first surviving
     * song at or after the current index: [A,B,C,D] with B current, deleting B and C, gives D. If
     * every song from there on is deleted it returns the current song's own id, which removeSongs
     * then fails to find.
     */
    private int findNextSongIdFilterByDeletedSongs(List<? extends Song> deletedSongs) {
        Song curSong = getCurrentSong();
        if (deletedSongs.contains(curSong)) {
            int curSongIndex = getCurrentSongIndex();
            for (int i = curSongIndex; i < getCount(); i++) {
                if (!deletedSongs.contains(mItems.get(i))) {
                    return mItems.get(i).getId();
                }
            }
            return curSong.getId();
        }
        return -1;
    }

    /**
     * Creates the cache if needed and points it at the first song when the queue is not empty; the
     * duration is kept.
     */
    public void resetToFirst() {
        if (mNowPlayingCache == null) {
            mNowPlayingCache = new NowPlayingCache();
        }

        if (Util.isListValid(mItems)) {
            Song firstSong = mItems.get(0);
            mNowPlayingCache.setCurrentSongId(firstSong.getId());
            mNowPlayingCache.setCurrentSongIndex(0);
        }
    }


    /**
     * Empties the queue but leaves the cache and the sync flag as they were.
     */
    public void clear() {
        if (Util.isListValid(mItems)) {
            mItems.clear();
        }
    }
}
