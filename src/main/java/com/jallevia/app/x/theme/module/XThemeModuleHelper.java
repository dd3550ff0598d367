/*
 * Process-wide registry of the built-in theme modules, kept in an eagerly created singleton. The
 * module list is built on the first getThemeModule or getSupportModules call, using that call's
 * context, and the same instances are returned afterwards. Settings held on those instances are
 * therefore shared by all callers.
 */
package com.jallevia.app.x.theme.module;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jallevia.app.x.theme.module.classical.DefaultThemeModule;
import com.jallevia.app.x.theme.module.style.StyleThemeModule;
import com.jallevia.app.x.theme.module.young.YoungThemeModule;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.List;

public class XThemeModuleHelper {
    private static XThemeModuleHelper sInstance = new XThemeModuleHelper();

    private List<XThemeModule> mSupportModules;

    private XThemeModuleHelper() {

    }

    public static XThemeModuleHelper getInstance() {
        return sInstance;
    }

    /**
     * Replaces the list with new default, style and young instances; the order here is the order
     * getSupportModules returns.
     */
    private void initInternalModules(Context context) {
        mSupportModules = new ArrayList<>();

        mSupportModules.add(new DefaultThemeModule(context));
        mSupportModules.add(new StyleThemeModule(context));
        mSupportModules.add(new YoungThemeModule(context));
    }

    @NonNull
    public XThemeModule getThemeModule(Context context, int themeModuleId) {
        // The list is rebuilt unless Util.isListValid accepts the current one.
        if (!Util.isListValid(mSupportModules)) {
            initInternalModules(context);
        }

        Log.e("xxx", "getThemeModule id: " + themeModuleId);
        XThemeModule module = findModule(themeModuleId);
        if (module == null) {
            // An unknown id, such as 300, yields a fresh default module outside the cached list;
            // its setting is not loaded here.
            module = new DefaultThemeModule(context);
        }

        return module;
    }

    private XThemeModule findModule(int themeModuleId) {
        if (Util.isListValid(mSupportModules)) {
            for (XThemeModule module : mSupportModules) {
                if (module.getId() == themeModuleId) {
                    return module;
                }
            }
        }

        return null;
    }

    public List<XThemeModule> getSupportModules(Context context) {
        if (!Util.isListValid(mSupportModules)) {
            initInternalModules(context);
        }

        return mSupportModules;
    }
}
