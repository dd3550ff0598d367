/*
 * Shows the settings screen as the second of two pager pages. The empty first page acts as a
 * swipe-away backdrop, and settling on it finishes the activity. Page transitions fade using the
 * theme's dialog color, and theme module changes are forwarded to every BaseFragment the fragment
 * manager holds.
 */
package com.jallevia.app.x.screen.setting;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseBillingActivity;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.screen.setting.fragment.SettingContainerFragment;
import com.jallevia.app.x.screen.share.EmptyFadeFragment;
import com.jallevia.app.x.screen.share.transformer.FadingPagerTransformer;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.util.Util;

import java.util.List;

public class SettingActivity extends BaseBillingActivity {
    private ViewPager mPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new SettingPagerAdapter(getSupportFragmentManager()));
        // Starting on page 1 puts the settings in view, with the empty page to the left ready to
        // be swiped to.
        mPager.setCurrentItem(1);
    }

    private void applyPageTransformer(XTheme xTheme) {
        // With no theme the transformer gets 0 as its fade color.
        int fadeColor = 0;
        if (xTheme != null) {
            fadeColor = xTheme.getDialogColor();
        }

        mPager.setPageTransformer(false, new FadingPagerTransformer(fadeColor));
    }

    @Override
    protected void setupViews() {
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Checking only once scrolling has settled avoids finishing mid-swipe or while the
                // user drags back to the settings page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (mPager.getCurrentItem() == 0) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            }
        });
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        // The transformer is rebuilt on each theme application so its fade color follows the
        // current theme.
        applyPageTransformer(xTheme);
    }

    @Override
    public void onXThemeModuleChanged(XThemeModule xThemeModule) {
        super.onXThemeModuleChanged(xThemeModule);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            // Each BaseFragment the manager holds, including the pager pages, is told about the
            // new module.
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeModuleChanged(xThemeModule);
                }
            }
        }
    }

    /**
     * An inner class, so getItem can read the enclosing activity's intent.
     */
    class SettingPagerAdapter extends FragmentPagerAdapter {

        public SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new EmptyFadeFragment();
                    break;
                case 1:
                    fragment = new SettingContainerFragment();
                    // The activity's intent extras become the settings fragment's arguments.
                    fragment.setArguments(getIntent().getExtras());
                    break;
                default:
                    // Unreachable while getCount returns 2.
                    fragment = null;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
