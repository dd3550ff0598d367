/*
 * Shows a setting as two pages: page 0 is a summary, and page 1 is a seek-bar editor between a
 * minimum and a maximum. Tapping the summary flips to the editor with scale animations. Done
 * commits the bar's value, caches it and notifies the listener. Close restores the cached value
 * and reports a cancel. Call setMin before setMax and setCurrentValue, because both offset their
 * value by the stored minimum.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jallevia.app.x.R;

public class MyViewSwitcher extends ViewSwitcher {
    private MyLinearLayout mLayoutContent;
    private RelativeLayout mLayoutConfig;
    private TextView mTvMin;
    private TextView mTvMax;
    private TextView mTvCurrent;
    private TextView mTvUnit;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private SeekBar mSeekBar;

    /**
     * The seek bar always starts at 0, so every shown value is mSeekMin + progress. For example,
     * min 10 and progress 5 show 15.
     */
    private int mSeekMin;
    /**
     * Last committed value. cancelConfig puts it back.
     */
    private int mCacheValue;

    private OnDoneClickListener mOnDoneClickListener;

    public OnDoneClickListener getOnDoneClickListener() {
        return mOnDoneClickListener;
    }

    public void setOnDoneClickListener(OnDoneClickListener onDoneClickListener) {
        mOnDoneClickListener = onDoneClickListener;
    }

    public MyViewSwitcher(Context context) {
        super(context);
        init();
    }

    public MyViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflates both pages into this switcher, which provides children 0 and 1 for
        // setDisplayedChild.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_switch_seekable, this);
        setInAnimation(getContext(), R.anim.scale_in);
        setOutAnimation(getContext(), R.anim.scale_out);

        mLayoutContent = (MyLinearLayout) findViewById(R.id.layout_content);
        mLayoutConfig = (RelativeLayout) findViewById(R.id.layout_config);

        mLayoutContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfig();
            }
        });

        View ibClose;
        ibClose = findViewById(R.id.ib_close);
        // The close and done buttons may be absent from the layout; a missing one just gets no
        // listener.
        if(ibClose != null) {
            ibClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelConfig();
                }
            });
        }

        View ibDone;
        ibDone = findViewById(R.id.ib_done);
        if(ibDone != null) {
            ibDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doConfig();
                }
            });
        }

        mTvMin = (TextView) findViewById(R.id.tv_min);
        mTvMax = (TextView) findViewById(R.id.tv_max);
        mTvCurrent = (TextView) findViewById(R.id.tv_current_value);
        mTvUnit = (TextView) findViewById(R.id.tv_value_unit);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvDesc = (TextView) findViewById(R.id.tv_desc);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags relabel the value here. The programmatic setProgress in
                // setCurrentValue writes the label itself.
                if(fromUser) {
                    mTvCurrent.setText(String.valueOf(mSeekMin + progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void openConfig() {
        setDisplayedChild(1);
    }

    private void closeConfig() {
        setDisplayedChild(0);
    }

    /**
     * Restores the bar and labels to mCacheValue before notifying and flipping back, so onCancel
     * receives the value that was shown before editing.
     */
    private void cancelConfig() {
        setCurrentValue(mCacheValue);
        if(mOnDoneClickListener != null) {
            mOnDoneClickListener.onCancel(mCacheValue);
        }
        closeConfig();
    }

    /**
     * setCurrentValue also updates mCacheValue, so a later cancel returns to this committed value.
     */
    private void doConfig() {
        int currentValue = mSeekBar.getProgress() + mSeekMin;
        setCurrentValue(currentValue);

        if(mOnDoneClickListener != null) {
            mOnDoneClickListener.onDone(currentValue);
        }

        closeConfig();
    }

    public void setMin(int min) {
        mSeekMin = min;
        mTvMin.setText(String.valueOf(min));
    }

    public void setMax(int max) {
        // The bar's range is stored relative to the current minimum: min 10 and max 50 give a bar
        // max of 40. A later setMin shifts the whole range.
        mSeekBar.setMax(max - mSeekMin);
        mTvMax.setText(String.valueOf(max));
    }

    public void setUnit(String unit) {
        mTvUnit.setText(unit);
    }

    /**
     * Min 10 and value 25 give progress 15. SeekBar clamps progress to its range, but mCacheValue
     * keeps the raw value. The description is overwritten with the value and unit text, so setUnit
     * should run first.
     */
    public void setCurrentValue(int value) {
        mTvCurrent.setText(String.valueOf(value));
        mSeekBar.setProgress(value - mSeekMin);

        mTvDesc.setText(String.format("%s %s", mTvCurrent.getText().toString(), mTvUnit.getText().toString()));

        mCacheValue = value;
    }

    public void setTitle(CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setDescription(CharSequence desc) {
        // The next setCurrentValue, which done and cancel also call, replaces this text with the
        // value and unit.
        mTvDesc.setText(desc);
    }

    /**
     * Reads the bar, so while editing it returns the uncommitted value, not mCacheValue.
     */
    public int getValue() {
        return mSeekBar.getProgress() + mSeekMin;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mLayoutContent.setEnabled(enabled);

        // Disabling while the editor is open discards the edit through cancelConfig and returns to
        // page 0.
        if(getDisplayedChild() != 0 && !enabled) {
            cancelConfig();
        }
    }

    /**
     * onCancel receives the restored cached value. onDone receives the newly committed one.
     */
    public interface OnDoneClickListener {
        void onCancel(int cacheValue);
        void onDone(int currentValue);
    }
}
