/*
 * A MyTextView, so it gets its theme-chosen font at construction, tagged as ITextSecondaryColor.
 * It adds no behaviour of its own. Every constructor passes straight to the parent.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jallevia.app.x.theme.ITextSecondaryColor;

public class SecondaryTextView extends MyTextView implements ITextSecondaryColor {
    public SecondaryTextView(Context context) {
        super(context);
    }

    public SecondaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondaryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SecondaryTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
