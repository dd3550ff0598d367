/*
 * Forwards every constructor unchanged to MyTextView and adds no behaviour of its own. The only
 * thing it adds over MyTextView is that it can be passed wherever an IAccentColor is expected.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jallevia.app.x.theme.IAccentColor;

public class AccentTextView extends MyTextView implements IAccentColor {

    public AccentTextView(Context context) {
        super(context);
    }

    public AccentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AccentTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
