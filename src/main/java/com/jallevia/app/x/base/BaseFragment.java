/*
 * Base for the app's fragments. It reads a page index from the arguments, applies the current
 * theme once the view exists, and forwards snackbar, dialog, theme, art, keyboard and logging
 * requests up to the hosting BaseActivity. Theme, theme-module and local-art changes flow the
 * other way: the activity calls onXThemeChanged, onXThemeModuleChanged or onLocalArtChanged, and
 * each fragment passes the call to its BaseFragment children, so nested fragments get it
 * recursively. Every forwarder checks the host with instanceof, so a detached fragment or one
 * hosted by another activity type does nothing. Subclasses hook in through getFragmentName,
 * onSelected, onLayoutReady and applyXTheme.
 */
package com.jallevia.app.x.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jallevia.app.x.dialog.BaseDialogFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.util.Util;

import java.util.List;

public abstract class BaseFragment extends Fragment {
    /**
     * Argument key whose int value becomes mPageIndex in onCreate.
     */
    public static final String INTENT_DATA_PAGE_INDEX = "com.jallevia.app.x.intent.data.index";

    /**
     * Never assigned in this class; findViewById dereferences it, so it must be set before that
     * method is called.
     */
    protected View mRootView;
    /**
     * Stays 0 when the fragment has no arguments or the key is absent.
     */
    protected int mPageIndex;

    @Nullable
    public View findViewById(int id) {
        // Unlike Fragment.getView, this searches mRootView.
        return mRootView.findViewById(id);
    }

    public abstract String getFragmentName();

    public void onSelected() {

    }

    public BaseActivity getBaseActivity() {
        // The cast throws ClassCastException if the host is not a BaseActivity, and the method
        // returns null while the fragment is detached.
        return (BaseActivity) getActivity();
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is missing.
            mPageIndex = bundle.getInt(INTENT_DATA_PAGE_INDEX);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager may not exist yet, in which case the theme is not applied here and waits for
        // a later onXThemeChanged.
        if (XThemeManager.getInstance() != null) {
            applyXTheme(XThemeManager.getInstance().getTheme());
        }

        // Posting defers onLayoutReady to a later main-thread message, typically after the view's
        // first layout pass, so subclasses can read measured sizes there.
        view.post(new Runnable() {
            @Override
            public void run() {
                onLayoutReady();
            }
        });
    }

    protected void onLayoutReady() {

    }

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
     * A parent BaseDialogFragment takes precedence, so the snackbar appears inside the dialog;
     * otherwise the host activity shows it, and with neither it is dropped. The pinned variants
     * pass showOk true, the timed ones false.
     */
    private void showSnackBar(CharSequence mes, int showType, boolean showOk,
                              View.OnClickListener okEvent) {
        if (getParentFragment() instanceof BaseDialogFragment) {
            ((BaseDialogFragment) getParentFragment()).showSnackBar(mes, showType, showOk, okEvent);
        } else if (getActivity() instanceof  BaseActivity) {
            ((BaseActivity) getActivity()).showSnackBar(mes, showType, showOk, okEvent);
        }
    }

    public void showInfoDialog(CharSequence mes) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showInfoDialog(mes);
        }
    }

    public void showConfirmDialog(CharSequence mes, DialogInterface.OnClickListener event) {
        if (getActivity() instanceof  BaseActivity) {
            ((BaseActivity) getActivity()).showConfirmDialog(mes, event);
        }

    }

    public void notifyXThemeChanged(XTheme newTheme) {
        if (getActivity() instanceof  BaseActivity) {
            ((BaseActivity) getActivity()).notifyXThemeChanged(newTheme);
        }
    }

    public void notifyXThemeModuleChanged(XThemeModule module) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).notifyXThemeModuleChanged(module);
        }
    }

    /**
     * Applies the theme to this fragment before recursing, so a parent is always restyled before
     * its children.
     */
    protected void onXThemeChanged(XTheme newTheme) {
        applyXTheme(newTheme);

        // getFragments can hold null entries, which the instanceof check skips.
        List<Fragment> childFragment = getChildFragmentManager().getFragments();
        if (Util.isListValid(childFragment)) {
            for (Fragment fragment : childFragment) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeChanged(newTheme);
                }
            }
        }
    }

    /**
     * Unlike onXThemeChanged, this does nothing to itself and only forwards to BaseFragment
     * children; subclasses override it to react.
     */
    public void onXThemeModuleChanged(XThemeModule themeModule) {
        List<Fragment> childFragment = getChildFragmentManager().getFragments();
        if (Util.isListValid(childFragment)) {
            for (Fragment fragment : childFragment) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeModuleChanged(themeModule);
                }
            }
        }
    }
    protected void applyXTheme(XTheme theme) {

    }

    /**
     * Forwarding only, like onXThemeModuleChanged; the activity's notifyLocalArtChanged is what
     * starts this walk.
     */
    public void onLocalArtChanged(Song song) {
        List<Fragment> childFragment = getChildFragmentManager().getFragments();
        if (Util.isListValid(childFragment)) {
            for (Fragment fragment : childFragment) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onLocalArtChanged(song);
                }
            }
        }
    }

    public void notifyLocalArtChanged(Song song) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).notifyLocalArtChanged(song);
        }
    }

    public void logEvent(String eventName, Bundle bundle) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logEvent(eventName, bundle);
        }
    }

    public void logConfigEvent(String objName, String value) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logConfigEvent(objName, value);
        }
    }

    public void logMarkEvent(String objName, String value) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logMarkEvent(objName, value);
        }
    }

    public void logSelectEvent(String objName, String value) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logSelectEvent(objName, value);
        }
    }

    public void logSongEvent(String eventName, Song song) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).logSongEvent(eventName, song);
        }
    }

    public void forceHideKeyBoard() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).forceHideKeyBoard();
        }
    }
}
