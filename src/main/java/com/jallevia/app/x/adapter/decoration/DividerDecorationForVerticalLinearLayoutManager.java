/*
 * Reserves mHeight pixels below each row that is not the last adapter item and paints mDivider
 * across that gap, from the list's left padding to its right padding. getItemOffsets and onDraw
 * both ask isLast, so the reserved space and the drawn dividers stay in step.
 */
package com.jallevia.app.x.adapter.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider under every row of a vertical list except the last one, in the space it
 * reserves below the row.
 */
public class DividerDecorationForVerticalLinearLayoutManager extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mHeight;

    public DividerDecorationForVerticalLinearLayoutManager(Drawable divider, int height) {
        mDivider = divider;
        mHeight = height;
    }

    /**
     * A row with no adapter or no adapter position (for example, one being removed) also counts as
     * last, so it gets no gap and no divider. With 5 items, position 4 and above are last.
     */
    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        return adapter == null || position == RecyclerView.NO_POSITION
                || position >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isLast(view, parent)) {
            outRect.bottom = mHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the row's translation makes the divider follow rows while they animate.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + mHeight);
            mDivider.draw(c);
        }
    }
}
