/*
 * Shows a bitmap as a blurred image that cross-fades in over the one already on screen. setup
 * cancels any pending blur and blurs the new bitmap on the thread pool. The result arrives on the
 * main thread and goes to setImageBitmap. setImageBitmap loads the hidden view and fades alphas
 * over 150 ms. When the fade completes, the two image views swap roles, so the view fields always
 * name the front and back view.
 */
package com.jallevia.app.x.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.renderscript.RenderScript;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.helper.ImageEffectHelper;

public class MyImageSwitcher extends FrameLayout {
    /**
     * mIvCurrent is the view on screen. mIvNext gets the incoming bitmap and fades in over it; the
     * two swap when a fade reaches 1.
     */
    private ImageView mIvCurrent;
    private ImageView mIvNext;

    /**
     * Kept so a newer image can cancel a fade still in progress.
     */
    private ValueAnimator mAnimator;

    private Bitmap mBitmapCurrent;
    private Bitmap mBitmapNext;

    /**
     * Cancelled by setup, so a blur of an older bitmap never reaches onPostExecute after a newer
     * one starts, because cancelled AsyncTasks skip onPostExecute.
     */
    private AsyncTask<Bitmap, Bitmap, Bitmap> mBlurTask;

    public MyImageSwitcher(Context context) {
        super(context);

        init();
    }

    public MyImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MyImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MyImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        // With a root passed, inflate attaches the layout to this frame and returns the frame
        // itself. The lookups below therefore search the inflated children.
        View v = LayoutInflater.from(getContext()).inflate(
                        R.layout.layout_image_switcher, this);
        mIvCurrent = (ImageView) v.findViewById(R.id.iv_current);
        mIvNext = (ImageView) v.findViewById(R.id.iv_next);
    }

    public void setup(final Bitmap bitmap) {
        if(mBlurTask != null) {
            mBlurTask.cancel(true);
        }

        // Read here for RenderScript.create in the background task.
        final Context context = getContext();
        mBlurTask = new AsyncTask<Bitmap, Bitmap, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                // Each task has its own RenderScript context and destroys it when its blur ends.
                RenderScript renderScript = null;
                try {
                    renderScript = RenderScript.create(context);
                    return ImageEffectHelper.blurImage(bitmap, renderScript, 5.0f);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(renderScript != null) {
                        renderScript.destroy();
                    }
                }
                // On failure null is posted, and onPostExecute keeps the image shown.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap blurred) {
                // Skips the update when the view has no context, or when the blur of a bitmap
                // failed (null only stands for no image when no bitmap was given).
                if (getContext() == null || (blurred == null && bitmap != null)) return;

                setImageBitmap(blurred);
                // Cleared only once a result is shown. After an early return the finished task
                // stays referenced, and cancelling a finished task does nothing.
                mBlurTask = null;
            }

        };

        // The thread pool lets blurs run alongside other AsyncTasks instead of queuing on the
        // serial default executor.
        mBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void playAnim(Bitmap img1, Bitmap img2) {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(150);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();

            }
        });

        anim.start();
    }

    /**
     * The bitmap goes into the hidden view first. Then both alphas are driven from one 0-to-1
     * value on a decelerating curve.
     */
    public void setImageBitmap(Bitmap bitmap) {
        mIvNext.setImageBitmap(bitmap);

        // A cancelled fade never reaches value 1, so no swap happens. The new bitmap, already
        // placed in mIvNext above, restarts the fade from alpha 0.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(150);

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();
                // At value 0.4 the next view's alpha is (int)(255*0.4) = 102 and the current
                // view's is (int)(255*0.6) = 153.
                mIvNext.setImageAlpha((int) (255 * value));
                mIvCurrent.setImageAlpha((int) (255 * (1-value)));

                // once fully faded in, the next view becomes the current one
                if (value >= 1) {
                    ImageView temp = mIvCurrent;
                    mIvCurrent = mIvNext;
                    mIvNext = temp;
                }
            }
        });

        mAnimator.start();
    }
}
