package com.jallevia.app.x.setting.module;

import android.os.Parcel;

/**
 * Settings of the young theme module; it keeps the default module settings as they are.
 */
public class YoungModuleSetting extends DefaultModuleSetting {
    public YoungModuleSetting() {
    }

    protected YoungModuleSetting(Parcel in) {
        super(in);
    }

    /**
     * A separate CREATOR is needed so unparcelling builds this subclass rather than the parent.
     */
    public static final Creator<YoungModuleSetting> CREATOR = new Creator<YoungModuleSetting>() {
        @Override
        public YoungModuleSetting createFromParcel(Parcel source) {
            return new YoungModuleSetting(source);
        }

        @Override
        public YoungModuleSetting[] newArray(int size) {
            return new YoungModuleSetting[size];
        }
    };
}
