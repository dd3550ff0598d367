/*
 * A target that can be given an image either as a Bitmap or as a resource id.
 */
package com.jallevia.app.x.loader.image;

import android.graphics.Bitmap;

public interface IImageDisplayable {
    void setImageDisplayable(Bitmap b);
    void setImageDisplayable(int resId);
}
