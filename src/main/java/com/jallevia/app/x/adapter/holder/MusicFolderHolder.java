/*
 * Row in a folder-tree list. It shows a FolderItem's path or name with a checkbox for its
 * selection, a spinner while it updates, and an arrow turned 90 degrees while it is expanded. Rows
 * are indented by tree level, and both the row and the checkbox send clicks to this holder.
 */
package com.jallevia.app.x.adapter.holder;

import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class MusicFolderHolder extends XViewHolder {
    private TextView mTvName;
    private ImageView mIvNav;
    private ProgressBar mPbLoading;
    private CheckBox mChkSelected;

    public MusicFolderHolder(View itemView) {
        super(itemView);
    }

    public MusicFolderHolder(XViewHolder.OnViewHolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvName = (TextView) findViewById(R.id.tv_name);
        mIvNav = (ImageView) findViewById(R.id.iv_nav);
        mPbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        mChkSelected = (CheckBox) findViewById(R.id.chk_box_selected);

        itemView.setOnClickListener(this);
        mChkSelected.setOnClickListener(this);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);

        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            boolean isSelected = folderItem.isSelected();
            // The checkbox shows only this folder's own selection; the child flag is folded in
            // afterwards, just for the underline.
            mChkSelected.setChecked(isSelected);

            isSelected = isSelected || folderItem.isHasChildFolderSelected();
            // Underlined when the folder or a child folder is selected and it has subfolders. Both
            // branches are needed because a recycled row keeps the previous item's flags, and the
            // masks change only the underline bit.
            if (isSelected && folderItem.isHasFolderChild()) {
                mTvName.setPaintFlags(mTvName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mTvName.setPaintFlags(mTvName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }

            // Top-level entries show the full path; deeper ones show just the name.
            if (folderItem.getLevel() == 0) {
                mTvName.setText(folderItem.getPath());
            } else {
                mTvName.setText(folderItem.getName());
            }

            // Must run before checkNavDirection, which rotates the arrow only if setLoadingStatus
            // left it VISIBLE.
            setLoadingStatus(folderItem);
            checkNavDirection(folderItem.isExpanding());
            checkLevel(folderItem.getLevel());
        }
    }

    private void setLoadingStatus(FolderItem item) {
        setViewVisible(mPbLoading, item.isUpdating());
        // The arrow is visible only when not updating, while the spinner is visible only when
        // updating, so the two never show together.
        setViewVisible(mIvNav, !item.isUpdating() && item.isHasFolderChild());
    }

    /**
     * INVISIBLE keeps the view's space in the layout; setViewVisibleUseGone frees it instead.
     */
    public void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void setViewVisibleUseGone(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void checkNavDirection(boolean expand) {
        if (mIvNav.getVisibility() == View.VISIBLE) {
            if (expand) {
                Log.e("rrr", ((FolderItem) getItemData()).getName() + ": " + mIvNav.getRotation());
                // 90 degrees while expanded and 0 otherwise; a hidden arrow keeps its old
                // rotation.
                mIvNav.setRotation(90);
            } else {
                if (mIvNav.getRotation() != 0) {

                }

                mIvNav.setRotation(0);
            }
        }
    }

    private void checkLevel(int level) {
        // Indent grows linearly: level 2 with a margin_small of 8 px gives 16 px of left padding,
        // and the other sides are reset to 0.
        int padding = level * itemView.getResources().getDimensionPixelOffset(R.dimen.margin_small);
        itemView.setPadding(padding, 0, 0, 0);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme != null) {
            // The cast requires the row's root view to be a ViewGroup.
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) itemView);
        }
    }
}
