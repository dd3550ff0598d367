package com.jallevia.app.x.adapter.item;

import com.jallevia.app.x.adapter.ViewType;

/**
 * Placeholder row holding the message shown when a list has no real items.
 */
public class XEmptyItem extends XAdapterItem {
    private CharSequence mMessage;

    public XEmptyItem(CharSequence message) {
        mMessage = message;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    @Override
    public int getViewType() {
        return ViewType.EMPTY;
    }
}
