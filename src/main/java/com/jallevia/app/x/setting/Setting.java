package com.jallevia.app.x.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.jallevia.app.x.R;
import com.jallevia.app.x.audio.EffectConfig;
import com.jallevia.app.x.audio.Preset;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.util.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Setting for application.
 */
public class Setting implements Serializable {
    /**
     * Name of the app-private file that the whole serialized Setting is written to and read from.
     */
    private static final String F_PATH = "cf";

    /**
     * The default limit of most played items.
     */
    private static final int DEF_MOST_PLAYED = 20;
    /**
     * The maximum limit of most played items.
     */
    private static final int DEF_MAX_MOST_PLAYED = 100;
    /**
     * One week in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000. This still fits in an int,
     * whose limit is about 2.1 billion.
     */
    private static final int DEF_RECENTLY_ADDED = 7 * 24 * 3600 * 1000;

    public static final int SORT_NAME_AZ = 0;
    public static final int SORT_NAME_ZA = 1;
    public static final int SORT_DATE_ADDED_NEWEST = 2;
    public static final int SORT_DATE_ADDED_OLDEST = 3;
    public static final int SORT_ALBUM_AZ = 4;
    public static final int SORT_ALBUM_ZA = 5;
    public static final int SORT_ARTIST_AZ = 6;
    public static final int SORT_ARTIST_ZA = 7;
    public static final int SORT_DURATION_SHORTEST = 8;
    public static final int SORT_DURATION_LONGEST = 9;

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ONE = 1;
    public static final int REPEAT_ALL = 2;

    public static final int SHUFFLE_OFF = 0;
    public static final int SHUFFLE_ON = 1;
    public static final boolean DEF_CROSS_FADE = true;
    public static final boolean DEF_FADE_IN_OUT = true;
    public static final int DEF_FADE_IN_OUT_DURATION = 500;
    public static final int DEF_CROSS_FADE_DURATION = 2000;
    public static final int MIN_FADE_IN_OUT_DURATION = 250;
    public static final int MAX_FADE_IN_OUT_DURATION = 2000;
    public static final int MIN_CROSS_FADE_DURATION = 1000;
    public static final int MAX_CROSS_FADE_DURATION = 5000;

    private static final float DEF_VOLUME = 0.9f;
    private static final int DEF_SLEEP_TIMER = 15;
    public static final int DEF_SLEEP_TIMER_MIN = 1;
    public static final int DEF_SLEEP_TIMER_MAX = 90;
    private long mSleepStartTime;
    /**
     * Transient, so the list is not saved. loadSetting rebuilds it after every load.
     */
    private transient List<Preset> mSupportPresets;
    /**
     * Unlike the built-in presets, the custom preset is serialized, so user edits to it are kept
     * across saves.
     */
    private Preset mCustomPreset;

    /**
     * Stays null until loadSetting runs. Until then getInstance returns null.
     */
    private static Setting sInstance;
    private SongScannerConfig mScannerConfig;
    private EffectConfig mEffectConfig;
    private PlaybackEffectConfig mPlaybackEffectConfig;
    private AlbumArtConfig mAlbumArtConfig;
    private ModuleSetting mModuleSetting;

    private int mOpenTime = 0;
    private int mMostPlayedLimit = DEF_MOST_PLAYED;
    private long mRecentlyAdded = DEF_RECENTLY_ADDED;
    private int mRepeatMode = REPEAT_NONE;
    private int mShuffleMode = SHUFFLE_OFF;
    private boolean mGapless = false;
    private boolean mCrossFade = DEF_CROSS_FADE;
    private boolean mFadeInOut = DEF_FADE_IN_OUT;
    private int mFadeInOutDuration = DEF_FADE_IN_OUT_DURATION;
    private int mCrossFadeDuration = DEF_CROSS_FADE_DURATION;
    private float mVolume = DEF_VOLUME;
    private int mSleepTimerValue = DEF_SLEEP_TIMER;
    private boolean mHeadsetAutoPlay = true;
    private boolean mHeadsetAutoPause = true;

