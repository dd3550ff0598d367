package vn.norvavan.support.loader.image.diskcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps one file per key, named exactly by the key, directly in the cache directory.
 */
public class DiskCache {
    private static final int BUFFER_SIZE = 8 * 1024;

    private final File mDir;

    public DiskCache(String cacheDirPath) {
        mDir = new File(cacheDirPath);
        mDir.mkdirs();
    }

    /**
     * Decodes the file of key, scaled down to fit maxW x maxH when both are above 0. Returns null
     * when there is no such file or it cannot be decoded.
     */
    public Bitmap get(String key, int maxW, int maxH) {
        File file = key != null ? new File(mDir, key) : null;
        if (file == null || !file.isFile()) {
            return null;
        }
        boolean limited = maxW > 0 && maxH > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (limited) {
            // Halves while the result still reaches the limit, then scales the rest below.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeFile(file.getPath(), options);
            while (options.outWidth / (options.inSampleSize * 2) >= maxW
                    || options.outHeight / (options.inSampleSize * 2) >= maxH) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null || !limited) {
            return bitmap;
        }
        float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Writes the stream to the file of key; a failed write leaves no file behind.
     */
    public void put(InputStream is, String key) throws IOException {
        mDir.mkdirs();
        File file = new File(mDir, key);
        boolean done = false;
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            done = true;
        } finally {
            os.close();
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * Deletes every entry last modified before safeTime; the directory itself stays.
     */
    public void deleteOlderThan(long safeTime) {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.lastModified() < safeTime) {
                file.delete();
            }
        }
    }

    public String findPath(String key) {
        File file = key != null ? new File(mDir, key) : null;
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    public String getCurrentCachePath() {
        return mDir.getAbsolutePath();
    }
}
