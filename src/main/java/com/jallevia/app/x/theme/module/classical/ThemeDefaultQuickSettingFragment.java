/*
 * Quick-setting panel for the default theme with three rows: show album art, blur-edge art, and
 * the action taken when the song title is tapped. Each row reads and edits the
 * DefaultModuleSetting held by the current theme module. Each of the two toggles flips its flag,
 * restyles its row, requests a background save and notifies the player activity with the matching
 * command. The title row moves to the next action and saves. The casts assume the current theme
 * module holds a DefaultModuleSetting.
 */
package com.jallevia.app.x.theme.module.classical;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.QuickSettingFragment;

public class ThemeDefaultQuickSettingFragment extends QuickSettingFragment {
    private TextView mTvShowArt, mTvFillArt, mTvClickTitle;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_module_setting_default;
    }

    @Override
    public int getItemLine() {
        // Reports one line of items, where the base class reports 0.
        return 1;
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvShowArt = (TextView) findViewById(R.id.tv_qs_show_album_art);
        mTvClickTitle = (TextView) findViewById(R.id.tv_qs_click_song_title);
        mTvFillArt = (TextView) findViewById(R.id.tv_qs_blur_edge_art);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            // The rows are restyled after the whole-view theming, so the on/off styling below is
            // applied last.
            XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), mRootView);
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);

            // Throws ClassCastException if the current theme module holds any other setting type.
            DefaultModuleSetting moduleSetting = (DefaultModuleSetting) getModuleSetting();
            onShowArtSettingChanged(moduleSetting.isShowArt());
            onFillArtSettingChanged(moduleSetting.isBlurEdgeArt());
            onClickTitleActionChanged(moduleSetting);
        }
    }

    private void onShowArtSettingChanged(boolean isShow) {
        onSettingChanged(mTvShowArt, isShow);
    }

    private void onFillArtSettingChanged(boolean isFill) {
        onSettingChanged(mTvFillArt, isFill);
    }

    private void onSettingChanged(TextView tv, boolean isOn) {
        // The drawable state follows the flag even without a theme, but the text color needs one:
        // on uses the primary text color, off the secondary.
        XThemeManager.getInstance().applyThemeForTextViewDrawables(isOn, tv);
        XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null) {
            if (isOn) {
                XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), tv);
            } else {
                XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), tv);
            }
        }
    }

    private void onClickTitleActionChanged(DefaultModuleSetting setting) {
        // Fills the R.string.click_title_then_ template with the setting's display text for its
        // current action.
        mTvClickTitle.setText(getString(R.string.click_title_then_, setting.getDisplayTitleAction(getActivity())));
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        mTvShowArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultModuleSetting setting = (DefaultModuleSetting) getModuleSetting();

                // Flips the shared setting in place and then restyles from the new value, so the
                // row shows the value that will be saved.
                setting.setShowArt(!setting.isShowArt());
                onShowArtSettingChanged(setting.isShowArt());

                // The save runs asynchronously; the notification follows at once and carries
                // QUICK_SETTING_DEF_SHOW_ART (1) to the player activity.
                requestSyncSetting();
                notifyQuickSettingChanged(QUICK_SETTING_DEF_SHOW_ART);
            }
        });

        mTvFillArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultModuleSetting setting = (DefaultModuleSetting) getModuleSetting();

                setting.setBlurEdgeArt(!setting.isBlurEdgeArt());
                // Same flow as the art toggle, ending with QUICK_SETTING_DEF_BLUR_EDGE_ART (2).
                onFillArtSettingChanged(setting.isBlurEdgeArt());

                requestSyncSetting();
                notifyQuickSettingChanged(QUICK_SETTING_DEF_BLUR_EDGE_ART);
            }
        });

        mTvClickTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultModuleSetting setting = (DefaultModuleSetting) getModuleSetting();

                // Advances to the next title action; this row changes only the label and the saved
                // setting, and sends no quick-setting command.
                setting.nextTitleAction();
                onClickTitleActionChanged(setting);

                requestSyncSetting();
            }
        });
    }
}
