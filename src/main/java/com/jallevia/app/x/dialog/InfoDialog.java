/*
 * Bottom sheet showing an optional title above a message, both supplied by the caller as plain
 * text.
 */
package com.jallevia.app.x.dialog;

import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class InfoDialog extends BottomDialogFragment {
    public static final String TAG = "InfoDialog";

    private TextView mTvHeader;
    private TextView mTvContent;

    /**
     * Set these before the views are built: the setters only store values, and the text views read
     * them once, when initViews calls updateUI.
     */
    private CharSequence mTitle;
    private CharSequence mMessage;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_info;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTvHeader = (TextView) findViewById(R.id.tv_title);
        mTvContent = (TextView) findViewById(R.id.tv_content);

        updateUI();
    }

    private void updateUI() {
        updateTitle();
        updateMessage();
    }

    private void updateTitle() {
        mTvHeader.setText(mTitle);

        // A null or empty title hides the header entirely instead of leaving a blank row.
        if (mTitle != null && mTitle.length() > 0) {
            mTvHeader.setVisibility(View.VISIBLE);
        } else {
            mTvHeader.setVisibility(View.GONE);
        }
    }

    private void updateMessage() {
        // A null message leaves the content view empty; unlike the header it is never hidden.
        mTvContent.setText(mMessage);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setMessage(CharSequence msg) {
        mMessage = msg;
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvHeader, mTvContent);
        }
    }
}
