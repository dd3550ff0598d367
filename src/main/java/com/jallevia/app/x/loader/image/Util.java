package com.jallevia.app.x.loader.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Image-loader helpers; the general ones come from the support library's Util.
 */
public class Util extends vn.norvavan.support.util.Util {
    /**
     * The external cache dir when external storage is mounted, else the internal one, plus
     * uniqueName.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return new File(cacheDir, uniqueName);
    }
}
