/*
 * Scans every configured music folder on a background AsyncTask and turns each accepted file into
 * a Song. Files already in the song database are skipped. Each new file is saved, added to
 * SongManager and, if the config says so, to the now-playing table. Each new song is reported
 * through the callback, either straight from the worker thread or through publishProgress on the
 * UI thread, and onAllSongScanned gets the final code. Set the callback and the thread flag before
 * start(). Calling start() again cancels the running scan, and release() drops the context and
 * callback so that later reports are skipped.
 */
package com.jallevia.app.x.task.scanner;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.NowPlayingDB;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.queue.NowPlayingItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.SongScannerConfig;
import com.jallevia.app.x.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SongScanner {
    /**
     * Codes for onAllSongScanned. NO_SD_CARD means the config lists no music folders. NO_SONG
     * means there is no config or no folder gave a file. COMPLETED means at least one file was
     * found.
     */
    public static final int RESULT_NO_SD_CARD = -1;
    public static final int RESULT_NO_SONG = -2;
    public static final int RESULT_COMPLETED = 1;

    /**
     * Held weakly so a pending scan does not keep the context alive. release() nulls the reference
     * itself, which is why onPostExecute checks both levels.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * The scan in progress; onPostExecute sets it back to null when the scan ends.
     */
    private AsyncTask<Void, Song, Integer> mLoader;
    private OnSongScannerCallback mCallback;
    /**
     * When true, new songs go through publishProgress and the final code through runOnUiThread;
     * when false, onNewSongScanned runs on the worker thread.
     */
    private boolean mRunCallbackOnUIThread;

    public SongScanner(Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    public void setRunCallbackOnUIThread(boolean val) {
        mRunCallbackOnUIThread = val;
    }

    public void setCallback(OnSongScannerCallback callback) {
        mCallback = callback;
    }

    public void release() {
        mWeakContext = null;
        mCallback = null;
    }

    public void start() {
        // cancel(true) makes the old task return at its next isCancelled check. A cancelled
        // AsyncTask never reaches onPostExecute, so it cannot clear the new mLoader or report a
        // result.
        if (mLoader != null) {
            mLoader.cancel(true);
        }

        mLoader = new AsyncTask<Void, Song, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                SongScannerConfig config = Setting.getInstance().getSongScannerConfig();
                // A missing config counts as no songs, not as a missing card.
                if (config == null) {
                    return RESULT_NO_SONG;
                }
                List<FolderItem> folderItems = config.getMusicFolders();
                if (!Util.isListValid(folderItems)) {
                    return RESULT_NO_SD_CARD;
                }
                // Set as soon as any folder yields a file, even if every file is already stored.
                // So a rescan with nothing new still reports COMPLETED.
                boolean hasSong = false;
                // Counts every file across all folders, skipped ones included, and becomes the
                // now-playing order. For example, if folder A holds 3 files, the first file of
                // folder B gets index 3.
                int index = 0;
                SongDB songDB = DBAccess.getInstance().getSongDB();
                List<File> musicFileList;
                Song song;
                for (FolderItem folderItem : folderItems) {
                    Log.e("Xxx", "sd card path found: " + folderItem.getPath());
                    // Gives an empty list when the path is missing or is not a directory.
                    musicFileList = retrieveSong(folderItem.getPath());
                    if (Util.isListValid(musicFileList)) {
                        hasSong = true;
                        for (File f : musicFileList) {
                            // A cancelled scan (a newer start() took over) adds nothing more.
                            if (isCancelled()) {
                                return null;
                            }
                            song = new Song();
                            song.setTitle(f.getName());
                            song.setSource(f.getAbsolutePath());
                            song.setFolder(f.getParent());
                            // A file already stored keeps its favourite, art key and tags: only
                            // new files are saved and reported.
                            if (songDB != null && songDB.songExist(song)) {
                                index++;
                                continue;
                            }
                            if (songDB != null) {
                                // Runs before addSong and the now-playing sync, which need the
                                // song's id.
                                songDB.syncSong(song);
                            }
                            SongManager.getInstance().addSong(song);
                            syncNowPlayingIfNeeded(song, index);

                            // Read once: release() may clear the field on the UI thread meanwhile.
                            OnSongScannerCallback callback = mCallback;
                            if (callback != null) {
                                if (mRunCallbackOnUIThread) {
                                    publishProgress(song);
                                } else {
                                    callback.onNewSongScanned(song);
                                }
                            }
                            index++;
                        }
                    }
                }

                return hasSong ? RESULT_COMPLETED : RESULT_NO_SONG;
            }

            @Override
            protected void onProgressUpdate(final Song... values) {
                // Runs on the UI thread; after release() mCallback is null and the song is
                // dropped.
                if (values != null && values.length > 0 && mCallback != null) {
                    mCallback.onNewSongScanned(values[0]);
                }
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // Cleared first so that a later start() has no finished task to cancel.
                mLoader = null;
                WeakReference<Context> weakContext = mWeakContext;
                Context context = weakContext != null ? weakContext.get() : null;
                // Nothing is reported once the context has been collected, the callback released
                // or no result produced.
                if (context == null || result == null || mCallback == null) {
                    return;
                }

                // When the flag is set, the context must be an Activity, or this cast fails.
                if (mRunCallbackOnUIThread) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onAllSongScanned(result);
                        }
                    });
                } else {
                    mCallback.onAllSongScanned(result);
                }
            }
        };
        // Uses the thread pool instead of AsyncTask's default serial executor, so a long scan does
        // not hold up other tasks.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Walks the tree depth-first, in listFiles order with no sorting, and returns every accepted
     * file, including those in nested folders. The config is read again for each entry the filter
     * sees.
     */
    private List<File> retrieveSong(String path) {
        List<File> songFiles = new ArrayList<>();
        File file = new File(path);
        File files[] = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Visible folders are always entered; hidden folders are skipped. Hidden files
                // still go to acceptFile.
                if (pathname.isDirectory() && !pathname.isHidden()) {
                    return true;
                }
                SongScannerConfig config = Setting.getInstance().getSongScannerConfig();
                return config != null && config.acceptFile(pathname);
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // the list empty.
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    songFiles.addAll(retrieveSong(f.getAbsolutePath()));
                } else {
                    songFiles.add(f);
                }
            }
        }
        return songFiles;
    }

    private void syncNowPlayingIfNeeded(Song song, int index) {
        SongScannerConfig songScannerConfig = Setting.getInstance().getSongScannerConfig();
        // Reads the flag on every new song, so a changed setting takes effect in the middle of a
        // scan.
        if (songScannerConfig.isAddToNowPlaying()) {
            NowPlayingItem nowPlayingItem = new NowPlayingItem();
            nowPlayingItem.setItemType(LibraryItem.TYPE_SONG);
            // Uses the id that syncSong gave the song before this call.
            nowPlayingItem.setItemId(song.getId());
            // Orders can have gaps. If index 1 was already stored, the new songs get orders 0 and
            // 2.
            nowPlayingItem.setOrder(index);

            NowPlayingDB nowPlayingDB = DBAccess.getInstance().getNowPlayingDB();
            if (nowPlayingDB != null) {
                nowPlayingDB.syncNowPlayingItem(nowPlayingItem);
            }
        }
    }
}
