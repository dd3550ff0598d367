/*
 * Describes the style player theme: an id, a localized name and a preview image name, plus
 * factories for its header art view, footer controls, quick-settings panel and default setting.
 * Each getter that returns a fragment or setting builds a new instance per call. The module
 * travels as a Parcelable whose state is written and read entirely by the superclass.
 */
package com.jallevia.app.x.theme.module.style;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.body.style.StyleArtFragment;
import com.jallevia.app.x.screen.main.fragment.control.style.StyleControlFragment;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;

public class StyleThemeModule extends XThemeModule {

    /**
     * Rebuilds a module from a parcel through the protected constructor, so unparcelled instances
     * never need a Context.
     */
    public static final Parcelable.Creator<StyleThemeModule> CREATOR = new Creator<StyleThemeModule>() {
        @Override
        public StyleThemeModule createFromParcel(Parcel source) {
            return new StyleThemeModule(source);
        }

        @Override
        public StyleThemeModule[] newArray(int size) {
            return new StyleThemeModule[size];
        }
    };

    /**
     * The Context is used only to resolve the display name string.
     */
    public StyleThemeModule(final Context context) {
        setId(THEME_MODULE_STYLE);
        setName(context.getString(R.string.theme_module_style));
        setPreviewResourceName("img_style_preview");
    }

    protected StyleThemeModule(Parcel in) {
        super(in);
    }

    @Override
    public IPlayerModule getHeaderModule() {
        return new StyleArtFragment();
    }

    @Override
    public IPlayerModule getFooterModule() {
        return new StyleControlFragment();
    }

    @Override
    public QuickSettingFragment getQuickSettingFragment() {
        return new StyleQuickSettingFragment();
    }

    @Override
    public int getQuickSettingHeight() {
        return 0;
    }

    @Override
    protected ModuleSetting initDefaultSetting() {
        return new StyleModuleSetting();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only superclass state; this must stay in step with what super(in) reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getName() {
        return super.getName();
    }
}
