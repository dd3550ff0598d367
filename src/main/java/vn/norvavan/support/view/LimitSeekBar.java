/*
 * A horizontal range selector with two thumbs, a lower and an upper value kept between 0 and
 * mMaxValue. onSizeChanged places each thumb's square hit rectangle from its current value and the
 * view width. onDraw draws the lines outside and between the thumbs, plus any thumb bitmaps.
 * onTouchEvent chooses the thumb to drag on ACTION_DOWN, or from the first move's direction if
 * that is unclear, then turns each move's x into a value, moves that thumb and reports through the
 * listener. ACTION_UP reports both final values.
 */
package vn.norvavan.support.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import vn.norvavan.support.util.Converter;

public class LimitSeekBar extends View {
    /**
     * Which thumb the current gesture drags. NONE means no thumb has been chosen yet.
     */
    private static final int TOUCH_TYPE_MIN = 1;
    private static final int TOUCH_TYPE_MAX = 2;
    private static final int TOUCH_TYPE_NONE = 0;
    private Bitmap mBmMin;
    private Bitmap mBmMax;

    public interface OnLimitSeekBarChanged {
        void onMinValueChanged(int min);

        void onMaxValueChanged(int max);

        void onValueFinal(int min, int max);
    }

    private int mMinValue = 0;
    private int mMaxValue = 100;

    /**
     * The selected range, in the same units as mMinValue and mMaxValue, with defaults 20 and 80.
     */
    private int mCurrentMinValue = 20;
    private int mCurrentMaxValue = 80;
    /**
     * Hit areas of the two thumbs in view pixels. Each is mThumbWidth square and centred
     * vertically; they are also used as drawing positions.
     */
    private RectF mMinRect = new RectF();
    private RectF mMaxRect = new RectF();
    /**
     * Side of a thumb in pixels: 24 dp converted by Converter.dpToPx.
     */
    private int mThumbWidth;
    private OnLimitSeekBarChanged mSeekBarChangedEvent;

    private int mTouchType = TOUCH_TYPE_NONE;
    private float mTouchSlop;
    /**
     * The x of ACTION_DOWN, used to choose a thumb from the move direction when the down landed on
     * neither side of the range.
     */
    private float mDownX;
    private Paint mOutsideLinePainter;
    private Paint mInsideLinePainter;

    public LimitSeekBar(Context context) {
        super(context);
        init();
    }

    public LimitSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LimitSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LimitSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Maps a value to pixels as value * width / mMaxValue. With width 500 and mMaxValue 100, a
        // min of 20 puts the min thumb's left edge at 100 px.
        mMinRect.left = mCurrentMinValue * 1f * w / mMaxValue;
        mMinRect.right = mMinRect.left + mThumbWidth;
        mMinRect.top = h / 2 - mThumbWidth / 2;
        mMinRect.bottom = mMinRect.top + mThumbWidth;

