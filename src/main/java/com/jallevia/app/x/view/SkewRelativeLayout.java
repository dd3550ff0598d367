/*
 * Draws this layout's children on a skewed canvas. Each setter stores its factor and invalidates,
 * so the next draw applies it.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SkewRelativeLayout extends RelativeLayout {
    private float mSkewX;
    private float mSkewY;

    public SkewRelativeLayout(Context context) {
        super(context);
    }

    public SkewRelativeLayout(Context context,
                    AttributeSet attrs) {
        super(context, attrs);
    }

    public SkewRelativeLayout(Context context,
                    AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SkewRelativeLayout(Context context,
                    AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The skew covers only the children, since it is applied to the canvas inside
        // dispatchDraw. With skewX 0.5, a point at y = 100 moves 50 pixels right. Touch handling
        // still uses the unskewed child positions.
        canvas.skew(mSkewX, mSkewY);
        super.dispatchDraw(canvas);
    }

    public void setSkewX(float skewX) {
        mSkewX = skewX;
        invalidate();
    }

    public float getSkewX() {
        return mSkewX;
    }

    public void setSkewY(float skewY) {
        mSkewY = skewY;
        invalidate();
    }

    public float getSkewY() {
        return mSkewY;
    }

    /**
     * Sets both factors with a single invalidate.
     */
    public void setSkew(float x, float y) {
        mSkewX = x;
        mSkewY = y;
        invalidate();
    }
}
