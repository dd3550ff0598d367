/*
 * Shared pair of one-shot flags: each setter raises or clears a flag, and each is-method returns
 * it and resets it to false.
 */
package com.jallevia.app.x.helper;

public class NowPlayingHelper {
    private static NowPlayingHelper sInstance = new NowPlayingHelper();
    private boolean mPlayAfterLoaded = false;
    private boolean mNowPlayingChanged = false;

    public static NowPlayingHelper getInstance() {
        return sInstance;
    }

    /**
     * A flag set to true is seen by one read only; a second call returns false until
     * setPlayAfterLoaded(true) is called again.
     */
    public boolean isPlayAfterLoaded() {
        boolean pal = mPlayAfterLoaded;
        mPlayAfterLoaded = false;
        return pal;
    }

    public void setPlayAfterLoaded(boolean playAfterLoaded) {
        mPlayAfterLoaded = playAfterLoaded;
    }

    public boolean isNowPlayingChanged() {
        boolean nowPlayingChanged = mNowPlayingChanged;
        mNowPlayingChanged = false;
        return nowPlayingChanged;
    }

    public void setNowPlayingChanged(boolean nowPlayingChanged) {
        mNowPlayingChanged = nowPlayingChanged;
    }
}