        // The max thumb sits left of its value position, so its right edge marks the value. With
        // width 500, a max of 80 gives a right edge at 400 px and a left edge at 400 minus the
        // thumb width.
        mMaxRect.left = mCurrentMaxValue * 1f * w / mMaxValue - mThumbWidth;
        mMaxRect.right = mMaxRect.left + mThumbWidth;
        mMaxRect.top = h / 2 - mThumbWidth / 2;
        mMaxRect.bottom = mMaxRect.top + mThumbWidth;
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mThumbWidth = (int) Converter.dpToPx(getContext(), 24);
        initPaints();
    }

    private void initPaints() {
        // The two paints differ only in colour; both use antialiasing and a 2.5 dp stroke.
        // Existing Paint objects are reused, so this method can be run again.
        if (mOutsideLinePainter == null) {
            mOutsideLinePainter = new Paint();
        }
        mOutsideLinePainter.setAntiAlias(true);
        mOutsideLinePainter.setColor(0xAABDC3C7);
        mOutsideLinePainter.setStrokeWidth(Converter.dpToPx(getContext(), 2.5f));

        if (mInsideLinePainter == null) {
            mInsideLinePainter = new Paint();
        }
        mInsideLinePainter.setAntiAlias(true);
        mInsideLinePainter.setColor(0xFFE74C3C);
        mInsideLinePainter.setStrokeWidth(Converter.dpToPx(getContext(), 2.5f));
    }

    public void setOnLimitSeekBarChanged(OnLimitSeekBarChanged event) {
        mSeekBarChangedEvent = event;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The left outside segment runs from half a thumb in from the start to the min thumb's
        // centre. It is drawn only while the min is above mMinValue.
        if (mCurrentMinValue > mMinValue) {
            canvas.drawLine(
                    mThumbWidth / 2, getHeight() / 2,
                    mThumbWidth / 2 + mMinRect.left, getHeight() / 2,
                    mOutsideLinePainter);

        }

        // The right outside segment runs from the max thumb's centre to half a thumb before the
        // right edge.
        if (mCurrentMaxValue < mMaxValue) {
            canvas.drawLine(
                    mThumbWidth / 2 + mMaxRect.left, getHeight() / 2,
                    getWidth() - mThumbWidth / 2, getHeight() / 2,
                    mOutsideLinePainter);
        }

        // The selected span is always drawn, from the min thumb's centre to the max thumb's
        // centre, which is its right edge minus half a thumb.
        canvas.drawLine(
                mThumbWidth / 2 + mMinRect.left, getHeight() / 2,
                mMaxRect.right - mThumbWidth / 2, getHeight() / 2,
                mInsideLinePainter);

        // Bitmaps are drawn at the thumb's left edge and centred on the line. With no bitmap set,
        // only the lines show.
        if (mBmMin != null) {
            canvas.drawBitmap(mBmMin, mMinRect.left, getHeight() / 2 - mBmMin.getHeight() / 2, null);
        }

        if (mBmMax != null) {
            canvas.drawBitmap(mBmMax, mMaxRect.left, getHeight() / 2 - mBmMax.getHeight() / 2, null);
        }
    }

    /**
     * These setters only store values. They request no redraw, and the thumb rectangles change
     * only in onSizeChanged or during a drag.
     */
    public void setMax(int max) {
        mMaxValue = max;
    }

    public void setMin(int min) {
        mMinValue = min;
    }

    public void setCurrentMax(int max) {
        mCurrentMaxValue = max;
    }

    public int getCurrentMax() {
        return mCurrentMaxValue;
    }

    public void setCurrentMin(int min) {
        mCurrentMinValue = min;
    }

    public int getCurrentMin() {
        return mCurrentMinValue;
    }

    /**
     * Scales the bitmap to the 24 dp thumb size so it matches the hit rectangle. A null argument
     * keeps the previous bitmap.
     */
    public void setMinBitmap(Bitmap bm) {
        if (bm != null) {
            int size = (int) Converter.dpToPx(getContext(), 24);
            mBmMin = Bitmap.createScaledBitmap(bm, size, size, true);
        }
    }

    public void setMaxBitmap(Bitmap bm) {
        if (bm != null) {
            int size = (int) Converter.dpToPx(getContext(), 24);
            mBmMax = Bitmap.createScaledBitmap(bm, size, size, true);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float newLeft;
        int newValue;
        switch (event.getAction()) {
            // Checks in this order: on the min thumb but not also on the max thumb, left of the
            // min thumb, on the max thumb, right of the max thumb. A touch between the thumbs, or
            // where both thumbs overlap, leaves the type as NONE.
            case MotionEvent.ACTION_DOWN:
                mTouchType = TOUCH_TYPE_NONE;
                mDownX = event.getX();
                if (isTouchInBound(mMinRect, event.getX(), event.getY())) {
                    if (!isTouchInBound(mMaxRect, event.getX(), event.getY())) {
                        mTouchType = TOUCH_TYPE_MIN;
                    }
                } else if (event.getX() < mMinRect.left) {
                    mTouchType = TOUCH_TYPE_MIN;
                } else if (isTouchInBound(mMaxRect, event.getX(), event.getY())) {
                    mTouchType = TOUCH_TYPE_MAX;
                } else if (event.getX() > mMaxRect.right) {
                    mTouchType = TOUCH_TYPE_MAX;
                }
                // Returning true claims the gesture, so the MOVE and UP events that follow are
                // delivered here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // If no thumb was chosen, the first move decides: rightward or zero movement drags
                // the max thumb, leftward drags the min thumb.
                if (mTouchType == TOUCH_TYPE_NONE) {
                    int diff = (int) (event.getX() - mDownX);
                    if (diff >= 0) {
                        mTouchType = TOUCH_TYPE_MAX;
                    } else {
                        mTouchType = TOUCH_TYPE_MIN;
                    }
                }
                // Converts the finger's x back to a value and clamps it to 0..mMaxValue. With
                // width 500 and mMaxValue 100, x = 250 gives 50 and x = 600 gives 100.
                newValue = (int) (event.getX() * mMaxValue / getWidth());
                if (newValue > mMaxValue) {
                    newValue = mMaxValue;
                } else if (newValue < 0) {
                    newValue = 0;
                }
                // The min thumb's left edge and the max thumb's right edge follow the finger, as
                // onSizeChanged places them, clamped so the whole thumb stays inside the view.
                newLeft = mTouchType == TOUCH_TYPE_MAX ? event.getX() - mThumbWidth : event.getX();
                if (newLeft < 0) {
                    newLeft = 0;
                } else if (newLeft + mThumbWidth > getWidth()) {
                    newLeft = getWidth() - mThumbWidth;
                }

                switch (mTouchType) {
                    case TOUCH_TYPE_MIN:
                        // A thumb moves only while the range stays ordered: the min cannot go past
                        // the current max, or the max below the current min. A refused move leaves
                        // the value and rectangle unchanged and reports nothing.
                        if (newValue <= mCurrentMaxValue) {
                            mCurrentMinValue = newValue;
                            mMinRect.left = newLeft;
                            mMinRect.right = mMinRect.left + mThumbWidth;
                            if (mSeekBarChangedEvent != null) {
                                mSeekBarChangedEvent.onMinValueChanged(newValue);
                            }
                        }
                        break;
                    case TOUCH_TYPE_MAX:
                        if (newValue >= mCurrentMinValue) {
                            mCurrentMaxValue = newValue;
                            mMaxRect.left = newLeft;
                            mMaxRect.right = mMaxRect.left + mThumbWidth;
                            if (mSeekBarChangedEvent != null){
                                mSeekBarChangedEvent.onMaxValueChanged(newValue);
                            }
                        }
                        break;
                }
                // Redraws on every move, including refused ones.
                invalidate();
                break;
            // Reports the final pair when the finger lifts, even if nothing changed. ACTION_CANCEL
            // reports nothing.
            case MotionEvent.ACTION_UP:
                if (mSeekBarChangedEvent != null) {
                    mSeekBarChangedEvent.onValueFinal(mCurrentMinValue, mCurrentMaxValue);
                }
                break;
        }
        // Only ACTION_DOWN returns true; every other event returns false here after it has been
        // handled.
        return false;
    }

    /**
     * Bounds are inclusive, so a touch exactly on an edge counts as inside.
     */
    private boolean isTouchInBound(RectF rectF, float x, float y) {
        return x >= rectF.left && x <= rectF.right && y >= rectF.top && y <= rectF.bottom;
    }

}
