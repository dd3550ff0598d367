/*
 * Base for the app's dialog fragments. onCreateView inflates the subclass layout into mRootView,
 * then calls initVars, initViews, setupViews and applyTheme in that order, so views looked up in
 * initViews already exist when setup and theming run. findViewById searches mRootView, and
 * snackbars are anchored to it and colored from the current theme. Theme changes chosen in a
 * dialog are forwarded to the hosting BaseActivity.
 */
package com.jallevia.app.x.dialog;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Optional content area painted with the dialog color; a subclass must assign it in initViews
     * for applyTheme to reach it.
     */
    protected View mLayoutContent;
    protected View mRootView;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        initVars();
        initViews();
        setupViews();
        applyTheme(XThemeManager.getInstance().getTheme());

        return mRootView;
    }

    @Override public int getTheme() {
        return R.style.DialogFragmentTheme;
    }

    protected void initVars() {

    }

    @CallSuper
    protected void applyTheme(XTheme theme) {
        if (theme != null) {
            if (isThemeApplyForRootView()) {
                XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), mRootView);
            }
            if (mLayoutContent != null) {
                XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), mLayoutContent);
            }

        }
    }

    /**
     * Subclasses return false to keep the root view's own background, while the content area is
     * still painted.
     */
    protected boolean isThemeApplyForRootView() {
        return true;
    }

    /**
     * Returns null before onCreateView has run, when no root view exists yet.
     */
    public View findViewById(int id) {
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    public abstract int getLayoutId();

    protected abstract void initViews();
    protected abstract void setupViews();

    public void showShortSnackBar(CharSequence mes) {
        showSnackBar(mes, Snackbar.LENGTH_SHORT, false, null);
    }

    public void showLongSnackBar(CharSequence mes) {
        showSnackBar(mes, Snackbar.LENGTH_LONG, false, null);
    }

    public void showPinnedSnackBar(CharSequence mes) {
        showSnackBar(mes, Snackbar.LENGTH_INDEFINITE, true, null);
    }

    public void showPinnedSnackBar(CharSequence mes, View.OnClickListener event) {
        showSnackBar(mes, Snackbar.LENGTH_INDEFINITE, true, event);
    }

    /**
     * Shows nothing when there is no root view yet or no current theme. The bar's background uses
     * the dialog color and its message uses the primary text color.
     */
    public void showSnackBar(CharSequence mes, int type, boolean showOk, View.OnClickListener okEvent) {
        if (mRootView != null) {
            XTheme theme = XThemeManager.getInstance().getTheme();
            if (theme != null) {
                Snackbar bar = Snackbar.make(mRootView, mes, type);
                View v = bar.getView();
                v.setBackgroundColor(theme.getDialogColor());
                TextView tvContent = (TextView) v.findViewById(R.id.snackbar_text);
                if (tvContent != null) {
                    tvContent.setTextColor(theme.getPrimaryTextColor());
                }
                // With showOk set and no event, a no-op listener is used so the OK action still
                // appears, and tapping it just dismisses the bar.
                if (showOk) {
                    View.OnClickListener listener = okEvent == null ? new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {

                        }
                    } : okEvent;
                    bar.setAction(getString(R.string.ok), listener);
                }
                bar.show();
            }
        }
    }

    /**
     * Does nothing unless the host activity is a BaseActivity.
     */
    public void notifyThemeColorChanged(XTheme newTheme) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).notifyXThemeChanged(newTheme);
        }
    }

    public void notifyThemeModuleChanged(XThemeModule module) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).notifyXThemeModuleChanged(module);
        }
    }
}
