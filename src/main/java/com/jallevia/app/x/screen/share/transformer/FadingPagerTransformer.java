/*
 * Tints the background of EmptyFadeFragment.EmptyView pages with a fixed RGB color whose opacity
 * grows as the page moves away from center; other pages are left as they are.
 */
package com.jallevia.app.x.screen.share.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jallevia.app.x.screen.share.EmptyFadeFragment;

public class FadingPagerTransformer implements ViewPager.PageTransformer {

    private int mColor = 0;

    public FadingPagerTransformer() {
        super();
    }

    public FadingPagerTransformer(int color) {
        super();

        mColor = color;
    }

    @Override
    public void transformPage(View page, float position) {
        if ((page instanceof EmptyFadeFragment.EmptyView) == false) {
            return;
        }

        // Pages more than one page away keep whatever background they last received.
        if (position < -1 || position > 1) {
            return;
        }

        float delta = Math.abs(position);
        // Position -0.5 gives alpha 127, which the shift then places in the top byte.
        int alpha = (int)(255 * delta);
        alpha = alpha << 24;

        // Drops any alpha in the supplied color so only the computed alpha applies.
        int color = mColor & 0xffffff;

        page.setBackgroundColor(alpha | color);
    }
}
