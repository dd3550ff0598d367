/*
 * Gson model of one image search result with short JSON keys, each mapped by annotation to a named
 * field: links and sizes for the original image and its thumbnail, source and reference URLs, an
 * id, an image type and mPt. Plain getters and setters read and write the fields; hasNecessaryData
 * tells whether both image links are present, and toString prints them.
 */
package com.jallevia.app.x.item.extra;

import com.google.gson.annotations.SerializedName;

public class AlbumArtSearch {
    @SerializedName("id")
    private String mId;
    @SerializedName("isu")
    private String mSourceUrl;
    @SerializedName("ity")
    private String mImgType;
    /**
     * Int fields stay 0 when their key is missing from the JSON, since Gson leaves unset
     * primitives at their default.
     */
    @SerializedName("oh")
    private int mImageOriginalHeight;
    @SerializedName("ou")
    private String mImageOriginalLink;
    @SerializedName("ow")
    private int mImageOriginalWidth;
    @SerializedName("pt")
    private String mPt;
    @SerializedName("ru")
    private String mRefUrl;
    @SerializedName("th")
    private int mThumbHeight;
    @SerializedName("tu")
    private String mThumbLink;
    @SerializedName("tw")
    private int mThumbWidth;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        mSourceUrl = sourceUrl;
    }

    public String getImgType() {
        return mImgType;
    }

    public void setImgType(String imgType) {
        mImgType = imgType;
    }

    public int getImageOriginalHeight() {
        return mImageOriginalHeight;
    }

    public void setImageOriginalHeight(int imageOriginalHeight) {
        mImageOriginalHeight = imageOriginalHeight;
    }

    public String getImageOriginalLink() {
        return mImageOriginalLink;
    }

    public void setImageOriginalLink(String imageOriginalLink) {
        mImageOriginalLink = imageOriginalLink;
    }

    public int getImageOriginalWidth() {
        return mImageOriginalWidth;
    }

    public void setImageOriginalWidth(int imageOriginalWidth) {
        mImageOriginalWidth = imageOriginalWidth;
    }

    public String getPt() {
        return mPt;
    }

    public void setPt(String pt) {
        mPt = pt;
    }

    public String getRefUrl() {
        return mRefUrl;
    }

    public void setRefUrl(String refUrl) {
        mRefUrl = refUrl;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public void setThumbHeight(int thumbHeight) {
        mThumbHeight = thumbHeight;
    }

    public String getThumbLink() {
        return mThumbLink;
    }

    public void setThumbLink(String thumbLink) {
        mThumbLink = thumbLink;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        mThumbWidth = thumbWidth;
    }

    /**
     * Both links must be non-null and longer than one character: "" or "x" fail, "ab" passes.
     */
    public boolean hasNecessaryData() {
        return mThumbLink != null && mThumbLink.length() > 1 &&
                mImageOriginalLink != null && mImageOriginalLink.length() > 1;
    }

    @Override
    public String toString() {
        // Prints the original link then the thumbnail link: links "o.jpg" and "t.jpg" give
        // "[o.jpg][t.jpg]", and a null link prints as "null".
        return String.format("[%1$s][%2$s]", mImageOriginalLink, mThumbLink);
    }
}
