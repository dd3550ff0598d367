/*
 * Wraps an XTheme as an adapter list item drawn with the theme color circle view type, and lets
 * that item pass through a Parcel. The parent's fields go first and the theme second, and they are
 * read back in the same order. A static lookup turns a few numeric ids into English color names.
 */
package com.jallevia.app.x.item.theme;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.item.XAdapterItem;
import com.jallevia.app.x.theme.XTheme;

public class ThemeColorItem extends XAdapterItem {
    private XTheme mTheme;
    public ThemeColorItem(XTheme theme) {
        mTheme = theme;
    }

    @Override
    public int getViewType() {
        return ViewType.THEME_COLOR_CIRCLE;
    }

    public static final Parcelable.Creator<ThemeColorItem> CREATOR = new Parcelable.Creator<ThemeColorItem>() {
        @Override
        public ThemeColorItem createFromParcel(Parcel in) {
            return new ThemeColorItem(in);
        }

        @Override
        public ThemeColorItem[] newArray(int size) {
            return new ThemeColorItem[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: the parent's fields first, then the theme.
     */
    protected ThemeColorItem(Parcel in) {
        super(in);
        mTheme = in.readParcelable(XTheme.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mTheme, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public XTheme getTheme() {
        return mTheme;
    }

    /**
     * Returns null for any id without a case, e.g. 5 gives null while 20 gives "black_blue".
     */
    public static String getColorNameEn(int id) {
        String name = null;
        switch (id) {
            case 0:
                name = "black_white";
                break;
            case 10:
                name = "black_red";
                break;
            case 20:
                name = "black_blue";
                break;
            case 21:
                name = "white_black";
                break;
            case 22:
                name = "white_pink";
                break;
            case 23:
                name = "white_violet";
                break;
        }
        return name;
    }
}
