/*
 * Gives this checked text view a font at construction. Each constructor calls initTypeFace only
 * after super has applied the XML and style attributes. A view with no resolved typeface gets the
 * default font. Otherwise the current theme module's id picks between the default and style fonts.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.jallevia.app.x.helper.FontHelper;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class MyCheckedTextView extends CheckedTextView {
    public MyCheckedTextView(Context context) {
        super(context);
        initTypeFace();
    }

    public MyCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeFace();
    }

    public MyCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeFace();
    }

    public MyCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTypeFace();
    }

    /**
     * A null typeface gets FontHelper.DEFAULT. Otherwise the theme module's id decides: the
     * default id gives DEFAULT and the style id gives STYLE. Any other id leaves the typeface that
     * the attributes resolved.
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
