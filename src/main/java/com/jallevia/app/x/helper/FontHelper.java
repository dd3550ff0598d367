/*
 * Holds the app's typefaces, loaded from assets once and shared through a single eager instance.
 * init fills a SparseArray keyed by font id, and the getters look ids up in it, so they return
 * null for unknown ids or before init has run.
 */
package com.jallevia.app.x.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class FontHelper {
    public static final String FONT_ASSET = "file:///android_asset/";
    public static final int DEFAULT = 1;
    /**
     * Equals 10, the id of the second font.
     */
    public static final int STYLE = DEFAULT * 10;

    public static final int DEF_FONT_SIZE = 16;

    private SparseArray<FontItem> mFontMap;
    private boolean mIsInitialized;

    private static FontHelper sInstance = new FontHelper();

    private FontHelper() {
        mFontMap = new SparseArray<>();
    }

    public static FontHelper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Only the first call loads fonts; later calls, even with another Context, change nothing.
        if (!mIsInitialized) {
            mFontMap.put(DEFAULT, new FontItem(context, "font/Roboto-Light.ttf"));
            mFontMap.put(STYLE, new FontItem(context, "font/OpenSans-Light.ttf"));
            mIsInitialized = true;
        }
    }

    public Typeface getTypeface(int fontId) {
        FontItem fontItem = mFontMap.get(fontId);

        if (fontItem != null) {
            return fontItem.typeface;
        }

        return null;
    }

    public String getFontName(int fontId) {
        FontItem fontItem = mFontMap.get(fontId);

        if (fontItem != null) {
            return fontItem.name;
        }

        return null;
    }

    public String getFontPath(int fontId) {
        FontItem fontItem = mFontMap.get(fontId);

        if (fontItem != null) {
            return FONT_ASSET + fontItem.name;
        }

        return null;
    }

    static class FontItem {
        String name;
        Typeface typeface;

        public FontItem(Context context, String fontName) {
            this.name = fontName;
            this.typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        }
    }
}
