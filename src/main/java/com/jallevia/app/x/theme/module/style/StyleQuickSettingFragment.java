/*
 * Quick-settings panel for the style module with three tappable rows: album-art visibility,
 * accent-color use, and the action taken when the song title is tapped. initViews binds the rows.
 * applyXTheme paints backgrounds and text, then re-reads each row's state from the module setting.
 * setupViews wires taps that change that setting, repaint the row and request a sync. Both
 * applyXTheme and setupViews dereference the row fields, so initViews must have run first.
 */
package com.jallevia.app.x.theme.module.style;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.QuickSettingFragment;

public class StyleQuickSettingFragment extends QuickSettingFragment {

    private TextView mTvClickTitle;
    private TextView mTvUseAccentColor;
    private TextView mTvShowArt;

    public StyleQuickSettingFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_module_setting_style;
    }

    @Override
    public int getItemLine() {
        return 1;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTvClickTitle = (TextView) findViewById(R.id.tv_qs_click_song_title);
        mTvUseAccentColor = (TextView) findViewById(R.id.tv_qs_use_accent_color_style);
        mTvShowArt = (TextView) findViewById(R.id.tv_qs_show_album_art);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        // With no theme nothing is repainted, including the rows' on/off look, so row state is
        // refreshed from the setting only when a theme is present.
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), mRootView);
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
            // The cast assumes the module setting is a StyleModuleSetting; any other type throws
            // ClassCastException here and in the tap handlers.
            final StyleModuleSetting moduleSetting = (StyleModuleSetting) getModuleSetting();
            onShowArtSettingChanged(moduleSetting.isShowArt());
            onUseAccentColorChanged(moduleSetting.isUseAccentColorAsLast());
            onClickTitleActionChanged(moduleSetting);
        }
    }

    private void onShowArtSettingChanged(final boolean show) {
        onSettingChanged(mTvShowArt, show);
    }

    private void onUseAccentColorChanged(final boolean useColor) {
        onSettingChanged(mTvUseAccentColor, useColor);
    }

    /**
     * Shared by both toggles: the drawables always follow the flag, while text uses the primary
     * color when on and the secondary color when off. Without a current theme only the drawables
     * change.
     */
    private void onSettingChanged(final TextView tv, final boolean on) {
        XThemeManager.getInstance().applyThemeForTextViewDrawables(on, tv);
        final XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null) {
            if (on)
                XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), tv);
            else
                XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), tv);
        }
    }

    private void onClickTitleActionChanged(final DefaultModuleSetting moduleSetting) {
        // The row text is the click_title_then_ format filled with the current action's display
        // label, which is resolved against the activity.
        mTvClickTitle.setText(getString(R.string.click_title_then_, moduleSetting.getDisplayTitleAction(getActivity())));
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        mTvShowArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StyleModuleSetting moduleSetting = (StyleModuleSetting) getModuleSetting();
                // Flip the flag, then read back the stored value for the repaint, so the row shows
                // what the setting actually holds.
                moduleSetting.setShowArt(!moduleSetting.isShowArt());
                onShowArtSettingChanged(moduleSetting.isShowArt());
                requestSyncSetting();
                // Unlike the title action, this toggle also notifies listeners, so the player can
                // react to it.
                notifyQuickSettingChanged(QUICK_SETTING_DEF_SHOW_ART);
            }
        });

        mTvUseAccentColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StyleModuleSetting moduleSetting = (StyleModuleSetting) getModuleSetting();
                moduleSetting.setUseAccentColorAsLast(!moduleSetting.isUseAccentColorAsLast());
                onUseAccentColorChanged(moduleSetting.isUseAccentColorAsLast());
                requestSyncSetting();
                notifyQuickSettingChanged(QUICK_SETTING_STYLE_USE_ACCENT_COLOR);
            }
        });

        mTvClickTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DefaultModuleSetting moduleSetting = (DefaultModuleSetting) getModuleSetting();
                // Advances to the next title action, and the row label is rebuilt from the new
                // value before syncing.
                moduleSetting.nextTitleAction();
                onClickTitleActionChanged(moduleSetting);
                requestSyncSetting();
            }
        });
    }
}
