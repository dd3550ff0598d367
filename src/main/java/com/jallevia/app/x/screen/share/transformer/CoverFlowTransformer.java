/*
 * Gives ViewPager pages a cover-flow look by scaling and fading each page by its distance from the
 * centered slot. Position is first shifted by the padding as a fraction of page width.
 */
package com.jallevia.app.x.screen.share.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CoverFlowTransformer implements ViewPager.PageTransformer {
    private float MIN_SCALE = 0.85f;
    private float MAX_SCALE = 0.95f;
    private float MIN_ALPHA = 0.25f;
    private float MAX_ALPHA = 1f;

    private int mPadding;

    public CoverFlowTransformer(int padding) {
        mPadding = padding;
    }

    @Override
    public void transformPage(View view, float position) {
        final int pagerWidth = view.getWidth();
        // Moves the reference point by padding/width: padding 100 on a 400-wide page shifts by
        // 0.25, so a page at position 0.25 counts as centered (offset 0).
        final float offsetPercent = position - mPadding * 1.0f / pagerWidth;

        // These minimum values stay on pages more than one page away from the shifted center.
        view.setScaleX(MIN_SCALE);
        view.setScaleY(MIN_SCALE);
        view.setAlpha(MIN_ALPHA);

        if (offsetPercent >= -1.0f && offsetPercent <= 1.0f) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            final float absPos = Math.abs(offsetPercent);
            // Scale falls linearly from 0.95 at center to 0.85 at one page away: an offset of 0.5
            // gives 0.95 - 0.10 * 0.5 = 0.90.
            final float scaleFactor = MAX_SCALE - (MAX_SCALE - MIN_SCALE) * absPos;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its offset.
            final float alphaFactor = Math.max(MIN_ALPHA, 1 - Math.abs(offsetPercent));
            // At offset 0.5 the alpha is 0.5; from offset 0.75 onward it stays at the 0.25 floor.
            view.setAlpha(alphaFactor);
        }
    }
}
