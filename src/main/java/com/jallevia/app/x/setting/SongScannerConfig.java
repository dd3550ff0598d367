/*
 * Holds the song-scan settings and decides which files a scan accepts. The constructor first
 * derives storage roots from the app's external files directories, then resets to defaults, which
 * builds the music-folder list from those roots plus a set of known SD card paths. acceptFile
 * filters by a minimum size kept in kilobytes and by a set of allowed extensions, which
 * addAllowExt only extends with entries from SUPPORTED_TYPE. Duplicate storage roots are found by
 * comparing directory listings rather than path strings.
 */
package com.jallevia.app.x.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class SongScannerConfig implements Serializable {
    /**
     * Minimum size in kilobytes; acceptFile multiplies it by 1024, so the default 1024 means
     * 1,048,576 bytes.
     */
    private long mMinFileSize = DEF_MIN_FILE_SIZE;
    /**
     * Extensions without the dot, matched case-sensitively against the text after a file's last
     * dot.
     */
    private Set<String> mAllowedExtList;
    private List<FolderItem> mMusicFolders;
    private boolean mAddToNowPlaying;

    /**
     * Storage roots derived from getExternalFilesDirs; stays null if that call yields nothing, and
     * getAvailableStoragePath then skips it.
     */
    private List<String> mExtStoragePaths;

    /**
     * Bounds for the minimum file size in kilobytes; setMinFileSize itself does not enforce them.
     */
    public static final int MIN_MIN_FILE_SIZE = 0;
    public static final int DEF_MIN_FILE_SIZE = 1024;
    public static final int MAX_MIN_FILE_SIZE = 2048;

    /**
     * Whitelist that addAllowExt checks against, ignoring case.
     */
    public static final String[] SUPPORTED_TYPE = {"mp3", "flac", "m4a", "aac", "ogg", "mid"};
    /**
     * Probed by getAvailableStoragePath; an entry is used only if it exists, is readable and does
     * not duplicate a path already listed.
     */
    @SuppressLint("SdCardPath")
    public static final String[] COMMON_SD_CARD_PATHS = {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/storage/extSdcard",
            "/storage/extSdCard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/mnt/Removable/MicroSD",
            "/Removable/MicroSD"
    };



    public SongScannerConfig(Context context) {
        // Must run before setToDefault, because setToDefault builds the folder list from
        // mExtStoragePaths.
        retrieveExtStoragePaths(context);
        setToDefault();
    }

    private void retrieveExtStoragePaths(Context context) {
        File[] files = context.getExternalFilesDirs(null);

        if (files != null && files.length > 0) {
            mExtStoragePaths = new ArrayList<>();

            for (File file : files) {
                if (file != null) {
                    // Storage root is the part before the app-specific "/Android/..." directory
                    String[] paths = file.getAbsolutePath().split("/Android/");
                    // For example "/storage/emulated/0/Android/data/pkg/files" yields
                    // "/storage/emulated/0"; a path with no "/Android/" is kept whole.
                    if (paths.length > 0) {
                        String path = paths[0];
                        if (path != null && path.length() > 0) {
                            mExtStoragePaths.add(path);
                        }
                    }
                }
            }
        }
    }

    private String generatePath(String[] phones, int max) {
        StringBuilder builder = new StringBuilder(File.separatorChar + "");
        for (int i = 0; i <= max; i++) {
            builder.append(phones[i]).append(File.separatorChar + "");
        }

        return builder.toString();
    }

    public void setToDefault() {
        mMinFileSize = DEF_MIN_FILE_SIZE;
        // An existing set is kept, not cleared, so extensions added earlier survive a reset
        // alongside mp3 and flac.
        if (mAllowedExtList == null) {
            mAllowedExtList = new HashSet<>();
        }
        mMusicFolders = getAvailableStoragePath();
        mAllowedExtList.add("mp3");
        mAllowedExtList.add("flac");
        mAddToNowPlaying = true;
    }

    public boolean acceptFile(File f) {
        boolean b = false;
        // Null files and files under the threshold are rejected before the extension is looked at.
        if (f == null || f.length() < mMinFileSize * 1024) {
            return false;
        }
        String path = f.getAbsolutePath();
        // With no dot, lastIndexOf gives -1 and i becomes 0, so the whole path is compared as the
        // extension; a trailing dot makes i equal the length and the file is rejected.
        int i = path.lastIndexOf(".") + 1;

        if (i >= 0 && i < path.length()) {
            String ext = path.substring(i);
            b = mAllowedExtList.contains(ext);
        }

        return b;
    }

    public void addAllowExt(String ext) {
        boolean added = false;
        // The check ignores case, but the extension is stored as passed, so "MP3" is added as
        // "MP3" and acceptFile then matches only names ending in upper-case "MP3".
        for (String def : SUPPORTED_TYPE) {
            if (def.equalsIgnoreCase(ext)) {
                added = true;
                break;
            }
        }

        if (added) {
            mAllowedExtList.add(ext);
        } else {
            Log.e("xxx", ext + " is not supported. Dont try to hack this. :)");
        }
    }

    public void removeExt(String ext) {
        mAllowedExtList.remove(ext);
    }

    public boolean isAddToNowPlaying() {
        return mAddToNowPlaying;
    }

    public void setAddToNowPlaying(boolean add) {
        mAddToNowPlaying = add;
    }

    public long getMinFileSize() {
        return mMinFileSize;
    }

    public void setMinFileSize(long minFileSize) {
        mMinFileSize = minFileSize;
    }

    public Set<String> getAllowedExtList() {
        return mAllowedExtList;
    }

    public void setAllowedExtList(Set<String> allowedExtList) {
        mAllowedExtList = allowedExtList;
    }

    public List<FolderItem> getMusicFolders() {
        // Rebuilds the folder list from the storage roots whenever the stored one fails
        // Util.isListValid.
        if (!Util.isListValid(mMusicFolders)) {
            mMusicFolders = getAvailableStoragePath();
        }
        return mMusicFolders;
    }

    public void setMusicFolders(List<FolderItem> folderItems) {
        mMusicFolders = folderItems;
    }

    public List<FolderItem> getAvailableStoragePath() {
        List<FolderItem> folderItems = null;
        List<String> paths = new ArrayList<>();
        // The primary external storage root is added first, before any duplicate check.
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        if (Util.isListValid(mExtStoragePaths)) {
            // A root whose listing matches one already in paths is dropped, which removes the
            // primary storage if it also appears here.
            for (String p : mExtStoragePaths) {
                if (!checkPathExist(paths, p)) {
                    paths.add(p);
                }
            }
        }

        for (String sdPath : COMMON_SD_CARD_PATHS) {
            File f = new File(sdPath);
            if (f.exists() && f.canRead() && !paths.contains(sdPath) && !checkPathExist(paths, sdPath)) {
                paths.add(sdPath);
            }
        }

        if (Util.isListValid(paths)) {
            folderItems = new ArrayList<>();
            for (String p : paths) {
                FolderItem item = new FolderItem();
                item.setPath(p);
                // Every storage root is flagged as having folder children without its contents
                // being checked.
                item.setHasFolderChild(true);
                folderItems.add(item);
            }
        }

        return folderItems;
    }

    // Treats a path as already present if a listed path has the same directory contents (e.g. a mount alias)
    private boolean checkPathExist(List<String> paths, String p) {
        // File.list returns null for a missing or unreadable directory, and is2ArrayEquals never
        // matches null, so such paths fall back to the exact-string check at the end.
        String[] pFiles = new File(p).list();
        for (String path : paths) {
            String[] files = new File(path).list();
            // Listings must match entry by entry in the same order; two empty directories compare
            // equal and are therefore treated as the same root.
            if (is2ArrayEquals(pFiles, files)) {
                return true;
            }
        }

        return paths.contains(p);
    }

    private boolean is2ArrayEquals(String[] files, String[] files1) {
        if (files != null && files1 != null && files.length == files1.length) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].equals(files1[i])) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
