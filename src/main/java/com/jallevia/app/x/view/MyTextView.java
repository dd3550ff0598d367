/*
 * Sets a theme-dependent font on this text view at construction, after super has resolved the XML
 * and style attributes. The default font is used when no typeface resolved or no theme module is
 * available. Otherwise the module's id picks the font: the default theme gets the default font,
 * and the style and young themes both get the style font.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jallevia.app.x.helper.FontHelper;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);
        initTypeFace();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeFace();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTypeFace();
    }

    /**
     * The theme is fetched before the null check, so a missing module falls back to
     * FontHelper.DEFAULT instead of reaching theme.getId().
     */
    private void initTypeFace() {
        Typeface tf = getTypeface();
        XThemeModule theme = XThemeManager.getInstance().getThemeModule();
        if(tf == null || theme == null) {
            setTypeface(FontHelper.getInstance().getTypeface(FontHelper.DEFAULT));

        } else {
            int id = theme.getId();
            switch (id) {
                case XThemeModule.THEME_MODULE_DEFAULT: {
                    setTypeface(FontHelper.getInstance().getTypeface(FontHelper.DEFAULT));
                } break;
                case XThemeModule.THEME_MODULE_STYLE: {
                    setTypeface(FontHelper.getInstance().getTypeface(FontHelper.STYLE));
                } break;
                // The young theme shares the STYLE font. An id not listed keeps the
                // attribute-resolved typeface.
                case XThemeModule.THEME_MODULE_YOUNG: {
                    setTypeface(FontHelper.getInstance().getTypeface(FontHelper.STYLE));
                } break;

            }
        }
    }

}
