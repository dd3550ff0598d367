/*
 * Library row that takes its binding, theming and click handling from LibraryItemViewHolder.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;

public class PlaylistViewHolder extends LibraryItemViewHolder {
    public PlaylistViewHolder(View itemView) {
        super(itemView);
    }

    public PlaylistViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }
}
