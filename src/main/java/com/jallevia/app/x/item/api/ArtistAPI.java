/*
 * Gson model of an artist: name, mbid, url, a list of sized images and a bio object come from
 * JSON, and setters let code build the same shape by hand. Thumbnail getters and setters pick
 * images by size label, and the bio setters create the bio object on first use.
 */
package com.jallevia.app.x.item.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ArtistAPI extends APIItem {
    @SerializedName("name")
    private String mName;
    @SerializedName("mbid")
    private String mMbid;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("image")
    private List<ArtistImage> mImages;
    @SerializedName("bio")
    private ArtistBio mBio;

    /**
     * Carries no SerializedName, so it is filled through setId rather than from the JSON keys
     * named above.
     */
    private int mId;

    /**
     * Size labels used in the image list: small maps to "medium", medium to "large", big to
     * "mega".
     */
    static final String IMAGE_SMALL = "medium";
    static final String IMAGE_MED = "large";
    static final String IMAGE_BIG = "mega";

    public ArtistAPI() {

    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMbid() {
        return mMbid;
    }

    public void setMbid(String mbid) {
        mMbid = mbid;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Returns the link of the first image whose size matches case-insensitively, or null when
     * there are no images or no match.
     */
    private String findImageByType(String type) {
        if (mImages != null && mImages.size() > 0) {
            for (ArtistImage item : mImages) {
                if (item != null && type.equalsIgnoreCase(item.size)) {
                    return item.link;
                }
            }
        }

        return null;
    }

    public String getBigThumb() {
        return findImageByType(IMAGE_BIG);
    }

    public String getMediumThumb() {
        return findImageByType(IMAGE_MED);
    }

    public String getSmallThumb() {
        return findImageByType(IMAGE_SMALL);
    }

    public String getBio() {
        return mBio != null ? mBio.content : null;
    }

    public String getPublishDate() {
        return mBio != null ? mBio.published : null;
    }

    public void setPublishDate(String date) {
        if (mBio == null) {
            mBio = new ArtistBio();
        }

        mBio.published = date;
    }

    public void setBio(String bio) {
        if (mBio == null) {
            mBio = new ArtistBio();
        }

        mBio.content = bio;
    }

    /**
     * ArtistImage equality compares size only, so an existing image of this size blocks the add:
     * setBigThumb("a") followed by setBigThumb("b") leaves "a".
     */
    private void setImageByType(String size, String link) {
        if (mImages == null) {
            mImages = new ArrayList<>();
        }

        ArtistImage item = new ArtistImage(link, size);

        if (!mImages.contains(item)) {
            mImages.add(item);
        }
    }

    public void setBigThumb(String thumb) {
        setImageByType(IMAGE_BIG, thumb);
    }

    public void setMediumThumb(String thumb) {
        setImageByType(IMAGE_MED, thumb);
    }

    public void setSmallThumb(String thumb) {
        setImageByType(IMAGE_SMALL, thumb);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    class ArtistImage {
        /**
         * The JSON key "#text" holds the image URL; size has no annotation and maps by its field
         * name.
         */
        @SerializedName("#text")
        String link;
        String size = "";

        ArtistImage(String link, String size) {
            this.link = link;
            this.size = size;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ArtistImage && ((ArtistImage) obj).size.equalsIgnoreCase(size);
        }
    }

    class ArtistBio {
        String published;
        String content;
    }
}
