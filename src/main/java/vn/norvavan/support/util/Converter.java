/*
 * Converts density-independent pixels to pixels using the screen density.
 */
package vn.norvavan.support.util;

import android.content.Context;

public class Converter {

    public static float dpToPx(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }
}
