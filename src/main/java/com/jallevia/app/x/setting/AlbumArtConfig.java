package com.jallevia.app.x.setting;

import java.io.Serializable;

/**
 * Holds the album art choices and is stored inside Setting by Java serialization, so a renamed or
 * retyped field will not carry its saved value across. Fresh instances allow downloading, but only
 * over wifi and at high resolution, and still show embedded art.
 */
public class AlbumArtConfig implements Serializable {

    private boolean mCanDownLoad = true;
    private boolean mUseWifiOnly = true;
    private boolean mUseHighRes = true;
    /**
     * False by default, so embedded art is shown unless the user turns it off.
     */
    private boolean mIgnoredEmbedAlbumArt = false;

    /**
     * Check can download albumart from network or not.
     *
     * @return {@code true} if it can be done, {@code false} otherwise.
     */
    public boolean canDownLoad() {
        return mCanDownLoad;
    }

    /**
     * Turn on/off the download config.
     *
     * @param canDownLoad {@code true} to turn on it, {@code false} to turn off it.
     */
    public void setCanDownLoad(boolean canDownLoad) {
        mCanDownLoad = canDownLoad;
    }

    /**
     * Check only use wifi or not.
     *
     * @return {@code true} if only use wifi, {@code false} otherwise.
     */
    public boolean isUseWifiOnly() {
        return mUseWifiOnly;
    }

    /**
     * Turn on/off using wifi only.
     *
     * @param useWifiOnly {@code true} to turn on, {@code false} to turn off.
     */
    public void setUseWifiOnly(boolean useWifiOnly) {
        this.mUseWifiOnly = useWifiOnly;
    }

    /**
     * Check is using high resolution albumart or not.
     *
     * @return {@code true} if using, {@code false} otherwise.
     */
    public boolean isUseHighRes() {
        return mUseHighRes;
    }

    /**
     * Turn on/off using high-res albumart.
     *
     * @param useHighRes {@code true} to turn on, {@code false} to turn off.
     */
    public void setUseHighRes(boolean useHighRes) {
        this.mUseHighRes = useHighRes;
    }

    /**
     * Check user has choice to ignore show embedded albumart or not.
     *
     * @return {@code true} if user ignores the embedded albumart, {@code false} otherwise.
     */
    public boolean isIgnoredEmbedAlbumArt() {
        return mIgnoredEmbedAlbumArt;
    }

    /**
     * Turn on/off using ignoring embedded albumart.
     *
     * @param ignoredEmbedAlbumArt {@code true} to turn it on, {@code false} otherwise.
     */
    public void setIgnoredEmbedAlbumArt(boolean ignoredEmbedAlbumArt) {
        this.mIgnoredEmbedAlbumArt = ignoredEmbedAlbumArt;
    }
}
