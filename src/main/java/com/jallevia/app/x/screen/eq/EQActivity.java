/*
 * Hosts a two-page swipe pager: page 0 is the equalizer and page 1 is the bass-boost control. The
 * pages are laid out so the neighbouring pages peek in from the sides, with a cover-flow
 * transform. The root is tinted with the theme's background colour at a fixed translucency. The
 * activity also keeps the popup that EQFragment opens, and asks Setting to sync each time the
 * screen pauses so edits made in either page are handed over.
 */
package com.jallevia.app.x.screen.eq;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.screen.eq.fragment.BassBoostFragment;
import com.jallevia.app.x.screen.eq.fragment.EQFragment;
import com.jallevia.app.x.screen.share.transformer.CoverFlowTransformer;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.LinePopupWindow;

import vn.norvavan.support.util.Converter;

public class EQActivity extends BasePlayerActivity {
    private ViewPager mPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_eq;
    }

    @Override
    protected void initViews() {
        super.initViews();

        mPager = (ViewPager) findViewById(R.id.pager);

        // The pager's side padding shows part of each neighbouring page, and the negative margin
        // of half that padding pulls pages together; at a density of 2, padding is 48px and the
        // margin is -24px.
        int ppPadding = (int) Converter.dpToPx(this, 24F);
        mPager.setPadding(ppPadding, 0, ppPadding, 0);
        mPager.setPageMargin(-ppPadding / 2);
        // The transformer is given the same padding so its effect matches the visible page offset.
        mPager.setPageTransformer(false, new CoverFlowTransformer(ppPadding));

        mPager.setAdapter(new EQAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);

        // Only the alpha byte is replaced, never blended; a background of 0xFF123456 is drawn as
        // 0xDC123456.
        if (xTheme != null) {
            View view = findViewById(R.id.layout_root);

            // Keep the theme's background color with a fixed translucency
            view.setBackgroundColor((xTheme.getBackgroundColor() & 0xFFFFFF) | 0xDC000000);
        }
    }

    /**
     * Called by EQFragment after it shows its preset popup, so the inherited field always refers
     * to the most recent popup and replaces any earlier one.
     */
    public void setLinePopupWindow(LinePopupWindow linePopupWindow) {
        mLinePopupWindow = linePopupWindow;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the application context because the sync request can outlive this activity
        // instance.
        Setting.getInstance().requestSyncSetting(getApplicationContext());
    }

    /**
     * Maps position 0 to EQFragment and position 1 to BassBoostFragment; getCount keeps positions
     * inside those two, so getItem never returns its null default.
     */
    class EQAdapter extends FragmentPagerAdapter {
        public EQAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BasePlayerFragment fragment = null;

            switch (position) {
                case 0:
                    fragment = new EQFragment();
                    break;
                case 1:
                    fragment = new BassBoostFragment();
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
