/*
 * Gives this edit text a font when it is built, after super has applied the XML and style
 * attributes. A null typeface falls back to the default font. Otherwise the current theme module's
 * id chooses the default or the style font.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jallevia.app.x.helper.FontHelper;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class MyEditText extends EditText {
    public MyEditText(Context context) {
        super(context);
        initTypeFace();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeFace();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTypeFace();
    }

    /**
     * For example, with the style theme active and a typeface already resolved, STYLE is applied.
     * An id other than the two cases keeps the existing typeface unchanged.
     */
    private void initTypeFace() {
        Typeface tf = getTypeface();
        if(tf == null) {
            setTypeface(FontHelper.getInstance().getTypeface(FontHelper.DEFAULT));

        } else {
            XThemeModule theme = XThemeManager.getInstance().getThemeModule();
            int id = theme.getId();
            switch (id) {
                case XThemeModule.THEME_MODULE_DEFAULT: {
                    setTypeface(FontHelper.getInstance().getTypeface(FontHelper.DEFAULT));
                } break;
                case XThemeModule.THEME_MODULE_STYLE: {
                    setTypeface(FontHelper.getInstance().getTypeface(FontHelper.STYLE));
                } break;

            }
        }
    }
}
