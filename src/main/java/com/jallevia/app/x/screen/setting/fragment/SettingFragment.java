/*
 * Base for every settings page. onCreateView inflates getLayoutId(), then runs initVars, initViews
 * and setupViews in that order. Last, it pushes getTitle() into the header when the parent is a
 * SettingContainerFragment. findViewById searches only this page's root view and returns null
 * before inflation. applyXTheme paints the page background and themes its whole view tree.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.dialog.InfoDialog;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public abstract class SettingFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initVars();
        initViews();
        setupViews();
        // A page hosted by any other parent keeps its title to itself.
        if (getParentFragment() instanceof SettingContainerFragment) {
            ((SettingContainerFragment) getParentFragment()).updateTitle(getTitle());
        }
        return mRootView;
    }

    abstract public String getTitle();

    protected void initVars() {
    }

    protected abstract void initViews();

    protected abstract void setupViews();

    abstract public int getLayoutId();

    @SuppressWarnings("unused")
    protected void applyTheme(XTheme xTheme) {
    }

    @Override
    public View findViewById(int id) {
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        if (xTheme != null) {
            // The page background uses the dialog colour, set before the view group is themed.
            mRootView.setBackgroundColor(xTheme.getDialogColor());
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
        }
    }

    public void showChangelogDialog() {
        InfoDialog dialog = new InfoDialog();
        dialog.setTitle(getString(R.string.change_log));
        dialog.setMessage(getString(R.string.text_change_log));
        // Showing the dialog through the child manager ties it to this page rather than to the
        // activity.
        dialog.show(getChildFragmentManager(), "InfoDialog");
    }
}
