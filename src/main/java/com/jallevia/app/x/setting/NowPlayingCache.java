/*
 * Holds four int values for the current playback (the now-playing value, song id, song index and
 * duration) in a serializable object. Its getters and setters are plain and do no checks. copyFrom
 * overwrites all four values from another instance.
 */
package com.jallevia.app.x.setting;

import java.io.Serializable;

public class NowPlayingCache implements Serializable {

    /**
     * The first three values start at -1 until a setter runs; mCurrentDuration starts at 0.
     */
    private int mCurrentNowPlaying = -1;
    private int mCurrentSongId = -1;
    private int mCurrentSongIndex = -1;
    private int mCurrentDuration;

    public int getCurrentNowPlaying() {
        return mCurrentNowPlaying;
    }

    public void setCurrentNowPlaying(int mCurrentNowPlaying) {
        this.mCurrentNowPlaying = mCurrentNowPlaying;
    }

    public int getCurrentSongId() {
        return mCurrentSongId;
    }

    public void setCurrentSongId(int mCurrentSongId) {
        this.mCurrentSongId = mCurrentSongId;
    }

    public int getCurrentDuration() {
        return mCurrentDuration;
    }

    public void setCurrentDuration(int mCurrentDuration) {
        this.mCurrentDuration = mCurrentDuration;
    }

    public int getCurrentSongIndex() {
        return mCurrentSongIndex;
    }

    public void setCurrentSongIndex(int mCurrentSongIndex) {
        this.mCurrentSongIndex = mCurrentSongIndex;
    }

    /**
     * A null source leaves every field unchanged. Otherwise all four values are replaced, so both
     * objects then hold the same values.
     */
    public void copyFrom(NowPlayingCache src) {
        if(src != null) {
            setCurrentNowPlaying(src.getCurrentNowPlaying());
            setCurrentSongId(src.getCurrentSongId());
            setCurrentSongIndex(src.getCurrentSongIndex());
            setCurrentDuration(src.getCurrentDuration());
        }
    }

    @Override
    public String toString() {
        // Prints the song id, index and duration in brackets, e.g. "[12][3][180000]"; the
        // now-playing value is not included.
        return String.format("[%1$s][%2$s][%3$s]", mCurrentSongId, mCurrentSongIndex, mCurrentDuration);
    }
}
