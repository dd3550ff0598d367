/*
 * Loads image links into ImageViews off the main thread. init must run first to set the disk
 * cache; until then loadBitmap returns null. startFor gives a Builder whose ok calls load, which
 * records the link in mPendingLinks. A single worker then fetches the bitmap from the cache, or
 * from the network into the cache. The result is posted back to the main thread and shown only if
 * the view still waits for that same link. cancel drops the pending entry, so a late result is
 * ignored.
 */
package vn.norvavan.support.loader.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vn.norvavan.support.loader.image.diskcache.DiskCache;
import vn.norvavan.support.util.Util;

/**
 * Loads an image link into an ImageView through a disk cache keyed by the MD5 of the link.
 */
public class ImageLoader {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static ImageLoader sInstance = new ImageLoader();

    private DiskCache mDiskCache;

    /**
     * One worker runs loads one at a time in queue order, so two requests for the same uncached
     * link never write the same cache file at once.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The link each view still waits for; only touched on the main thread.
     */
    private Map<ImageView, String> mPendingLinks = new HashMap<>();

    public static ImageLoader getInstance() {
        return sInstance;
    }

    public void init(File cacheDir) throws IOException {
        // The isDirectory check comes first because mkdirs returns false for a directory that
        // already exists, which would otherwise raise here.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create cache dir " + cacheDir);
        }
        mDiskCache = new DiskCache(cacheDir.getAbsolutePath());
    }

    public Builder startFor(ImageView imageView) {
        return new Builder(imageView);
    }

    /**
     * The load itself goes on, but its result is no longer shown on the view.
     */
    public void cancel(ImageView imageView) {
        mPendingLinks.remove(imageView);
    }

    private void load(final ImageView imageView, final String link, final int errorId) {
        // A later load for the same view overwrites this entry, and that is how the earlier
        // request's result gets discarded.
        mPendingLinks.put(imageView, link);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(link);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled view, or one given another link since, is left alone.
                        if (!mPendingLinks.containsKey(imageView)
                                || !TextUtils.equals(mPendingLinks.get(imageView), link)) {
                            return;
                        }
                        // Removing the entry keeps the map from holding on to views that have
                        // already been served.
                        mPendingLinks.remove(imageView);
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else if (errorId != 0) {
                            imageView.setImageResource(errorId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker: reads the cache, else downloads the link into it first.
     */
    private Bitmap loadBitmap(String link) {
        DiskCache diskCache = mDiskCache;
        if (link == null || diskCache == null) {
            return null;
        }
        // The 32-character hex digest serves as the file name, so any link maps to a usable file
        // name.
        String key = Util.encodeMD5(link);
        // Passing 0, 0 turns off the size limit, so the file is decoded at full size.
        Bitmap bitmap = diskCache.get(key, 0, 0);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            try {
                diskCache.put(is, key);
            } finally {
                is.close();
            }
            // Reads back the file just written, so a download returns a bitmap decoded the same
            // way as a cache hit.
            return diskCache.get(key, 0, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public class Builder {
        private ImageView mImageView;
        private String mLink;
        private int mErrorDrawableId;

        Builder(ImageView imageView) {
            this.mImageView = imageView;
        }

        public Builder setLink(String link) {
            this.mLink = link;
            return this;
        }

        public Builder setErrorDrawableId(int errorDrawableId) {
            this.mErrorDrawableId = errorDrawableId;
            return this;
        }

        /**
         * Starts the load; call it on the main thread.
         */
        public void ok() {
            load(mImageView, mLink, mErrorDrawableId);
        }
    }
}
