/*
 * Loads album art for songs into image views, and builds fanned-out collage art for library items,
 * through one process-wide instance. A request first tries a memory LRU cache, then hands a
 * LoaderTask to a five-thread pool. That task tries the disk cache, the song's embedded art and,
 * if settings allow, a web image search and download. Finished tasks post themselves to MyHandler
 * on the main looper, which sets the bitmap or error drawable on each still-live view, frees the
 * song's task entry and calls the result callback. init must run with a cache directory before any
 * disk lookup can return, since lookups wait for it.
 */
package com.jallevia.app.x.loader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.extra.AlbumArtSearch;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.AlbumArtConfig;
import com.jallevia.app.x.setting.Setting;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import vn.norvavan.support.builder.UrlBuilder;
import vn.norvavan.support.loader.image.diskcache.DiskCache;
import vn.norvavan.support.util.Formatter;
import vn.norvavan.support.util.NetworkUtil;
import vn.norvavan.support.view.TouchImageView;

public class AlbumArtLoader {
    /**
     * Animation codes for finished loads; MyHandler plays a fade only for ANIM_FADE, and any other
     * value, ANIM_NONE included, shows the image with no animation.
     */
    public static final int ANIM_NONE = 0;

    public static final int ANIM_FADE = 1;

    private static final String TAG = AlbumArtLoader.class.getSimpleName();

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Size of the one pool that runs both song loads and combined-art tasks, so at most five run
     * at once and the rest queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    private static final int MEM_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the caches and pool
     * live for the whole process.
     */
    private static AlbumArtLoader sInstance = new AlbumArtLoader();

    /**
     * Monitor that guards the disk cache setup and lets disk lookups wait for init.
     */
    private final Object mLock = new Object();

    private DiskCache mDiskCache;

    private LruCache<String, Bitmap> mMemLruCache;

    private ExecutorService mExecutorService;

    /**
     * Stays true until init builds the disk cache; while it is true, getBitmapFromDiskCache blocks
     * on mLock.
     */
    private boolean mDiskCacheStarting = true;

    /**
     * Bound to the main looper, so results reach views on the UI thread, whichever pool thread
     * produced them.
     */
    private MyHandler mHandler = new MyHandler(Looper.getMainLooper());

    /**
     * In-flight song loads keyed by the song id as a string, so a second request for a song joins
     * the running task instead of starting another; MyHandler removes the entry when the task
     * finishes.
     */
    private HashMap<String, LoaderTask> mTaskMap = new HashMap<>();

    private SparseArray<AlbumArtCombinedTask> mCombinedTaskMap = new SparseArray<>();

