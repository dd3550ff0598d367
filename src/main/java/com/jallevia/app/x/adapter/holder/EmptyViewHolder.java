/*
 * Placeholder row that shows an XEmptyItem's message in one themed title. XAdapter creates it for
 * the EMPTY view type, and it sets no click listeners itself.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class EmptyViewHolder extends XViewHolder {
    private TextView mTvTitle;

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    public EmptyViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvTitle = (TextView) findViewById(R.id.tv_title);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);

        // For any other item type, the title keeps its previous text.
        if (item instanceof XEmptyItem) {
            XEmptyItem emptyItem = (XEmptyItem) item;
            mTvTitle.setText(emptyItem.getMessage());
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme != null) {
            // The text colour and the compound-drawable tint both follow the theme, and only when
            // a theme is given.
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvTitle);
            XThemeManager.getInstance().applyThemeForTextViewDrawables(mTvTitle);
        }
    }
}
