/*
 * Default theme module: id 1, so needProAccess is false, showing an album-art header, the default
 * player controls and the default quick-setting panel. Its stored setting defaults to a
 * DefaultModuleSetting. It carries a Parcelable CREATOR so a module can be rebuilt from a Parcel.
 */
package com.jallevia.app.x.theme.module.classical;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;

public class DefaultThemeModule extends XThemeModule {
    public static final int CMD_ALLOW_DOWNLOAD_ALBUM_ART = 1;

    /**
     * Used by CREATOR; the base constructor restores the id, name, preview name and setting.
     */
    protected DefaultThemeModule(Parcel in) {
        super(in);
    }

    public DefaultThemeModule(Context context) {
        setId(THEME_MODULE_DEFAULT);
        // The name comes from a string resource, so it follows the context's locale at the time
        // the module is created.
        setName(context.getString(R.string.theme_module_default));
        setPreviewResourceName("img_def_preview");
    }

    @Override
    public IPlayerModule getHeaderModule() {
        // Each call builds a new fragment rather than reusing an earlier one; the footer and
        // quick-setting getters do the same.
        return new AlbumArtFragment();
    }

    @Override
    public IPlayerModule getFooterModule() {
        return new DefaultPlayerControlFragment();
    }

    @Override
    public QuickSettingFragment getQuickSettingFragment() {
        return new ThemeDefaultQuickSettingFragment();
    }

    @Override
    public int getQuickSettingHeight() {
        return 0;
    }

    @Override
    protected ModuleSetting initDefaultSetting() {
        return new DefaultModuleSetting();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Android finds this static CREATOR field by name when reading the type from a Parcel; without
     * it the module could not be rebuilt.
     */
    public static final Parcelable.Creator<DefaultThemeModule> CREATOR
            = new Parcelable.Creator<DefaultThemeModule>() {
        @Override
        public DefaultThemeModule createFromParcel(Parcel in) {
            return new DefaultThemeModule(in);
        }

        @Override
        public DefaultThemeModule[] newArray(int size) {
            return new DefaultThemeModule[size];
        }
    };
}
