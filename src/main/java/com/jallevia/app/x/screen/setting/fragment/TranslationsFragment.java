/*
 * A static credits page: it shows a fixed layout titled with the credit string, and has no views
 * to look up or wire.
 */
package com.jallevia.app.x.screen.setting.fragment;

import com.jallevia.app.x.R;

public class TranslationsFragment extends SettingFragment{
    @Override
    public String getTitle() {
        return getString(R.string.credit);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_translations;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setupViews() {

    }
}
