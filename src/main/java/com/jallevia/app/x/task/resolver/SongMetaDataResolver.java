/*
 * Resolves song metadata off the calling thread through one process-wide fixed thread pool.
 * startFor queues a task whose run calls resolve, which fills in the song's metadata, stores it in
 * the song database when resolution succeeds, and then notifies the listener on that worker
 * thread. shutDown ends the pool for good; the instance never creates a new one, so later startFor
 * calls return false.
 */
package com.jallevia.app.x.task.resolver;

import android.support.annotation.WorkerThread;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class SongMetaDataResolver {
    private static SongMetaDataResolver sInstance = new SongMetaDataResolver();
    private ExecutorService mExecutorService;

    private SongMetaDataResolver() {
        // One worker per available processor; further tasks wait in the pool's queue.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    public static SongMetaDataResolver getInstance() {
        return sInstance;
    }

    public boolean startFor(Song song, OnSongMetaDataExtractedListener callback) {
        // Returns false instead of throwing once the pool is shut down or rejects the task.
        if (!mExecutorService.isShutdown()) {
            try {
                mExecutorService.submit(new ResolveRunnable(song, callback));
                return true;
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void shutDown() {
        mExecutorService.shutdown();
        try {
            // Lets queued work finish for up to 10 seconds, then interrupts whatever is still
            // running.
            mExecutorService.awaitTermination(10, TimeUnit.SECONDS);
            mExecutorService.shutdownNow();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @WorkerThread
    public void resolve(Song song, OnSongMetaDataExtractedListener callback) {
        // Null or invalid songs return without calling the listener.
        if (song == null || !song.isValid()) {
            return;
        }

        boolean resolved = song.resolveMetaData();
        if (resolved) {
            SongDB dbAccess = DBAccess.getInstance().getSongDB();
            if (dbAccess != null) {
                dbAccess.syncSong(song);
            }
        }

        // The listener is called whether or not resolution succeeded, so it also fires for songs
        // whose metadata could not be resolved.
        if (callback != null) {
            callback.onMetaDataExtracted(song);
        }
    }

    public interface OnSongMetaDataExtractedListener {
        void onMetaDataExtracted(Song song);
    }

    class ResolveRunnable implements Runnable {
        Song song;
        OnSongMetaDataExtractedListener callback;

        ResolveRunnable(Song s, OnSongMetaDataExtractedListener c) {
            song = s;
            callback = c;
        }

        @Override
        public void run() {
            resolve(song, callback);
        }
    }
}