    private AlbumArtLoader() {
        // Worked example for a 256 MB heap: maxMemory is 268435456 bytes, memClass is 262144 KB,
        // and the cache gets 32768 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // use an eighth of the available memory, in KB
        final int cacheSize = memClass / 8;

        mMemLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes count in KB to match the KB budget above; a 500x500 ARGB_8888 bitmap of
                // 1000000 bytes counts as 976.
                return value.getAllocationByteCount() / 1024;
            }
        };

        mExecutorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    public static AlbumArtLoader getInstance() {
        return sInstance;
    }

    /**
     * Builds the disk cache only on the first call; later calls, even with another directory, keep
     * the first cache. Clearing mDiskCacheStarting and calling notifyAll under mLock wakes every
     * pool thread waiting in getBitmapFromDiskCache.
     */
    public void init(File cacheDir) {
        synchronized (mLock) {
            if (mDiskCache == null) {
                mDiskCache = new DiskCache(cacheDir.getAbsolutePath());
                mDiskCacheStarting = false;
                mLock.notifyAll();
            }
        }
    }

    public Bitmap getMemCache(String imgKey) {
        return mMemLruCache != null ? mMemLruCache.get(imgKey) : null;
    }

    /**
     * Removing an entry sends the next load of that key to disk and lets cacheMem store a new
     * bitmap under it.
     */
    public void clearMemCache(String key) {
        if(mMemLruCache != null) {
            mMemLruCache.remove(key);
        }
    }

    /**
     * Runs on pool threads and blocks until init has run; an interrupt is caught and the loop
     * waits again, so it only returns after init. The lookup itself stays under mLock, so disk
     * reads from all threads run one at a time.
     */
    public Bitmap getBitmapFromDiskCache(String imgKey, int maxW, int maxH) {
        synchronized (mLock) {
            while (mDiskCacheStarting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mDiskCache != null ? mDiskCache.get(imgKey, maxW, maxH) : null;
        }
    }

    /**
     * Returns a Builder for one view; nothing loads until its ok is called.
     */
    public Builder startFor(ImageView imageView) {
        return new Builder(imageView);
    }

    /**
     * These overloads pass no size limit (0, 0), use the memory cache and full mode, and give no
     * callback; the animation is ANIM_FADE unless one is passed.
     */
    public void startLoadingImage(ImageView imgView, Song song, int loadingId, int errorId) {
        loadAlbumArt(imgView, song, loadingId, errorId, ANIM_FADE, 0, 0, false, null, false);
    }

    public void startLoadingImage(ImageView imgView, Song song) {
        loadAlbumArt(imgView, song, 0, 0, ANIM_FADE, 0, 0, false, null, false);
    }

    public void startLoadingImage(ImageView imgView, Song song, int anim) {
        loadAlbumArt(imgView, song, 0, 0, anim, 0, 0, false, null, false);
    }

    public void startLoadingImage(ImageView imgView, Song song, int loadingId, int errorId, int anim) {
        loadAlbumArt(imgView, song, loadingId, errorId, anim, 0, 0, false, null, false);
    }

    public void startLoadingImage(ImageView imgView, Song song, int loadingId, int errorId, int anim, int maxW, int maxH) {
        loadAlbumArt(imgView, song, loadingId, errorId, anim, maxW, maxH, false, null, false);
    }

    /**
     * It sets images on imgView directly, so it belongs on the main thread, where MyHandler also
     * removes mTaskMap entries.
     */
    private void loadAlbumArt(ImageView imgView, Song song, int loadingId, int errorId,
                              int anim, int maxW, int maxH, boolean ignoreMemCache, OnArtLoadResult callback,
                              boolean miniMode) {
        // With no view or song there is nothing to load, and the callback still gets null right
        // away.
        if (imgView == null || song == null) {
            if (callback != null) {
                callback.onResult(null);
            }

            return;
        }

        // A memory hit is applied synchronously, with no placeholder, animation or task;
        // ignoreMemCache skips this and forces a pool lookup, as does a song without an art path.
        if(song.hasArtPath() && !ignoreMemCache) {
            Bitmap bm = getMemCache(song.getArtKey());
            if(bm != null) {
                imgView.setImageBitmap(bm);

                if(callback != null) {
                    callback.onResult(bm);
                }

                return;
            }
        }

        // A loadingId of 0 clears the view, so its previous image is not shown while the task
        // runs.
        if (loadingId == 0) {
            imgView.setImageBitmap(null);
        }
        else {
            imgView.setImageResource(loadingId);
        }

        // a task for the same song is running: attach this view to it
        LoaderTask oldTask = mTaskMap.get(String.valueOf(song.getId()));
        // Joining keeps the running task's own options (size, loading and error ids, animation,
        // mini mode) and only adds the view; setCallback replaces the task's callback, so an
        // earlier caller's callback is no longer called.
        if (oldTask != null) {
            oldTask.addImageView(imgView);
            oldTask.setCallback(callback);
        }
        else {
            LoaderTask task = new LoaderTask(imgView, song);
            task.setLoadingResource(loadingId);
            task.setErrorId(errorId);
            task.setMiniMode(miniMode);
            task.setAnimType(anim);
            task.setSpecificSize(maxW, maxH);
            task.ignoreMemCache(ignoreMemCache);
            task.setCallback(callback);

            // The map entry is removed only by MyHandler, after this task posts its finish message
            // to the main looper.
            mExecutorService.execute(task);

            mTaskMap.put(String.valueOf(song.getId()), task);
        }
    }

    /**
     * Does nothing before init.
     */
    public void checkOldCache(long safeTime) {
        if (mDiskCache != null) {
            mDiskCache.deleteOlderThan(safeTime);
        }
    }

    /**
     * Stops the view from receiving a result, while the task itself keeps running. Views are
     * matched by hashCode, and only the first task found holding the view is changed.
     */
    public void cancel(ImageView view) {
        if (mTaskMap != null && mTaskMap.size() > 0) {
            Set<Map.Entry<String, LoaderTask>> entries = mTaskMap.entrySet();
            for (Map.Entry<String, LoaderTask> entry : entries) {
                if (entry.getValue().contains(view)) {
                    entry.getValue().removeImageView(view);
                    break;
                }
            }
        }
    }

    public void cancel(ILibraryItem libraryItem) {
        if (libraryItem == null || mCombinedTaskMap == null || mCombinedTaskMap.size() <= 0) {
            return;
        }
    }

    /**
     * Both lookups return null until init has built the disk cache.
     */
    public String findCachePath(String imgKey) {
        return mDiskCache != null ? mDiskCache.findPath(imgKey) : null;
    }

    public String findCachePath() {
        return mDiskCache != null ? mDiskCache.getCurrentCachePath() : null;
    }

    /**
     * Waits up to 15 seconds for queued and running tasks, then interrupts any that are left; if
     * this thread is interrupted while waiting, shutdownNow is skipped. The pool cannot restart,
     * so the executor rejects later loads on this singleton.
     */
    public void shutDown() {
        mExecutorService.shutdown();

        try {
            mExecutorService.awaitTermination(15, TimeUnit.SECONDS);
            mExecutorService.shutdownNow();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first bitmap stored under a key and drops later ones, so clearMemCache must run
     * before a new image can replace the cached one.
     */
    private void cacheMem(String imgKey, Bitmap data) {
        if (mMemLruCache != null && mMemLruCache.get(imgKey) == null) {
            mMemLruCache.put(imgKey, data);
        }
    }

    /**
     * Returns a CombinedBuilder; nothing runs until its ok is called.
     */
    public CombinedBuilder startCombinedFor(IImageDisplayable imageDisplayable) {
        return new CombinedBuilder(imageDisplayable);
    }

    /**
     * Unlike loadAlbumArt, there is no memory cache check and no joining: each call queues a new
     * AlbumArtCombinedTask, and a null imageDisplayable does nothing. The loading drawable is
     * shown at once, and MyHandler later replaces it with the result.
     */
    public void combineAlbumArt(IImageDisplayable imageDisplayable, ILibraryItem libraryItem,
                                int childCount, int animType, int loadingId, int errorId, int maxW, int maxH) {
        if (imageDisplayable != null) {
            AlbumArtCombinedTask task = new AlbumArtCombinedTask(imageDisplayable, libraryItem);
            task.mChildArtCount = childCount;
            task.mAnimType = animType;
            task.mLoadingId = loadingId;
            task.mErrorId = errorId;
            task.mWidth = maxW;
            task.mHeight = maxH;

            imageDisplayable.setImageDisplayable(loadingId);

            mExecutorService.execute(task);
        }
    }

    /**
     * Loads art for one song on a pool thread and keeps every view that asked for that song, so
     * one load can fill several views. loadAlbumArt writes its options before execute, run fills
     * mBitmap, and MyHandler reads both after the finish message.
     */
    class LoaderTask implements Runnable {
        private int mLoadingId;

        private int mErrorId;

        private int mAnimType;

        private long mTimeDone;

        private int mSpecificSizeWidth;

        private int mSpecificSizeHeight;

        private boolean mIgnoreMemCache;

        private Bitmap mBitmap;

        private boolean mMiniMode;

        /**
         * Views are held weakly and keyed by hashCode, so a collected view is skipped, and adding
         * the same view twice keeps one entry.
         */
        private SparseArray<WeakReference<ImageView>> mWeakRefImgViewList = new SparseArray<>();

        /**
         * Held weakly, so a callback with no other reference may be collected before the result
         * arrives, and then it is not called.
         */
        private WeakReference<OnArtLoadResult> mWeakCallback;

        private Song mSong;

        public LoaderTask(ImageView view, Song song) {
            if (view != null) {
                mWeakRefImgViewList.put(view.hashCode(), new WeakReference<>(view));
            }

            mSong = song;
        }

        public void setLoadingResource(int id) {
            mLoadingId = id;
        }

        public void setErrorId(int id) {
            mErrorId = id;
        }

        public void setAnimType(int type) {
            mAnimType = type;
        }

        public void setSpecificSize(int width, int height) {
            mSpecificSizeWidth = width;
            mSpecificSizeHeight = height;
        }

        public int getAnimType() {
            return mAnimType;
        }

        public void ignoreMemCache(boolean yes) {
            mIgnoreMemCache = yes;
        }

        public void setMiniMode(boolean miniMode) {
            mMiniMode = miniMode;
        }

        public void addImageView(ImageView view) {
            if (view != null) {
                mWeakRefImgViewList.put(view.hashCode(), new WeakReference<>(view));
            }
        }

        public void removeImageView(ImageView view) {
            if (view != null) {
                mWeakRefImgViewList.remove(view.hashCode());
            }
        }

        public boolean contains(ImageView view) {
            return view != null && mWeakRefImgViewList.get(view.hashCode()) != null;
        }

        public void setCallback(OnArtLoadResult callback) {
            mWeakCallback = new WeakReference<>(callback);
        }

        /**
         * Tries memory, then disk, then embedded art and, when settings allow, a web search and
         * download. Each return path calls notifyFinish, even with no bitmap, so MyHandler frees
         * the song's task entry.
         */
        @Override
        public void run() {
            mBitmap = null;

            if (mSong.hasArtPath()) {
                // Checked again because another task may have filled the cache after loadAlbumArt
                // looked.
                if(!mIgnoreMemCache) {
                    mBitmap = getMemCache(mSong.getArtKey());
                    if (mBitmap != null) {
                        notifyFinish();

                        return;
                    }
                }

                // A disk hit also goes into memory, so the next loadAlbumArt for this song is
                // served synchronously.
                mBitmap = getBitmapFromDiskCache(mSong.getArtKey(), mSpecificSizeWidth, mSpecificSizeHeight);
                if (mBitmap != null) {
                    cacheMem(mSong.getArtKey(), mBitmap);
                    notifyFinish();

                    return;
                }
            }

            // Mini mode uses only the caches and embedded art, never the settings or the network.
            if (mMiniMode) {
                mBitmap = tryUsingEmbedAlbumArt();
                notifyFinish();

                return;
            }

            AlbumArtConfig config = Setting.getInstance().getAlbumArtConfig();
            // With no config, or with downloads turned off, embedded art is the only other source.
            if (config == null || !config.canDownLoad()) {
                mBitmap = tryUsingEmbedAlbumArt();

                notifyFinish();

                return;
            }

            // This return and the two below end the task with no art: with no view left there is
            // no Context to search with. The posted result still frees the song's task map entry.
            if (mWeakRefImgViewList.size() < 1) {
                notifyFinish();
                return;
            }

            // SparseArray keys are sorted, so this is the view with the lowest hashCode, not the
            // first one added; if that view has been collected, the task ends without art even
            // when other views remain.
            ImageView imgView = mWeakRefImgViewList.get(mWeakRefImgViewList.keyAt(0)).get();
            if (imgView == null) {
                notifyFinish();
                return;
            }

            Context context = imgView.getContext();
            if (context == null) {
                notifyFinish();
                return;
            }

            // Under a wifi-only setting away from wifi, no search runs and embedded art is used.
            if (config.isUseWifiOnly() && !NetworkUtil.isOnWifi(context)) {
                mBitmap = tryUsingEmbedAlbumArt();
                notifyFinish();

                return;
            }

            // Unless the settings ignore embedded art, it wins over a download; when it is
            // ignored, a search runs even for songs that have embedded art.
            if (!config.isIgnoredEmbedAlbumArt()) {
                mBitmap = tryUsingEmbedAlbumArt();
                if (mBitmap != null) {
                    notifyFinish();

                    return;
                }
            }

            // Links are tried in search order and the first that downloads and decodes wins; the
            // high-res setting picks the original image link, otherwise the thumbnail.
            List<AlbumArtSearch> artLinks = searchAlbumArt(context, mSong, config);
            if (com.jallevia.app.x.util.Util.isListValid(artLinks)) {
                for (AlbumArtSearch artLink : artLinks) {
                    if (config.isUseHighRes()) {
                        mBitmap = download(artLink.getImageOriginalLink());
                    }
                    else {
                        mBitmap = download(artLink.getThumbLink());
                    }

                    if (mBitmap != null) {
                        break;
                    }
                }

                // Embedded art is the fallback only when links were found but none downloaded;
                // with a null or empty search result, the task finishes with no art.
                if (mBitmap == null) {
                    mBitmap = tryUsingEmbedAlbumArt();
                }
            }

            notifyFinish();
        }

        private Bitmap tryUsingEmbedAlbumArt() {
            return mSong != null ? mSong.extractBuildInAlbumArt() : null;
        }

        /**
         * The what value is not read; MyHandler tells the task kinds apart by the object's type.
         */
        private void notifyFinish() {
            Message message = mHandler.obtainMessage(1, this);
            message.sendToTarget();
        }

        /**
         * Builds an image-search query from the song's tags, fetches the result page with Jsoup
         * and reads each matching element's text as JSON. For example, album X with artist Y gives
         * q as "album X artist Y"; with no real album name it uses "track" plus the title, and the
         * artist part is added only when hasRealArtist is true. Returns null when nothing matches
         * or on an IOException, and also on malformed JSON in any one element, which discards the
         * whole list.
         */
        private List<AlbumArtSearch> searchAlbumArt(Context context, Song song, AlbumArtConfig config) {
            if (song == null) {
                return null;
            }

            List<AlbumArtSearch> albumArtSearches = null;

            HashMap<String, String> prs = new HashMap<>();

            if (song.hasRealAlbumName()) {
                prs.put("q", String.format("%1$s%2$s", "album " + Formatter.stripMark(song.getAlbumName().trim()),
                        song.hasRealArtist() ? " artist " + Formatter.stripMark(song.getArtist().trim()) : ""));
            }
            else {
                prs.put("q", String.format("%1$s%2$s", "track " + Formatter.stripMark(song.getTitle().trim()),
                        song.hasRealArtist() ? " artist " + Formatter.stripMark(song.getArtist().trim()) : ""));
            }

            prs.put("tbm", "isch");
            prs.put("tbs", "isz:m");
            // The base address and path come from string resources, and prs supplies the query
            // parameters given to UrlBuilder.
            String link = new UrlBuilder().build(context, R.string.api_base_search, R.string.api_search, prs);

            android.util.Log.e(TAG, "album art link search: " + link);

            try {
                // The request times out after 9 seconds; a timeout is an IOException, so it yields
                // null.
                Document document = Jsoup.connect(link).userAgent("Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.0")
                        .timeout(9 * 1000).get();
                if (document == null) {
                    return null;
                }

                Elements elements = document.select("#rg div.rg_di div.rg_meta");
                if (elements != null && elements.size() >= 1) {
                    albumArtSearches = new ArrayList<>();

                    for (Element element : elements) {
                        if (element.hasText()) {
                            Gson gson = new Gson();
                            AlbumArtSearch albumArtSearch = gson.fromJson(element.text(), AlbumArtSearch.class);
                            // Entries that fail hasNecessaryData are dropped instead of failing
                            // the search.
                            if (albumArtSearch != null && albumArtSearch.hasNecessaryData()) {
                                albumArtSearches.add(albumArtSearch);
                            }
                        }
                    }
                }
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                albumArtSearches = null;
            }

            return albumArtSearches;
        }

        /**
         * Streams the image at link into the disk cache under the key Util.encodeMD5 gives for the
         * link, then decodes it back. On success the song's art key is set to that key and saved
         * through SongDB, so later loads can look it up by that key, and the bitmap goes into
         * memory. A non-200 response, an IOException or a failed decode returns null, and the
         * finally block closes the stream and connection on every path.
         */
        private Bitmap download(String link) {
            URL url;
            HttpURLConnection connection = null;
            InputStream is = null;

            try {
                url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    vn.norvavan.support.log.Logger.log("RSP code: " + connection.getResponseCode());

                    return null;
                }

                String imgKey = Util.encodeMD5(link);
                is = connection.getInputStream();
                if (mDiskCache != null) {
                    mDiskCache.put(is, imgKey);

                    // The bitmap is decoded from the cached file, not the stream, so the task's
                    // size limits apply.
                    mBitmap = getBitmapFromDiskCache(imgKey, mSpecificSizeWidth, mSpecificSizeHeight);
                }

                if (mBitmap != null) {
                    mSong.setArtKey(imgKey);
                    SongDB songDB = DBAccess.getInstance().getSongDB();
                    if (songDB != null) {
                        songDB.syncSong(mSong);
                    }

                    cacheImage(mBitmap);

                    return mBitmap;
                }
                else {
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        /**
         * Stores the bitmap under the song's new art key; an empty key is only logged.
         */
        private void cacheImage(Bitmap bitmap) {
            if (bitmap != null) {
                String imgKey = mSong.getArtKey();
                if (!"".equals(imgKey)) {
                    cacheMem(imgKey, bitmap);
                }
                else {
                    vn.norvavan.support.log.Logger.log("cacheImage failed. imgKey is invalid");
                }
            }
        }
    }

    /**
     * Builds one image for a library item from its songs' art on a pool thread, then posts itself
     * to MyHandler, which shows mBitmap or the error drawable. combineAlbumArt sets its fields
     * before execute.
     */
    class AlbumArtCombinedTask implements Runnable {
        private int mLoadingId;

        private int mErrorId;

        private int mAnimType = ANIM_FADE;

        private int mChildArtCount = 1;

        private int mWidth;

        private int mHeight;

        private WeakReference<IImageDisplayable> mDisplayable;

        private Bitmap mBitmap;

        private ILibraryItem mLibraryItem;

        public AlbumArtCombinedTask(IImageDisplayable imageDisplayable, ILibraryItem libraryItem) {
            mDisplayable = new WeakReference<>(imageDisplayable);
            mLibraryItem = libraryItem;
        }

        /**
         * Art is gathered from the songs in order: embedded art first, then downloaded art. It
         * stops once mChildArtCount images are found or the last song is reached, with or without
         * art. With fewer finds, the trailing slots stay null, and combineBitmap skips them.
         */
        @Override
        public void run() {
            List<? extends Song> songs = mLibraryItem.getSongs();
            // An empty or invalid list ends with a null bitmap, as does a list where no song has
            // art, so the error drawable is shown.
            if (vn.norvavan.support.util.Util.isListValid(songs)) {
                Bitmap b;
                Bitmap[] bitmapList = new Bitmap[mChildArtCount];
                int index = 0;

                for (int i = 0; i < songs.size(); i++) {
                    b = songs.get(i).extractBuildInAlbumArt();
                    if (b == null) {
                        b = songs.get(i).loadDownloadedAlbumArt();
                    }

                    if (b != null) {
                        bitmapList[index] = b;
                        index++;
                    }

                    // Example with mChildArtCount 3 and five songs where songs 0, 2 and 3 have
                    // art: slots fill at i 0, 2 and 3, and the check passes at i 3. With one slot
                    // the first art is used unscaled; with more slots combineBitmap runs even if
                    // only one art was found.
                    if (index > 0) {
                        if (i == songs.size() - 1 || index >= mChildArtCount) {
                            if (bitmapList.length == 1) {
                                mBitmap = bitmapList[0];
                            }
                            else {
                                mBitmap = combineBitmap(bitmapList);
                            }

                            notifyFinish();

                            return;
                        }
                    }
                }
            }

            notifyFinish();
        }

        // draws the arts fanned out, rotated around the middle one
        private Bitmap combineBitmap(Bitmap[] bitmapList) {
            if (bitmapList == null || bitmapList.length < 1) {
                return null;
            }

            // mWidth and mHeight must be positive, since createBitmap rejects a zero size; they
            // come from specificSize.
            Bitmap result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int index = 0;
            // Example for 300x300 with three arts: step is 100 and midIndex 1. Each art is scaled
            // to 200x240, placed at y 60 and x 0, 100 and 200, then rotated by -50, 0 and 50
            // degrees about the canvas origin. index counts only drawn arts, while step and
            // midIndex use the slot count, so null slots shrink the spread.
            int step = (mWidth / bitmapList.length);
            int topStartY;
            Paint paint = new Paint();
            // Each art is drawn at alpha 200 of 255, so overlapping arts show through each other.
            paint.setAlpha(200);
            paint.setAntiAlias(true);
            int midIndex = bitmapList.length / 2;
            Bitmap smallBm;
            int angle;
            Matrix matrix = new Matrix();

            for (Bitmap img : bitmapList) {
                if (img != null) {
                    smallBm = Bitmap.createScaledBitmap(img, mWidth * 2 / 3, mHeight * 4 / 5, true);

                    matrix.reset();

                    topStartY = mHeight - smallBm.getHeight();
                    matrix.postTranslate(index * step, topStartY);

                    angle = (index- midIndex) * step / 2;
                    matrix.postRotate(angle);

                    canvas.drawBitmap(smallBm, matrix, paint);

                    index++;
                }
            }

            return result;
        }

        /**
         * MyHandler tells this apart from LoaderTask by type, not by the what value.
         */
        private void notifyFinish() {
            Message message = mHandler.obtainMessage(2, this);
            message.sendToTarget();
        }

    }

    /**
     * Static, so it holds no reference to a loader instance; it reaches the task map through
     * getInstance.
     */
    static class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the main looper for both task kinds. For a song load, the views are updated
         * first, then the map entry is removed so later requests start a fresh task, and then the
         * callback gets the bitmap, which may be null.
         */
        @Override
        public void handleMessage(Message msg) {
            Runnable task = (Runnable) msg.obj;
            if (task instanceof LoaderTask) {
                LoaderTask loaderTask = (LoaderTask) task;
                handleAlbumLoader(loaderTask);

                Song song = loaderTask.mSong;
                if (song != null) {
                    getInstance().mTaskMap.remove(String.valueOf(song.getId()));
                    Log.e("vvv", "task size: " + getInstance().mTaskMap.size());
                }

                WeakReference<OnArtLoadResult> weakCallback = loaderTask.mWeakCallback;
                if (weakCallback != null) {
                    OnArtLoadResult callback = weakCallback.get();
                    if (callback != null) {
                        callback.onResult(loaderTask.mBitmap);
                    }
                }
            }
            else if (task instanceof AlbumArtCombinedTask) {
                handleAlbumProcessor((AlbumArtCombinedTask) task);
            }
        }

        /**
         * Each still-referenced view gets the bitmap, or the error drawable when there is no
         * bitmap and errorId is not 0; with neither, the loading drawable stays. Cleared
         * references are logged and skipped, and the fade plays for ANIM_FADE even after a
         * failure.
         */
        private void handleAlbumLoader(LoaderTask task) {
            SparseArray<WeakReference<ImageView>> imgViewList = task.mWeakRefImgViewList;

            if (imgViewList != null) {
                WeakReference<ImageView> wView;
                ImageView imgView;

                for (int i = 0; i < imgViewList.size(); i++) {
                    wView = imgViewList.get(imgViewList.keyAt(i));
                    if (wView != null) {
                        imgView = wView.get();
                        if (imgView != null) {
                            if (task.mBitmap != null) {
                                android.util.Log.e("vvv", "setimage for: " + task.mSong.getTitle() + ", " + imgView);

                                imgView.setImageBitmap(task.mBitmap);
                            }
                            else if (task.mErrorId != 0) {
                                imgView.setImageResource(task.mErrorId);
                            }

                            // A TouchImageView also has its visibility toggled and its zoom reset
                            // to 1.
                            if (imgView instanceof TouchImageView) {
                                imgView.setVisibility(View.GONE);
                                imgView.setVisibility(View.VISIBLE);
                                ((TouchImageView) imgView).setZoom(1.0f);
                            }

                            switch (task.getAnimType()) {
                                case ANIM_FADE :
                                    imgView.startAnimation(AnimationUtils.loadAnimation(
                                            imgView.getContext(), android.R.anim.fade_in));
                                    break;
                            }
                        }
                        else {
                            vn.norvavan.support.log.Logger.log("Imageview null...");
                        }
                    }
                }
            }
        }

        /**
         * The displayable gets the bitmap, or else the error id, passed even when it is 0. The
         * fade runs only when the displayable is also a View, since animations need one.
         */
        private void handleAlbumProcessor(AlbumArtCombinedTask task) {
            IImageDisplayable displayable = task.mDisplayable.get();
            if (displayable != null) {
                if (task.mBitmap != null) {
                    displayable.setImageDisplayable(task.mBitmap);
                }
                else {
                    displayable.setImageDisplayable(task.mErrorId);
                }

                if ((displayable instanceof View)) {
                    View disView = (View) displayable;

                    switch (task.mAnimType) {
                        case ANIM_FADE :
                            disView.startAnimation(AnimationUtils.loadAnimation(
                                    disView.getContext(), android.R.anim.fade_in));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collects options for one song load; unlike the startLoadingImage overloads, the animation
     * defaults to ANIM_NONE. Each ok call passes the options to loadAlbumArt again.
     */
    public static class Builder {
        private ImageView mImageView;

        private Song mSong;

        private int mLoadingId;

        private int mErrorId;

        private int mAnimType = ANIM_NONE;

        private int mMaxWidth;

        private int mMaxHeight;

        private boolean mIgnoreMemCache;

        private boolean mMiniMode;

        private OnArtLoadResult mCallback;

        public Builder(ImageView imgView) {
            mImageView = imgView;
        }

        public Builder setSong(Song song) {
            mSong = song;

            return this;
        }

        public Builder setLoadingDrawableId(int loadingId) {
            mLoadingId = loadingId;

            return this;
        }

        public Builder setErrorDrawableId(int errorId) {
            mErrorId = errorId;

            return this;
        }

        public Builder setAnimType(int animType) {
            mAnimType = animType;

            return this;
        }

        public Builder ignoreMemCache(boolean val) {
            mIgnoreMemCache = val;

            return this;
        }

        public Builder specificSize(int maxW, int maxH) {
            mMaxWidth = maxW;
            mMaxHeight = maxH;

            return this;
        }

        public Builder setCallback(OnArtLoadResult callback) {
            mCallback = callback;

            return this;
        }

        /**
         * Mini mode keeps the task off the network: it stops after the caches and embedded art.
         */
        public Builder setMiniMode() {
            mMiniMode = true;

            return this;
        }

        /**
         * A missing song or view makes loadAlbumArt return at once and call the callback with
         * null.
         */
        public void ok() {
            getInstance().loadAlbumArt(mImageView, mSong, mLoadingId, mErrorId, mAnimType,
                    mMaxWidth, mMaxHeight, mIgnoreMemCache, mCallback, mMiniMode);
        }
    }

    /**
     * Collects options for one combined-art load. setLibraryItem and a positive specificSize are
     * needed, since the task reads the item's songs with no null check and combining more than one
     * art creates a bitmap of that size.
     */
    public static class CombinedBuilder {
        private IImageDisplayable mImageDisplayable;

        private ILibraryItem mLibraryItem;

        private int mLoadingId;

        private int mErrorId;

        private int mMaxWidth;

        private int mMaxHeight;

        private int mChildArtCount = 1;

        private int mAnimType = ANIM_NONE;

        public CombinedBuilder(IImageDisplayable imgDisplayable) {
            mImageDisplayable = imgDisplayable;
        }

        public CombinedBuilder setLibraryItem(ILibraryItem libraryItem) {
            mLibraryItem = libraryItem;

            return this;
        }

        public CombinedBuilder setLoadingId(int loadingId) {
            mLoadingId = loadingId;

            return this;
        }

        public CombinedBuilder setErrorId(int errorId) {
            mErrorId = errorId;

            return this;
        }

        public CombinedBuilder setAnimType(int animType) {
            mAnimType = animType;

            return this;
        }

        public CombinedBuilder specificSize(int maxW, int maxH) {
            mMaxWidth = maxW;
            mMaxHeight = maxH;

            return this;
        }

        /**
         * Clamps to 1 through 4, so 0 becomes 1 and 7 becomes 4; the count sets the slots, which
         * also drive the fan spacing in combineBitmap.
         */
        public CombinedBuilder setArtChild(int count) {
            if (count < 1) {
                count = 1;
            }

            if (count > 4){
                count = 4;
            }

            mChildArtCount = count;

            return this;
        }

        public void ok() {
            getInstance().combineAlbumArt(mImageDisplayable, mLibraryItem, mChildArtCount,
                    mAnimType, mLoadingId, mErrorId, mMaxWidth, mMaxHeight);
        }
    }

    /**
     * Called on the main thread with the loaded bitmap, or null when nothing was found; when the
     * request had no view or song, it is called with null right away on the caller's thread.
     */
    public interface OnArtLoadResult {
        void onResult(Bitmap bitmap);
    }
}
