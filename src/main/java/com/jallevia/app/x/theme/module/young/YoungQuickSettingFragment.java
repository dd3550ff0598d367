/*
 * Quick-settings panel for the young module: it supplies its own layout and an item line count of
 * one, and otherwise relies on the base fragment's view setup and theming.
 */
package com.jallevia.app.x.theme.module.young;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.QuickSettingFragment;

public class YoungQuickSettingFragment extends QuickSettingFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_module_setting_young;
    }

    @Override
    public int getItemLine() {
        return 1;
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
    }
}
