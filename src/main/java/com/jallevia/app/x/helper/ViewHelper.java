package com.jallevia.app.x.helper;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Small drawable and background helpers for views built in code.
 */
public class ViewHelper {
    /**
     * A filled circle with an intrinsic size, so it can be used as a compound drawable.
     */
    public static Drawable createCircleDrawable(int size, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setSize(size, size);
        return drawable;
    }

    /**
     * Sets the theme's selectableItemBackground as the view's background.
     */
    public static void setSelectableItemBackground(View view) {
        TypedArray a = view.getContext().obtainStyledAttributes(
                new int[]{android.R.attr.selectableItemBackground});
        view.setBackground(a.getDrawable(0));
        a.recycle();
    }
}
