package com.jallevia.app.x.item.queue;

/**
 * One row of the now-playing queue: the playable item's id and type and its place in the order.
 */
public class NowPlayingItem {
    private int mId;
    private int mItemId;
    private int mItemType;
    private int mOrder;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getItemId() {
        return mItemId;
    }

    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    @Override
    public String toString() {
        return "NowPlayingItem{id=" + mId + ", itemId=" + mItemId + ", itemType=" + mItemType
                + ", order=" + mOrder + "}";
    }
}
