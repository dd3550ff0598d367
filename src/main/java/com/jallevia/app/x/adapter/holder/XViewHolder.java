/*
 * Base holder for the adapter's rows. It keeps the bound item, a selection flag and an optional
 * click listener. The constructor calls initViews and then applyXTheme with the manager's current
 * theme, so subclasses look up views before they are themed. Later theme changes reach a holder
 * through notifyThemeChanged.
 */
package com.jallevia.app.x.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class XViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected boolean mIsSelected;

    private IAdaptableItem mItemData;

    private OnViewHolderClickListener mClickEvent;

    public XViewHolder(View itemView) {
        super(itemView);
        // These overridable calls run inside super(), before subclass field initializers execute.
        // A subclass field given an initializer would overwrite whatever initViews stored in it.
        initViews();
        applyXTheme(XThemeManager.getInstance().getTheme());
    }

    public XViewHolder(OnViewHolderClickListener clickListener, View itemView) {
        this(itemView);
        // The listener is assigned after initViews has run, so it is still null during that call.
        // onClick reads it only when a click happens.
        mClickEvent = clickListener;
    }

    protected void initViews(){}

    protected void applyXTheme(XTheme theme) {

    }

    @CallSuper
    public void onViewRecycled(){}

    @CallSuper
    public void setItemData(IAdaptableItem item) {
        mItemData = item;
    }

    public IAdaptableItem getItemData() {
        return mItemData;
    }

    @Override
    public void onClick(View v) {
        // Holders built without a listener ignore clicks.
        if (mClickEvent != null) {
            mClickEvent.onHolderClicked(v, this);
        }
    }

    public View findViewById(int id) {
        if (itemView != null) {
            return itemView.findViewById(id);
        }

        return null;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    @CallSuper
    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public void notifyThemeChanged(XTheme xTheme) {
        applyXTheme(xTheme);
    }

    public interface OnViewHolderClickListener {
        void onHolderClicked(View view, XViewHolder holder);
    }
}
