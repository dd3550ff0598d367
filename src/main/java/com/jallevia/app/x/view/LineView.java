package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Divider line; the theme gives it the divider color as background.
 */
public class LineView extends View {
    public LineView(Context context) {
        super(context);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
