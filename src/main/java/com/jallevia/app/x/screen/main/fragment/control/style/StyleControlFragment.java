/*
 * The player control screen for the style theme module. It keeps the default control behaviour but
 * uses its own layout, has no solid background, and colors the total-time label with the theme's
 * secondary text color.
 */
package com.jallevia.app.x.screen.main.fragment.control.style;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class StyleControlFragment extends DefaultPlayerControlFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player_control_style;
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initExtraViews() {

    }

    @Override
    protected void setupExtraViews() {

    }

    @Override
    protected boolean isUIReady() {
        // The UI counts as ready only once the play button exists and its animation has finished.
        return mIbPlay != null && !mIbPlay.isAnim();
    }

    @Override
    public int getModuleId() {
        return XThemeModule.THEME_MODULE_STYLE;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            // This runs after the base theming, so the secondary text color is the last color set
            // on the total-time label.
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvTotalTime);
        }
    }

    @Override
    protected boolean useSolidBackground() {
        return false;
    }
}
