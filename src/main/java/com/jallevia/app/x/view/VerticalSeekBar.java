package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar drawn rotated by -90 degrees: the bottom is 0 and the top is the max. Touches are
 * handled here and reported to the listener, which is therefore kept here and not passed on.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        int old = getProgress();
        super.setProgress(progress);
        // The parent places the thumb for its own (unrotated) width, so it is placed again here.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (mListener != null && getProgress() != old) {
            mListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getY()), true);
                break;
            case MotionEvent.ACTION_UP:
                updateProgress(progressAt(event.getY()), true);
                // falls through to end the tracking
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * After the rotation the left padding lies at the bottom and the right padding at the top.
     */
    private int progressAt(float y) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float scale = available > 0 ? (getHeight() - getPaddingLeft() - y) / available : 0;
        return Math.round(Math.max(0f, Math.min(1f, scale)) * getMax());
    }
}
