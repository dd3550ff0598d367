/*
 * Stores a player module's display options: whether cover art is shown, whether its edges are
 * blurred, and what tapping the title does. Instances travel through Parcels, writing the two
 * flags as bytes and then the action as an int, in one fixed order that StyleModuleSetting
 * extends.
 */
package com.jallevia.app.x.setting.module;

import android.content.Context;
import android.os.Parcel;

import com.jallevia.app.x.R;

@SuppressWarnings("WeakerAccess")
public class DefaultModuleSetting  extends ModuleSetting {
    public static final int CLICK_TITLE_OPEN_INFO = 0;
    public static final int CLICK_TITLE_OPEN_LIBRARY = 1;

    private boolean mShowArt = true;
    private boolean mBlurEdgeArt = true;
    /**
     * Meant to hold CLICK_TITLE_OPEN_INFO or CLICK_TITLE_OPEN_LIBRARY, though setClickTitleAction
     * accepts any int.
     */
    private int mClickTitleAction = CLICK_TITLE_OPEN_INFO;

    public boolean isShowArt() {
        return mShowArt;
    }

    public void setShowArt(boolean showArt) {
        mShowArt = showArt;
    }

    public boolean isBlurEdgeArt() {
        return mBlurEdgeArt;
    }

    public void setBlurEdgeArt(boolean blurEdgeArt) {
        mBlurEdgeArt = blurEdgeArt;
    }

    public int getClickTitleAction() {
        return mClickTitleAction;
    }

    public void setClickTitleAction(int clickTitleAction) {
        mClickTitleAction = clickTitleAction;
    }

    public void nextTitleAction() {
        // Cycles 0 to 1 and 1 back to 0; an out-of-range 4 becomes 1.
        mClickTitleAction = (mClickTitleAction + 1) % 2;
    }

    public String getDisplayTitleAction(Context context) {
        switch (mClickTitleAction) {
            case CLICK_TITLE_OPEN_INFO:
                return context.getString(R.string.open_song_info);
            case CLICK_TITLE_OPEN_LIBRARY:
                return context.getString(R.string.open_now_playing);
        }

        // Reached only for values other than the two constants.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, because Parcel values are
        // read back by position.
        dest.writeByte(mShowArt ? (byte) 1 : 0);
        dest.writeByte(mBlurEdgeArt ? (byte) 1 : 0);
        dest.writeInt(mClickTitleAction);
    }

    public DefaultModuleSetting() {
    }

    protected DefaultModuleSetting(Parcel in) {
        this.mShowArt = in.readByte() != 0;
        this.mBlurEdgeArt = in.readByte() != 0;
        this.mClickTitleAction = in.readInt();
    }

    public static final Creator<DefaultModuleSetting> CREATOR = new Creator<DefaultModuleSetting>() {
        @Override
        public DefaultModuleSetting createFromParcel(Parcel source) {
            return new DefaultModuleSetting(source);
        }

        @Override
        public DefaultModuleSetting[] newArray(int size) {
            return new DefaultModuleSetting[size];
        }
    };
}
