/*
 * Medium folder row that reuses LibraryItemViewHolder's binding, theming and click handling
 * unchanged.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;

public class FolderMediumViewHolder extends LibraryItemViewHolder {
    public FolderMediumViewHolder(View itemView) {
        super(itemView);
    }

    public FolderMediumViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }
}
