/*
 * Library row whose behaviour is inherited whole from LibraryItemViewHolder.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;

public class GenreViewHolder extends LibraryItemViewHolder {
    public GenreViewHolder(View itemView) {
        super(itemView);
    }

    public GenreViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }
}
