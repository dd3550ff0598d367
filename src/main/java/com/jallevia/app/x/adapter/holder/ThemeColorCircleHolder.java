/*
 * Draws one theme choice as two circles. The big circle is filled with the theme's primary color
 * and outlined in its primary icon color, and the small circle is filled with its accent color.
 * Each circle is an oval GradientDrawable whose size comes from a dimension resource.
 */
package com.jallevia.app.x.adapter.holder;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.theme.ThemeColorItem;

import vn.norvavan.support.util.Converter;

public class ThemeColorCircleHolder extends XViewHolder {
    private ImageView mViewBig;
    private ImageView mViewSmall;

    public ThemeColorCircleHolder(View itemView) {
        super(itemView);
    }

    public ThemeColorCircleHolder(OnViewHolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mViewBig = (ImageView) findViewById(R.id.view_big_circle);
        mViewSmall = (ImageView) findViewById(R.id.view_small_circle);
        // Only the big circle registers this holder as its click listener. The small circle and
        // the row itself do not.
        mViewBig.setOnClickListener(this);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);
        // Other item types leave both images as they were.
        if (item instanceof ThemeColorItem) {
            final ThemeColorItem colorItem = (ThemeColorItem) item;
            mViewBig.setImageDrawable(createBigCircleDrawable(colorItem.getTheme().getPrimaryColor(),
                    colorItem.getTheme().getPrimaryIconColor()));
            mViewSmall.setImageDrawable(createSmallCircleDrawable(colorItem.getTheme().getAccentColor()));
        }
    }

    /**
     * The second parameter becomes the outline color, and setItemData passes the theme's primary
     * icon color into it.
     */
    private Drawable createBigCircleDrawable(int color, int accentColor) {
        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.theme_color_size_big);
        return createDrawable(size, color, accentColor);
    }

    private Drawable createSmallCircleDrawable(int color) {
        int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.theme_color_size_small);
        // Passing 0 as the stroke color means the small circle has no outline.
        return createDrawable(size, color, 0);
    }

    private Drawable createDrawable(int size, int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        // Setting the size gives the drawable an intrinsic width and height, which the ImageView
        // can use when measuring.
        drawable.setSize(size, size);
        drawable.setColor(color);
        // 0 is the "no outline" marker, so fully transparent black cannot be requested as a
        // stroke. Any other value draws an outline 1dp wide, converted to pixels for the current
        // screen density.
        if (strokeColor != 0) {
            drawable.setStroke((int) Converter.dpToPx(itemView.getContext(), 1), strokeColor);
        }
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }
}
