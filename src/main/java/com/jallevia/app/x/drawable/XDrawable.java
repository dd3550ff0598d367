/*
 * An AnimatedVectorDrawable subclass that builds a Handler when constructed and declares an
 * animation-end callback interface.
 */
package com.jallevia.app.x.drawable;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Handler;

public class XDrawable extends AnimatedVectorDrawable {
    private Handler mHandler;

    public XDrawable() {
        mHandler = new Handler();
    }

    public interface OnAnimationCallback {
        void onAnimationEnd();
    }
}
