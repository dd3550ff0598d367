/*
 * Adapts ImageView to IImageDisplayable, so loaders can push either a decoded bitmap or a drawable
 * resource id through one interface. Each constructor only forwards to ImageView's matching one.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jallevia.app.x.loader.image.IImageDisplayable;

/**
 * Image view that image loaders can hand a bitmap or a resource id to.
 */
public class MyImageView extends ImageView implements IImageDisplayable {
    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setImageDisplayable(Bitmap b) {
        setImageBitmap(b);
    }

    /**
     * An int argument selects this overload rather than the bitmap one, so the id is shown as a
     * resource.
     */
    @Override
    public void setImageDisplayable(int resId) {
        setImageResource(resId);
    }
}
