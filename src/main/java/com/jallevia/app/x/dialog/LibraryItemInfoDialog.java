/*
 * Bottom sheet listing a library item's name, created and updated dates, item count and total
 * duration. The item arrives as a parcelable in the fragment arguments and is read in onCreate. It
 * is written into the two text views in onActivityCreated, which depends on initViews having found
 * those views.
 */
package com.jallevia.app.x.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class LibraryItemInfoDialog extends BottomDialogFragment {
    public static final String TAG = "LibraryItemInfoDialog";

    private TextView mTvName;
    private TextView mTvContent;

    private LibraryItem mLibraryItem;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_library_item_info;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without the parcelable under this key, the item stays null and
        // updateUI leaves both views as the layout set them.
        Bundle args = getArguments();
        if (args != null) {
            mLibraryItem = args.getParcelable(Constant.INTENT_DATA_LIBRARY_ITEM);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateUI();
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvContent = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme != null) {
            // Besides the text colors, this also paints the root view with the theme's dialog
            // color.
            mRootView.setBackgroundColor(theme.getDialogColor());
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvName, mTvContent);
        }
    }

    private void updateUI() {
        if (mLibraryItem != null) {
            mTvName.setText(mLibraryItem.getName());

            String createdDate = mLibraryItem.getFormattedCreatedDate();
            String updatedDate = mLibraryItem.getFormattedUpdatedDate();
            // The format string takes four values in this order: created date, updated date,
            // count, then display duration.
            String msg = getString(R.string.msg_library_item_info, createdDate, updatedDate, mLibraryItem.getCount(), mLibraryItem.getDisplayTotalDuration());
            mTvContent.setText(msg);
        }
    }
}
