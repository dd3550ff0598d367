/*
 * A theme settings page with a summary line naming the current theme module and theme, plus two
 * entries that open the theme and colour chooser dialogs. The summary is filled in initViews. It
 * is refreshed whenever onXThemeChanged or onXThemeModuleChanged fires, so a choice made in either
 * dialog shows without rebuilding the page.
 */
package com.jallevia.app.x.screen.setting.fragment.theme;

import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.dialog.ColorChooserDialog;
import com.jallevia.app.x.dialog.ThemeChooserDialog;
import com.jallevia.app.x.screen.setting.fragment.SettingFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class ThemeChooserFragment extends SettingFragment {
    private TextView mTvCurSetting;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_theme;
    }

    @Override
    protected void initViews() {
        // The view is looked up in initViews so the summary can be filled at once. Calling
        // updateCurrentSettingUI before this lookup would do nothing.
        mTvCurSetting = (TextView) findViewById(R.id.tv_current_theme_info);
        updateCurrentSettingUI();
    }

    private void updateCurrentSettingUI() {
        XTheme theme = XThemeManager.getInstance().getTheme();
        // With no current theme, or before the view exists, the text is left unchanged rather than
        // failing.
        if (theme != null && mTvCurSetting != null) {
            // The format takes the module name first and the theme's display name second.
            mTvCurSetting.setText(getString(R.string.current_theme_, XThemeManager.getInstance().getThemeModule().getName(),
                    theme.getDisplayName(getContext())));
        }
    }

    @Override
    protected void setupViews() {
        View view = findViewById(R.id.layout_change_theme);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openThemeChooserDialog();
                }
            });
        }

        view = findViewById(R.id.layout_change_color);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openColorChooserDialog();
                }
            });
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.theme);
    }

    private void openThemeChooserDialog() {
        ThemeChooserDialog dialog = new ThemeChooserDialog();
        // Each click creates a new dialog, shown through the child manager under a fixed tag.
        dialog.show(getChildFragmentManager(), "ThemeChooserDialog");
    }

    private void openColorChooserDialog() {
        ColorChooserDialog dialog = new ColorChooserDialog();
        dialog.show(getChildFragmentManager(), "ColorChooserDialog");
    }

    @Override
    protected void onXThemeChanged(XTheme theme) {
        super.onXThemeChanged(theme);
        // Keeps the summary line in step with a theme picked in the dialog.
        updateCurrentSettingUI();
    }

    @Override
    public void onXThemeModuleChanged(XThemeModule xThemeModule) {
        super.onXThemeModuleChanged(xThemeModule);
        updateCurrentSettingUI();
    }
}
