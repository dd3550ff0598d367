/*
 * Extends the default module settings with the mUseAccentColorAsLast flag, carried through Parcels
 * after the parent's fields.
 */
package com.jallevia.app.x.setting.module;

import android.os.Parcel;

public class StyleModuleSetting extends DefaultModuleSetting {
    private boolean mUseAccentColorAsLast;

    public boolean isUseAccentColorAsLast() {
        return mUseAccentColorAsLast;
    }

    public void setUseAccentColorAsLast(boolean useAccentColorAsLast) {
        mUseAccentColorAsLast = useAccentColorAsLast;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first and this byte last, matching the Parcel constructor, which
        // calls super(in) before reading it.
        super.writeToParcel(dest, flags);
        dest.writeByte(this.mUseAccentColorAsLast ? (byte) 1 : 0);
    }

    public StyleModuleSetting() {
    }

    protected StyleModuleSetting(Parcel in) {
        super(in);
        this.mUseAccentColorAsLast = in.readByte() != 0;
    }

    /**
     * A Parcel written by this class must be read with this CREATOR; the parent's would stop
     * before the extra byte and build the parent type.
     */
    public static final Creator<StyleModuleSetting> CREATOR = new Creator<StyleModuleSetting>() {
        @Override
        public StyleModuleSetting createFromParcel(Parcel source) {
            return new StyleModuleSetting(source);
        }

        @Override
        public StyleModuleSetting[] newArray(int size) {
            return new StyleModuleSetting[size];
        }
    };
}
