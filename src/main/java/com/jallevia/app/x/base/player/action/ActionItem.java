package com.jallevia.app.x.base.player.action;

import android.graphics.drawable.Drawable;

/**
 * One entry of an action menu; id -1 marks a divider line. The icon is a resource id when it is
 * above 0, otherwise the drawable (which may be null).
 */
public class ActionItem {
    private int mId;
    private int mDrawableId;
    private Drawable mDrawable;
    private String mName;

    public ActionItem(int id, Drawable drawable, String name) {
        mId = id;
        mDrawable = drawable;
        mName = name;
    }

    public ActionItem(int id, int drawableId, String name) {
        mId = id;
        mDrawableId = drawableId;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getName() {
        return mName;
    }
}
