/*
 * Shared in-memory cache from string keys to bitmaps, reached through one eagerly created
 * instance.
 */
package com.jallevia.app.x.helper;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class AlbumArtMapHelper {
    private static final String TAG = "AlbumArtMapHelper";
    private static AlbumArtMapHelper sInstance = new AlbumArtMapHelper();
    /**
     * Values are weak references, so the cache never keeps a bitmap alive; ConcurrentHashMap lets
     * threads put and get without extra locking.
     */
    private ConcurrentHashMap<String, WeakReference<Bitmap>> mMaps;

    private AlbumArtMapHelper() {
        mMaps = new ConcurrentHashMap<>();
    }

    public static AlbumArtMapHelper getInstance() {
        return sInstance;
    }

    public void put(String key, Bitmap bitmap) {
        Log.d(TAG, "put " + key + " to the cache" );
        mMaps.put(key, new WeakReference<Bitmap>(bitmap));
    }

    /**
     * Returns null both when the key was never put and when its bitmap has since been reclaimed,
     * so a caller cannot tell the two cases apart from the result.
     */
    public Bitmap get(String key) {
        WeakReference<Bitmap> ref = mMaps.get(key);


        Bitmap bitmap = null;

        if (ref != null) {
            Log.e(TAG, "found " + key);
            bitmap = ref.get();
        } else {
            Log.e(TAG, "found " + key + " but it seems the bitmap get GC");
        }

        return bitmap;
    }
}
