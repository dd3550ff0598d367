/*
 * Sets each RecyclerView child's offsets from the ItemDecorator of the item its holder is bound
 * to. A child with no holder, no bound item or no decorator gets no extra offset.
 */
package com.jallevia.app.x.adapter.item.decorator;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.IAdaptableItem;

public class ItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast assumes every child holder is an XViewHolder. Any other holder type throws
        // ClassCastException here.
        XViewHolder holder = (XViewHolder)parent.getChildViewHolder(view);

        ItemDecorator itemDecorator = null;
        if (holder != null) {
            IAdaptableItem itemData = holder.getItemData();
            if (itemData != null) {
                itemDecorator = itemData.getDecorator();
            }
        }

        // Without a decorator, outRect is left as passed in. The four margins are passed in left,
        // top, right, bottom order, which is Rect's order.
        if (itemDecorator != null) {
            outRect.set(itemDecorator.getMarginLeft(), itemDecorator.getMarginTop(),
                    itemDecorator.getMarginRight(), itemDecorator.getMarginBottom());
        }
    }
}
