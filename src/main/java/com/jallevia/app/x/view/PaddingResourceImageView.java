/*
 * Pads this image view differently for resource images and bitmaps. A drawable resource is inset
 * by twice margin_large on every side, while a bitmap fills the view with zero padding. Setting a
 * non-null bitmap also removes any image tint.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.jallevia.app.x.R;

public class PaddingResourceImageView extends MyImageView {
    public PaddingResourceImageView(Context context) {
        super(context);
    }

    public PaddingResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaddingResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PaddingResourceImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setImageDisplayable(Bitmap bitmap) {
        setPadding(
                        0,
                        0,
                        0,
                        0
        );

        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDisplayable(int id) {
        // The cast binds before the multiply: a 12.5px dimension becomes 12, then 24, not 25.
        int padding = (int) getResources().getDimension(R.dimen.margin_large) * 2;
        setPadding(
                        padding,
                        padding,
                        padding,
                        padding
        );
        setImageResource(id);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A non-null bitmap drops the tint list so the tint does not colour the bitmap. Null keeps
        // the current tint.
        super.setImageBitmap(bm);

        if (bm != null) {
            setImageTintList(null);
        }
    }
}
