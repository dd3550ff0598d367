/*
 * Describes the young player theme: id, localized name and preview image name, with factories for
 * its body view as header, its control view as footer, a quick-settings panel and a default
 * setting, each built fresh per call. Unlike the style module it reports that pro access is
 * required. Parcel state is written and read entirely by the superclass.
 */
package com.jallevia.app.x.theme.module.young;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.body.young.YoungBodyFragment;
import com.jallevia.app.x.screen.main.fragment.control.young.YoungControlFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.YoungModuleSetting;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;

public class YoungThemeModule extends XThemeModule {

    /**
     * Restores instances from a parcel through the protected constructor, bypassing the Context
     * one.
     */
    public static final Parcelable.Creator<YoungThemeModule> CREATOR = new Creator<YoungThemeModule>() {
        @Override
        public YoungThemeModule createFromParcel(Parcel source) {
            return new YoungThemeModule(source);
        }

        @Override
        public YoungThemeModule[] newArray(int size) {
            return new YoungThemeModule[size];
        }
    };

    public YoungThemeModule(final Context context) {
        setId(THEME_MODULE_YOUNG);
        setName(context.getString(R.string.theme_module_young));
        setPreviewResourceName("img_young_preview");
    }

    protected YoungThemeModule(Parcel in) {
        super(in);
    }

    /**
     * The header slot is filled by the body fragment rather than an art fragment.
     */
    @Override
    public IPlayerModule getHeaderModule() {
        return new YoungBodyFragment();
    }

    @Override
    public IPlayerModule getFooterModule() {
        return new YoungControlFragment();
    }

    @Override
    public QuickSettingFragment getQuickSettingFragment() {
        return new YoungQuickSettingFragment();
    }

    @Override
    public int getQuickSettingHeight() {
        return 0;
    }

    @Override
    protected ModuleSetting initDefaultSetting() {
        return new YoungModuleSetting();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds no fields of its own, so the parcel layout matches the superclass exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public boolean needProAccess() {
        return true;
    }
}
