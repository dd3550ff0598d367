/*
 * Wraps a possibly null list of library entries and gives bounds-checked access: the count is 0
 * whenever Util.isListValid rejects the list, and getItem returns null then or when the index
 * falls outside 0 to size minus one.
 */
package com.jallevia.app.x.item.library;

import com.jallevia.app.x.util.Util;

import java.util.List;

public class LibraryItemData {
    private List<? extends ILibraryItem> mItems;

    public List<? extends ILibraryItem> getItems() {
        return mItems;
    }

    public void setItems(List<? extends ILibraryItem> items) {
        mItems = items;
    }

    public boolean hasData() {
        return Util.isListValid(mItems);
    }

    public int getCount() {
        return hasData() ? mItems.size() : 0;
    }

    public ILibraryItem getItem(int index) {
        return Util.isListValid(mItems) && index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }
}
