/*
 * An ImageView that reports each new image to an optional OnNewImageSetListener, together with the
 * sweep colours and last colour stored on it through the setters. The view never reads those two
 * values itself; it only passes them along with each image.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MainBackgroundImageView extends ImageView {
    private OnNewImageSetListener mOnNewImageSetListener;
    private int[] mSweepColors;
    private int mLastColor;

    public MainBackgroundImageView(Context context) {
        super(context);
    }

    public MainBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MainBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface OnNewImageSetListener {
        public void onImageSet(Bitmap bitmap, int[] sweepColors, int lastColor);
    }

    public OnNewImageSetListener getOnNewImageSetListener() {
        return mOnNewImageSetListener;
    }

    public void setOnNewImageSetListener(OnNewImageSetListener onNewImageSetListener) {
        this.mOnNewImageSetListener = onNewImageSetListener;
    }

    public int[] getSweepColors() {
        return mSweepColors;
    }

    public void setSweepColors(int[] sweepColors) {
        // Stored as given rather than copied, so later changes to the array show up in the next
        // listener call.
        mSweepColors = sweepColors;
    }

    public int getLastColor() {
        return mLastColor;
    }

    public void setLastColor(int lastColor) {
        mLastColor = lastColor;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The listener runs after the superclass has taken the image, so the view already shows it
        // when the listener is called.
        super.setImageBitmap(bm);
        if (mOnNewImageSetListener != null) {
            mOnNewImageSetListener.onImageSet(bm, mSweepColors, mLastColor);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mOnNewImageSetListener != null) {
            // A resource is never decoded into a Bitmap here, so the listener receives null as the
            // bitmap.
            mOnNewImageSetListener.onImageSet(null, mSweepColors, mLastColor);
        }
    }
}
