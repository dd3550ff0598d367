package com.jallevia.app.x.item;

import android.os.Parcel;

import com.jallevia.app.x.adapter.item.XAdapterItem;

/**
 * Common base of songs and library items: an adapter item, so lists stamp their view type on it.
 * Subclasses declare their own CREATOR and read their fields after this part.
 */
public class BaseItem extends XAdapterItem {
    public BaseItem() {
    }

    protected BaseItem(Parcel in) {
        super(in);
    }
}
