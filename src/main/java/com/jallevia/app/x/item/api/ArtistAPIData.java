/*
 * Gson wrapper whose "artist" JSON object becomes the ArtistAPI returned by getArtist.
 */
package com.jallevia.app.x.item.api;

import com.google.gson.annotations.SerializedName;

public class ArtistAPIData {
    @SerializedName("artist")
    private ArtistAPI mArtist;

    public ArtistAPI getArtist() {
        return mArtist;
    }
}
