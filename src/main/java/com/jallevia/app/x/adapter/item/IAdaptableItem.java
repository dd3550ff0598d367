/*
 * Contract for anything bound to an XViewHolder: a display name, a view type and an optional
 * margin decorator.
 */
package com.jallevia.app.x.adapter.item;

import com.jallevia.app.x.adapter.item.decorator.ItemDecorator;

public interface IAdaptableItem {
    String getName();

    int getViewType();

    ItemDecorator getDecorator();
}