    private int mSort = SORT_NAME_AZ;

    private Setting(Context context) {
        Log.e("sss", "Setting cons");
        mScannerConfig = new SongScannerConfig(context);
        mAlbumArtConfig = new AlbumArtConfig();
        mEffectConfig = new EffectConfig();
        mPlaybackEffectConfig = new PlaybackEffectConfig();
        initSupportPresets(context);
    }

    public static Setting getInstance() {
        return sInstance;
    }

    /**
     * Builds the list with the custom preset at index 0, followed by built-in presets 0 to 9. An
     * existing custom preset is kept and only created when it is missing.
     */
    private void initSupportPresets(Context context) {
        mSupportPresets = new ArrayList<>();
        if (mCustomPreset == null) {
            mCustomPreset = Preset.createPreset(context, -1);
        }
        mSupportPresets.add(mCustomPreset);

        for (int i = 0; i < 10; i++) {
            mSupportPresets.add(Preset.createPreset(context, i));
        }
    }

    /**
     * Runs only while no instance exists. A missing file, unreadable data or an incompatible class
     * format is logged, and the load falls back to a new default Setting. Synchronized so that
     * concurrent callers do not build two instances.
     */
    @WorkerThread
    public static synchronized void loadSetting(Context context) {
        if (sInstance == null) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = context.openFileInput(F_PATH);
                ois = new ObjectInputStream(fis);
                sInstance = (Setting) ois.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Placed in finally so that sInstance is never left null on any path. A
                // deserialized instance has no transient presets yet, so the list is rebuilt here.
                if (sInstance == null) {
                    sInstance = new Setting(context);
                } else {
                    sInstance.initSupportPresets(context);
                }

                // An unreadable file leaves ois null: the file stream is then closed on its own.
                try {
                    if (ois != null) {
                        ois.close();
                    } else if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.e("xxx", "Setting loaded successfully");
        }
    }

