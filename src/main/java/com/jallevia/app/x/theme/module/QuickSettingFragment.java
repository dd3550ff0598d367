/*
 * Base for the panel that edits a theme module's quick settings: onCreateView inflates the
 * subclass layout, runs the initVars, initViews and setupViews hooks in that order, then applies
 * the current theme if one is set. The settings it reads and edits are the object held by the
 * XThemeManager's current theme module, so edits change that module in place. requestSyncSetting
 * saves them off the main thread, and notifyQuickSettingChanged tells a hosting player activity.
 */
package com.jallevia.app.x.theme.module;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XThemeManager;

public abstract class QuickSettingFragment extends BaseFragment {
    public static final int QUICK_SETTING_DEF_SHOW_ART = 1;
    public static final int QUICK_SETTING_DEF_BLUR_EDGE_ART = 2;

    public static final int QUICK_SETTING_STYLE_USE_ACCENT_COLOR = 10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The root is stored before the hooks run so they can look views up in it; passing false
        // leaves attaching the view to the fragment machinery.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initVars();
        initViews();
        setupViews();
        if (XThemeManager.getInstance().getTheme() != null) {
            applyXTheme(XThemeManager.getInstance().getTheme());
        }
        return mRootView;
    }

    protected void initVars() {

    }

    protected void initViews() {

    }

    protected void setupViews() {

    }

    protected abstract int getLayoutId();

    @Override
    public String getFragmentName() {
        return null;
    }

    public int getItemLine() {
        return 0;
    }

    public ModuleSetting getModuleSetting() {
        return XThemeManager.getInstance().getThemeModule().getModuleSetting();
    }

    public void requestSyncSetting() {
        XThemeManager.getInstance().getThemeModule().requestSyncSetting(getActivity());
    }

    /**
     * Does nothing when the host is not a BasePlayerActivity, including when the fragment is
     * detached and getActivity() returns null.
     */
    public void notifyQuickSettingChanged(int command) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).notifyQuickSettingChanged(command);
        }
    }
}
