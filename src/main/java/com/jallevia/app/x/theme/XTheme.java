/*
 * Holds one colour theme: an id, a display name or the string resource key that supplies it, a set
 * of ARGB colours and a selected module id. Gson maps fields by their SerializedName keys, and
 * instances travel between Android components as a Parcelable or Serializable. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order. Two themes with the
 * same id count as equal, and the display name is looked up and cached on first use.
 */
package com.jallevia.app.x.theme;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class XTheme implements Serializable, Parcelable {
    public static final String TAG = XTheme.class.getSimpleName();

    /**
     * Gson builds through the public no-arg constructor, so these initial values remain when the
     * JSON leaves out a key.
     */
    @SerializedName("id")
    private int mId = 10;

    /**
     * Null until getDisplayName fills it from mNameResId. It has no SerializedName, so Gson uses
     * the field name as its key.
     */
    private String mName;

    /**
     * A resource entry name, not a numeric id; getDisplayName resolves it at run time with
     * getIdentifier.
     */
    @SerializedName("name_res")
    private String mNameResId = "tc_w_p";

    @SerializedName("darkPrimaryColor")
    private int mDarkPrimaryColor = 0xFFFFFFFF;

    @SerializedName("primaryColor")
    private int mPrimaryColor = 0xFFFFFFFF;

    @SerializedName("lightPrimaryColor")
    private int mLightPrimaryColor = 0xFFBDBDBD;

    @SerializedName("accentColor")
    private int mAccentColor = 0xFF00E5FF;

    @SerializedName("textUsedWithPrimaryColor")
    private int mTextUsedWithPrimaryColor = 0xFFEC407A;

    @SerializedName("primaryTextColor")
    private int mPrimaryTextColor = 0xFFEC407A;

    /**
     * Same RGB as the primary text colour, with alpha 0xBB, that is 187 of 255, so it is partly
     * see-through.
     */
    @SerializedName("secondaryTextColor")
    private int mSecondaryTextColor = 0xBBEC407A;

    @SerializedName("dividerColor")
    private int mDividerColor = 0xFFF5F5F5;

    @SerializedName("primaryIconColor")
    private int mPrimaryIconColor = 0xFFEC407A;

    /**
     * Same RGB as the primary icon colour, with alpha 0x83, or 131 of 255.
     */
    @SerializedName("secondaryIconColor")
    private int mSecondaryIconColor = 0x83EC407A;

    @SerializedName("backgroundColor")
    private int mBackgroundColor = 0xFFFFFFFF;

    @SerializedName("secondaryBackgroundColor")
    private int mSecondaryBackgroundColor = 0xFAFFFFFF;

    @SerializedName("dialogColor")
    private int mDialogColor = 0xFFFFFFFF;

    @SerializedName("dialogTitleColor")
    private int mDialogTitleColor = 0xFFBDBDBD;

    @SerializedName("selected_module")
    private int mSelectedThemeModuleId = 1;

    public XTheme() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A field added to one method must be added
     * at the same position in the other, or every later value shifts.
     */
    protected XTheme(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mNameResId = in.readString();
        mDarkPrimaryColor = in.readInt();
        mPrimaryColor = in.readInt();
        mLightPrimaryColor = in.readInt();
        mAccentColor = in.readInt();
        mTextUsedWithPrimaryColor = in.readInt();
        mPrimaryTextColor = in.readInt();
        mSecondaryTextColor = in.readInt();
        mDividerColor = in.readInt();
        mPrimaryIconColor = in.readInt();
        mSecondaryIconColor = in.readInt();
        mBackgroundColor = in.readInt();
        mSecondaryBackgroundColor = in.readInt();
        mDialogColor = in.readInt();
        mDialogTitleColor = in.readInt();
        mSelectedThemeModuleId = in.readInt();
    }

    public int getDarkPrimaryColor() {
        return mDarkPrimaryColor;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getLightPrimaryColor() {
        return mLightPrimaryColor;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public int getTextUsedWithPrimaryColor() {
        return mTextUsedWithPrimaryColor;
    }

    public int getPrimaryTextColor() {
        return mPrimaryTextColor;
    }

    public int getSecondaryTextColor() {
        return mSecondaryTextColor;
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    public int getPrimaryIconColor() {
        return mPrimaryIconColor;
    }

    public int getSecondaryIconColor() {
        return mSecondaryIconColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getSecondaryBackgroundColor() {
        return mSecondaryBackgroundColor;
    }

    public int getDialogColor() {
        return mDialogColor;
    }

    public int getId() {
        return mId;
    }

    public int getDialogTitleColor() {
        return mDialogTitleColor;
    }

    public int getSelectedThemeModuleId() {
        return mSelectedThemeModuleId;
    }

    public void setSelectedThemeModuleId(int selectedThemeModuleId) {
        this.mSelectedThemeModuleId = selectedThemeModuleId;
    }

    /**
     * Two themes with the same id count as equal whatever their colours; hashCode follows the id
     * too, so equal themes share a hash bucket.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof XTheme && ((XTheme) object).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mNameResId);
        dest.writeInt(mDarkPrimaryColor);
        dest.writeInt(mPrimaryColor);
        dest.writeInt(mLightPrimaryColor);
        dest.writeInt(mAccentColor);
        dest.writeInt(mTextUsedWithPrimaryColor);
        dest.writeInt(mPrimaryTextColor);
        dest.writeInt(mSecondaryTextColor);
        dest.writeInt(mDividerColor);
        dest.writeInt(mPrimaryIconColor);
        dest.writeInt(mSecondaryIconColor);
        dest.writeInt(mBackgroundColor);
        dest.writeInt(mSecondaryBackgroundColor);
        dest.writeInt(mDialogColor);
        dest.writeInt(mDialogTitleColor);
        dest.writeInt(mSelectedThemeModuleId);
    }

    /**
     * Android's Parcelable contract finds this static field by reflection to rebuild themes and
     * arrays of them.
     */
    public static final Creator<XTheme> CREATOR = new Creator<XTheme>() {
        @Override
        public XTheme createFromParcel(Parcel in) {
            return new XTheme(in);
        }

        @Override
        public XTheme[] newArray(int size) {
            return new XTheme[size];
        }
    };

    /**
     * Resolves the name only while mName is null or empty. It then stores the result, so later
     * calls and parcels reuse that string even if the locale changes. getIdentifier returns 0 for
     * an unknown key, which leaves mName as it was and may return null.
     */
    public String getDisplayName(Context context) {
        if (mName == null || mName.length() < 1) {
            // Looks the key up as a "string" resource in the app's own package.
            int strResId = context.getResources().getIdentifier(mNameResId, "string", context.getPackageName());
            if (strResId > 0) {
                mName = context.getString(strResId);
            }
        }
        return mName;
    }
}