    /**
     * Writes the singleton, not this object, and overwrites the whole file each time. IO errors
     * are only logged, so a failed save leaves the earlier file contents or none. Synchronized so
     * that two saves write the file one after the other.
     */
    @WorkerThread
    public synchronized void saveSetting(Context context) {
        if (sInstance != null) {
            ObjectOutputStream oos = null;
            try {
                FileOutputStream fos = context.openFileOutput(F_PATH, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(sInstance);
                oos.flush();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (oos != null)
                        oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a background save and returns at once. Saves requested close together run on the
     * thread pool but write one after the other (saveSetting is synchronized).
     */
    public synchronized void requestSyncSetting(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveSetting(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Getting the {@link SongScannerConfig} instance.
     *
     * @return A {@link SongScannerConfig} instance.
     */
    public SongScannerConfig getSongScannerConfig() {
        return mScannerConfig;
    }

    /**
     * Getting the number of times of open application.
     *
     * @return A number of times of open application.
     */
    public int getOpenTime() {
        return mOpenTime;
    }

    /**
     * Increase times of open application.
     */
    public void userOpenApp() {
        mOpenTime += 1;
    }

    /**
     * Getting the maximize limit of most played item.
     *
     * @return A limit value.
     */
    public int getMaxMostPlayedLimit() {
        return mMostPlayedLimit;
    }

    /**
     * Setting the maximize limit of most played item.
     * Maximize value is: {@link #DEF_MAX_MOST_PLAYED}.
     *
     * @param limit The limitation value.
     */
    public void setMaxMostPlayedLimit(int limit) {
        // Values above 100 are cut to 100. Values below 1, such as 0 or -5, fall back to the
        // default 20 rather than to 1.
        if (limit > DEF_MAX_MOST_PLAYED) {
            limit = DEF_MAX_MOST_PLAYED;
        }

        if (limit < 1) {
            limit = DEF_MOST_PLAYED;
        }

        this.mMostPlayedLimit = limit;
    }

    public long getRecentlyAddedTime() {
        return mRecentlyAdded;
    }

    public void setRecentlyAddedTime(long times) {
        this.mRecentlyAdded = times;
    }

    /**
     * Getting the {@link AlbumArtConfig} instance,
     * that used to get albumart config.
     *
     * @return A {@link AlbumArtConfig} instance.
     */
    public AlbumArtConfig getAlbumArtConfig() {
        return mAlbumArtConfig;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.mRepeatMode = repeatMode;
    }

    public int getShuffleMode() {
        return mShuffleMode;
    }

    public void setShuffleMode(int shuffleMode) {
        this.mShuffleMode = shuffleMode;
    }

    public boolean isGapless() {
        return mGapless;
    }

    public void setGapless(boolean gapless) {
        this.mGapless = gapless;
    }

    public boolean isCrossFade() {
        return mCrossFade;
    }

    public void setCrossFade(boolean crossFade) {
        this.mCrossFade = crossFade;
    }

    public boolean isFadeInOut() {
        return mFadeInOut;
    }

    public void setFadeInOut(boolean fadeInOut) {
        this.mFadeInOut = fadeInOut;
    }

    public int getFadeInOutDuration() {
        return mFadeInOutDuration;
    }

    /**
     * Setting fade in/out duration.
     *
     * @param fadeInOutDuration The duration value.
     *                          Range: [{@link #MIN_FADE_IN_OUT_DURATION}, {@link #MAX_FADE_IN_OUT_DURATION}].
     */
    public void setFadeInOutDuration(int fadeInOutDuration) {
        // The documented range is not applied here. The value is stored as given.
        this.mFadeInOutDuration = fadeInOutDuration;
    }

    public int getCrossFadeDuration() {
        return mCrossFadeDuration;
    }

    /**
     * Setting cross-fade duration.
     *
     * @param crossFadeDuration The duration value.
     *                          Range: [{@link #MIN_CROSS_FADE_DURATION}, {@link #MAX_CROSS_FADE_DURATION}].
     */
    public void setCrossFadeDuration(int crossFadeDuration) {
        // The documented range is not applied here either, and the value is stored as given.
        this.mCrossFadeDuration = crossFadeDuration;
    }

    public boolean isHeadsetAutoPlay() {
        return mHeadsetAutoPlay;
    }

    public void setHeadsetAutoPlay(boolean headsetAutoPlay) {
        this.mHeadsetAutoPlay = headsetAutoPlay;
    }

    public boolean isHeadsetAutoPause() {
        return mHeadsetAutoPause;
    }

    public void setHeadsetAutoPause(boolean headsetAutoPause) {
        this.mHeadsetAutoPause = headsetAutoPause;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        this.mVolume = volume;
    }

    /**
     * Getting the sleep timer value.
     *
     * @return A timer value, unit: minute.
     */
    public int getSleepTimerValue() {
        return mSleepTimerValue;
    }

    /**
     *  Setting the sleep timer value.
     *
     * @param sleepTimerValue The timer value, unit: minute.
     */
    public void setSleepTimerValue(int sleepTimerValue) {
        this.mSleepTimerValue = sleepTimerValue;
    }

    /**
     * Getting the start time of sleep timer.
     *
     * @return The start time.
     */
    public long getSleepStartTime() {
        return mSleepStartTime;
    }

    /**
     * Set the timeline for sleep timer.
     *
     * @param context A {@link Context} instance.
     * @param startTimer The timeline in millis.
     */
    public void setStartTimer(Context context, long startTimer) {
        // Changes are saved at once in the background, so the sleep timer value lasts across a
        // restart.
        mSleepStartTime = startTimer;
        requestSyncSetting(context);
    }

    /**
     * Clear the sleep timer.
     *
     * @param context A {@link Context} instance.
     */
    public void resetSleepTimer(Context context) {
        setStartTimer(context, 0);
    }

    /**
     * Getting the remaining value of sleep timer.
     *
     * @return A remaining value in minute.
     */
    public int getSleepTimerRemaining() {
        // A start time of 0 or less means no timer is set, and 0 minutes is returned.
        if (mSleepStartTime <= 0) {
            return 0;
        }

        // The stored value is treated as the moment the timer ends. Seconds are counted with
        // integer division, then turned into minutes and rounded to the nearest whole minute. For
        // example, 150,000 ms ahead gives 150 s, which is 2.5 min and returns 3. A time already
        // past gives a negative value.
        float mi =  (mSleepStartTime - System.currentTimeMillis()) / 1000L / 60.0f;
        return (int) (mi + 0.5f);
    }

    /**
     * Getting the support {@link Preset} list.
     *
     * @return {@link List} of {@link Preset}.
     */
    public List<Preset> getSupportPresets() {
        return mSupportPresets;
    }

    public EffectConfig getEffectConfig() {
        return mEffectConfig;
    }

    /**
     * Returns null for any mode outside the three constants. The context argument is not used.
     */
    public String getDisplayRepeatModeEn(Context context) {
        switch (mRepeatMode) {
            case REPEAT_NONE:
                return "off";

            case REPEAT_ONE:
                return "one";

            case REPEAT_ALL:
                return "all";
        }

        return null;
    }

    /**
     * Returns null for any mode outside the two constants.
     */
    public String getDisplayShuffleModeEn(Context context) {
        switch (mShuffleMode) {
            case SHUFFLE_OFF:
                return "off";

            case SHUFFLE_ON:
                return "on";
        }

        return null;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int mSort) {
        this.mSort = mSort;
    }

    /**
     * Returns null when mSort is not one of the ten SORT constants.
     */
    public String getDisplaySortName(Context context) {
        String sortName = null;

        switch (mSort) {
            case SORT_NAME_AZ: {
                sortName = context.getString(R.string.name_az);
                break;
            }

            case SORT_NAME_ZA: {
                sortName = context.getString(R.string.name_za);
                break;
            }

            case SORT_DATE_ADDED_NEWEST: {
                sortName = context.getString(R.string.date_added_newest);
                break;
            }

            case SORT_DATE_ADDED_OLDEST: {
                sortName = context.getString(R.string.date_added_oldest);
                break;
            }

            case SORT_ALBUM_AZ: {
                sortName = context.getString(R.string.album_az);
                break;
            }

            case SORT_ALBUM_ZA: {
                sortName = context.getString(R.string.album_za);
                break;
            }

            case SORT_ARTIST_AZ: {
                sortName = context.getString(R.string.artist_az);
                break;
            }

            case SORT_ARTIST_ZA: {
                sortName = context.getString(R.string.artist_za);
                break;
            }

            case SORT_DURATION_SHORTEST: {
                sortName = context.getString(R.string.duration_shortest);
                break;
            }

            case SORT_DURATION_LONGEST: {
                sortName = context.getString(R.string.duration_longest);
                break;
            }
        }

        return sortName;
    }

    /**
     * Sorts the given list in place and returns that same list. The order depends on each item's
     * compare method for the current mSort. A list that Util.isListValid rejects is returned
     * untouched.
     */
    public <T extends ILibraryItem> List<T> sortLibraryItemList(List<T> src) {
        if (Util.isListValid(src)) {
            Collections.sort(src, new Comparator<ILibraryItem>() {
                @Override
                public int compare(ILibraryItem libraryItem, ILibraryItem target) {
                    return libraryItem.compare(target, mSort);
                }
            });
        }

        return src;
    }

    public PlaybackEffectConfig getPlaybackEffectConfig() {
        return mPlaybackEffectConfig;
    }
}
