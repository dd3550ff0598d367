/*
 * Draws its bitmap, scaled to the view, through a bitmap shader as an oval, which is a circle when
 * the view is square, and turns it like a dial to edit a long progress from 0 to mMax. Touch
 * events turn the finger position into a clockwise angle from the top. Each move calls rotate,
 * which turns the angle change into progress, clamps it, turns the canvas matrix and notifies the
 * OnRotatedListener; lifting the finger reports onFinished. setProgress rotates from code to an
 * absolute angle but does nothing while mTouching is set, and a bitmap given before the view has a
 * size waits for onSizeChanged.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import vn.norvavan.support.util.Converter;

public class CircleProgressImageView extends MainBackgroundImageView {
    private BitmapShader mBitmapShader;
    private Paint mPaint;
    private Paint mCirclePaint;
    private Paint mCircleStrokePaint;
    private RectF mRect = new RectF();
    /**
     * The bitmap scaled to the view size once the view has a size; before that it holds the
     * caller's bitmap unscaled.
     */
    private Bitmap mBitmap;
    /**
     * False while mBitmap is waiting for a non-zero size, which makes onSizeChanged run
     * setImageBitmap again.
     */
    private boolean mHasSetup;
    /**
     * Rotation about the view centre applied before drawing; drag steps add to it, while
     * code-driven updates replace it.
     */
    private Matrix mCanvasMatrix;
    private Matrix mImgMatrix;
    private float mCircleRadius;
    private long mProgress;
    private long mMax;
    private boolean mTouching;
    private OnRotatedListener mOnRotatedListener;
    /**
     * Reference angle in degrees, clockwise from the top, 0 to 360; each rotate step is measured
     * from it and then replaces it.
     */
    private double mStartAngle;

    public CircleProgressImageView(Context context) {
        super(context);
        init();
    }

    public CircleProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleProgressImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mImgMatrix = new Matrix();
        mCanvasMatrix = new Matrix();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        mCircleStrokePaint = new Paint();
        mCircleStrokePaint.setAntiAlias(true);
        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleStrokePaint.setStrokeWidth(Converter.dpToPx(getContext(), 7));
    }

    private void circleImage() {
        // CLAMP only matters outside the bitmap, and since setImageBitmap scales the bitmap to
        // exactly the view size, the shader lines up with mRect.
        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mBitmapShader);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, h);
        // The integer division happens before the float conversion, so widths of 550 and 560 both
        // give 50.
        mCircleRadius = w / 11;

        // A bitmap set while the view had no size is applied now that getWidth and getHeight are
        // known.
        if (!mHasSetup) {
            setImageBitmap(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            super.onDraw(canvas);
        } else {
            if (mPaint != null) {
                // The rotation is applied first, and corner radii of half the width and half the
                // height make the filled rectangle an oval.
                canvas.concat(mCanvasMatrix);
                canvas.drawRoundRect(mRect, getWidth() / 2, getHeight() / 2, mPaint);
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Without a size the bitmap cannot be scaled, so it is only stored and the superclass is
        // not told yet.
        if (getWidth() == 0 || getHeight() == 0) {
            mBitmap = bm;
            mHasSetup = false;
        } else {
            if (bm != null) {
                mBitmap = Bitmap.createScaledBitmap(bm, getWidth(), getHeight(), true);
                circleImage();
            } else {
                mBitmap = null;
            }
            // The superclass gets the scaled bitmap or null, so MainBackgroundImageView's listener
            // sees the bitmap that is drawn.
            super.setImageBitmap(mBitmap);
            mHasSetup = true;
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Decoding to a Bitmap sends resources through the same scaling and shader path as
        // setImageBitmap.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch-down angle becomes the reference, so the first move step is measured
                // from where the finger landed.
                mStartAngle = getAngle(event.getX(), event.getY());
                mTouching = true;
                break;

            case MotionEvent.ACTION_MOVE:
                double currentAngle = getAngle(event.getX(), event.getY());
                rotate(currentAngle);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                if (mOnRotatedListener != null) {
                    mOnRotatedListener.onFinished(mProgress, true);
                }
                break;
        }

        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Gives degrees clockwise from straight up around the view centre, with y flipped to point up:
     * right of centre gives acos(0) = 90, straight below gives 90 - asin(-1) = 180, left of centre
     * gives 270 + asin(0) = 270.
     */
    private double getAngle(double xTouch, double yTouch) {
        double x = xTouch - getWidth() / 2d;
        double y = getHeight() - yTouch - getHeight() / 2d;
        double angle = 0;

        int quadrant = getQuadrant(x, y);
        switch (quadrant) {
            case 1:
                angle = Math.acos(y / Math.hypot(x, y)) * 180 / Math.PI;
                break;
            case 2:
                angle = 270 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
                break;
            case 3:
                angle = 360 - Math.acos(y / Math.hypot(x, y)) * 180 / Math.PI;
                break;
            case 4:
                angle = 90 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
                break;
        }
        return angle;
    }

    private int getQuadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    public void rotate(double deg) {
        rotate(deg, true);
    }

    public void rotate(double deg, boolean fromUser) {
        // A step over 180 degrees means the finger crossed the top, so it is cut back: reference
        // 10 and new angle 350 give 340, which is replaced by -10.
        float angle = (float) (deg - mStartAngle);
        if (Math.abs(angle) > 180) {
            if (angle > 0) {
                angle = (float) -mStartAngle;
            } else {
                angle = (float) (360 - mStartAngle);
            }
        }
        // Progress moves by the step's share of a full turn, e.g. mMax 3600 and a 5 degree step
        // add 50; the compound assignment truncates the float sum back to a long.
        mProgress += (mMax * angle / 360f);
        // At either end the step is zeroed, so the image stops turning while progress stays
        // clamped.
        if (mProgress < 0) {
            mProgress = 0;
            angle = 0;
        }
        if (mProgress > mMax) {
            mProgress = mMax;
            angle = 0;
        }

        // From code the angle is rebuilt from progress alone and set absolutely, e.g. progress 900
        // of 3600 gives 90 degrees.
        if (!fromUser) {
            deg = mProgress * 360f / mMax;
            mCanvasMatrix.setRotate((float) deg, getWidth() / 2, getHeight() / 2);
        } else {
            mCanvasMatrix.postRotate(angle, getWidth() / 2, getHeight() / 2);
        }

        if (mOnRotatedListener != null) {
            mOnRotatedListener.onRotated(mProgress, fromUser);
        }
        // The reference becomes the finger angle after a drag step, or the progress angle after a
        // code update.
        mStartAngle = deg;
        invalidate();
    }

    public void rotateByProgress(double deg) {
        if (!mTouching) {
            rotate(deg, false);
        }
    }

    public void setMax(long max) {
        mMax = max;
    }

    public synchronized void setProgress(long progress) {
        // mStartAngle is passed so the computed step is zero; the rotation then comes only from
        // the new progress. While the user drags, the dragged progress stays.
        if (!mTouching) {
            mProgress = progress;
        }
        rotateByProgress(mStartAngle);
    }

    public OnRotatedListener getOnRotatedListener() {
        return mOnRotatedListener;
    }

    public void setOnRotatedListener(OnRotatedListener onRotatedListener) {
        mOnRotatedListener = onRotatedListener;
    }

    public boolean isTouching() {
        return mTouching;
    }

    public void setTouching(boolean touching) {
        mTouching = touching;
    }

    /**
     * Reapplying the current progress resets the matrix absolutely with setRotate, which clears
     * drift built up by relative drag steps; it does nothing while touching.
     */
    public void resolveWrongPosition() {
        setProgress(mProgress);
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int circleColor) {
        // Keeps the RGB of the given colour and replaces its alpha, 0x8C for the fill paint and
        // 0xAA for the stroke paint.
        mCircleColor = circleColor & 0x00FFFFFF | 0x8C000000;
        mCirclePaint.setColor(mCircleColor);
        mCircleStrokePaint.setColor(circleColor & 0x00FFFFFF | 0xAA000000);
        invalidate();
    }

    private int mCircleColor;

    /**
     * Values are the long progress passed as double; onRotated fires on every rotate call, and
     * onFinished fires when the finger lifts or the gesture is cancelled.
     */
    public interface OnRotatedListener {
        public abstract void onRotated(double value, boolean fromUser);

        public abstract void onFinished(double value, boolean fromUser);
    }
}
