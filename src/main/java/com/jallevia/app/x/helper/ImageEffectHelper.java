package com.jallevia.app.x.helper;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

/**
 * Downscales and blurs a bitmap with RenderScript for use as a cheap background.
 */
public class ImageEffectHelper {
    /**
     * Returns null for a null bitmap; RenderScript failures propagate to the caller.
     */
    public static Bitmap blurImage(Bitmap bitmap, RenderScript rs, float intensity) throws Exception {
        if (bitmap == null) return null;

        final long startTime = System.currentTimeMillis();
        Bitmap outputBitmap = null;
        int width = 72;
        boolean isWidthGreater = bitmap.getWidth() > bitmap.getHeight();
        // scale so that the longer side becomes 72 px
        float ratio = isWidthGreater ? (float) bitmap.getWidth() / width : (float) bitmap.getHeight() / width;

        // Example: 1000x500 gives ratio 1000/72, about 13.9, so the output is 72x36.
        width = (int) (bitmap.getWidth() / ratio);
        int height = (int) (bitmap.getHeight() / ratio);

        Log.e("Async", "SRC BITMAP " + bitmap.getWidth() + ", " + bitmap.getHeight() + ". NEW BITMAP: " + width + ", " + height);

        // The intrinsic blur reads the input allocation and writes into this one, at the same
        // coordinates, so the input is scaled to the output size first; both are 8 bits a channel
        // (U8_4), as the blur needs.
        outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Allocation tmpIn = Allocation.createFromBitmap(rs, Bitmap.createScaledBitmap(bitmap, width, height, true));
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The RenderScript blur accepts radii only in the range 0 to 25.
        scriptIntrinsicBlur.setRadius(intensity);
        scriptIntrinsicBlur.setInput(tmpIn);
        scriptIntrinsicBlur.forEach(tmpOut);

        tmpOut.copyTo(outputBitmap);

        Log.e("Async", "blurImage DONE in : " + (System.currentTimeMillis() - startTime));
        return outputBitmap;
    }

}
