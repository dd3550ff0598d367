/*
 * Library row whose binding, theming and clicks all come from LibraryItemViewHolder.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;

public class ArtistViewHolder extends LibraryItemViewHolder {
    public ArtistViewHolder(View itemView) {
        super(itemView);
    }

    public ArtistViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }
}
