/*
 * Holds the app's one current theme and its selected theme module, and applies their colors to
 * Android views. loadTheme, meant for a worker thread, reads the theme from an object-serialized
 * internal file, falls back to the first built-in theme in an asset, then to a default XTheme, and
 * resolves the module from the theme's selected module id. setNewTheme and setNewThemeModule
 * update the shared fields and save the file in the background through requestSyncTheme, while
 * backup and restore carry both fields across a Bundle. The apply helpers that take no color, and
 * all ripple tinting, read mTheme, so a theme must be loaded or restored first.
 */
package com.jallevia.app.x.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.theme.module.XThemeModuleHelper;
import com.jallevia.app.x.view.LineView;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import vn.norvavan.support.loader.DataLoader;

public class XThemeManager {
    private static final String TAG = "XThemeManager";

    /**
     * Created eagerly when the class initializes; both fields stay null until loadTheme or restore
     * runs.
     */
    private static XThemeManager sInstance = new XThemeManager();

    /**
     * The asset holds an array of themes decoded by DataLoader, while THEME_PATH names the private
     * internal file holding one Java-serialized XTheme.
     */
    private static final String THEME_ASSET_PATH = "theme/b_themes";
    private static final String THEME_PATH = "c_theme";


    /**
     * Keys under which backup and restore store the two fields as Parcelables.
     */
    private static final String THEME_BUNDLE_STATE = "x_theme";
    private static final String THEME_MODULE_BUNDLE_STATE = "x_theme_bundle";

    private XTheme mTheme;
    private XThemeModule mThemeModule;

    public static XThemeManager getInstance() {
        return sInstance;
    }

    private XThemeManager() {

    }

    /**
     * Writes the current values even when they are null; restore reads them back under the same
     * keys.
     */
    public void backup(Bundle outBundle) {
        outBundle.putParcelable(THEME_BUNDLE_STATE, mTheme);
        outBundle.putParcelable(THEME_MODULE_BUNDLE_STATE, mThemeModule);
    }

    /**
     * A null bundle leaves both fields untouched, but a bundle missing a key sets that field to
     * null.
     */
    public void restore(Context context, Bundle savedBundle) {
        Log.d(TAG, "restore() called with: " + "context = [" + context + "], savedBundle = [" + savedBundle + "]");
        if (savedBundle == null) {
            Log.e("xxx", "Failed to restore theme. bundle is null");
        } else {
            mTheme = savedBundle.getParcelable(THEME_BUNDLE_STATE);
            mThemeModule = savedBundle.getParcelable(THEME_MODULE_BUNDLE_STATE);
        }
    }

    @WorkerThread
    public void loadTheme(Context context) {
        InputStream is = null;
        try {
            is = context.openFileInput(THEME_PATH);
            // On an IO or class failure mTheme keeps its previous value, which is null on a first
            // call, so the asset fallback below runs.
            ObjectInputStream ois = new ObjectInputStream(is);

            mTheme = (XTheme) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Copies the asset theme into the internal file so the next load reads it directly;
        // saveTheme writes nothing if the asset gave no theme.
        if (mTheme == null) {
            Log.w(TAG, "No theme found from internal. Reading from asset");
            mTheme = loadThemeFromAsset(context);
            saveTheme(context);
        }

        // Last resort, so the module lookup below always has a theme to read the id from.
        if (mTheme == null) {
            mTheme = new XTheme();
        }

        // The module depends on the theme's stored id and must load its own setting after lookup.
        mThemeModule = XThemeModuleHelper.getInstance().getThemeModule(context, mTheme.getSelectedThemeModuleId());
        mThemeModule.loadSetting(context);
    }

    /**
     * Returns null when the asset is missing, unreadable or holds an empty array.
     */
    private XTheme loadThemeFromAsset(Context context) {
        XTheme[] themes = loadBuiltInThemes(context);
        return themes != null && themes.length > 0 ? themes[0] : null;
    }

    /**
     * Reopens and decodes the asset on every call; an IOException is logged and yields null.
     */
    public XTheme[] loadBuiltInThemes(Context context) {
        InputStream is = null;
        XTheme[] themes = null;
        try {
            is = context.getAssets().open(THEME_ASSET_PATH);
            themes = DataLoader.loadFromStream(is, XTheme[].class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return themes;
    }

    /**
     * Overwrites the internal theme file in private mode. Returns false when there is no theme or
     * writing fails; a partial write is possible if the stream breaks mid-object. Synchronized so
     * that two saves write the file one after the other.
     */
    private synchronized boolean saveTheme(Context context) {
        boolean result = false;
        if (mTheme != null) {
            ObjectOutputStream oos = null;
            try {
                OutputStream os = context.openFileOutput(THEME_PATH, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(os);
                oos.writeObject(mTheme);
                oos.flush();
                // Set only after write and flush succeed; a failure in close afterwards is logged
                // but leaves the result true.
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public XTheme getTheme() {
        return mTheme;
    }

    public XThemeModule getThemeModule() {
        return mThemeModule;
    }

    /**
     * Null or equal themes are ignored, so only a real change triggers a save; mThemeModule is
     * left as it was.
     */
    public void setNewTheme(Context context, XTheme theme) {
        if (theme != null && !theme.equals(mTheme)) {
            mTheme = theme;
            requestSyncTheme(context);
        }
    }

    /**
     * The module is re-resolved even when setNewTheme ignored the theme, so it always matches
     * whatever mTheme holds afterward.
     */
    public void testTheme(Context context, XTheme theme) {
        setNewTheme(context, theme);
        mThemeModule = XThemeModuleHelper.getInstance().getThemeModule(context, mTheme.getSelectedThemeModuleId());
    }

    /**
     * Changes only the in-memory theme; nothing is saved and the module is not re-resolved.
     */
    public void setTheme(XTheme theme) {
        if (theme != null && !theme.equals(mTheme)) {
            mTheme = theme;
        }
    }

    /**
     * Needs mTheme set; the module id is stored in the theme so the saved file makes loadTheme
     * pick this module next time.
     */
    public void setNewThemeModule(Context context, XThemeModule module) {
        if (module != null && !module.equals(mThemeModule)) {
            mThemeModule = module;
            mTheme.setSelectedThemeModuleId(mThemeModule.getId());
            requestSyncTheme(context);
        }
    }

    /**
     * Returns -1 when no theme is loaded.
     */
    public int getCurrentThemeModuleId() {
        return mTheme != null ? mTheme.getSelectedThemeModuleId() : -1;
    }

    /**
     * Saves on the shared thread pool rather than the serial executor; back-to-back changes still
     * write one after the other (saveTheme is synchronized), the last with the latest theme.
     */
    public void requestSyncTheme(Context context) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The Boolean result is not read, so a failed save shows only in the log.
                return saveTheme(context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Progress bars get a progress tint and a faded background tint; other views get a background
     * tint and, for ripples, the theme's ripple color.
     */
    public void applyThemeForViews(int color, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    if (view instanceof ProgressBar) {
                        ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(color));
                        // Keeps the RGB and forces alpha to 0x50, since & binds before |; for
                        // 0xFF2196F3 this gives 0x502196F3, about 31% opaque.
                        int backgroundColor = color & 0xffffff | 0x50000000;
                        ((ProgressBar) view).setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
                    } else {
                        view.setBackgroundTintList(ColorStateList.valueOf(color));
                        if (view.getBackground() instanceof RippleDrawable) {
                            modifyRippleDrawable(view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes -1 as the hint color, which as an ARGB int is opaque white.
     */
    public void applyThemeForTextViews(int color, TextView... views) {
        applyThemeForTextViews(color, -1, views);
    }

    public void applyThemeForTextViews(int color, int hintColor, TextView... views) {
        if (views != null && views.length > 0) {
            for (TextView textView : views) {
                if (textView != null) {
                    textView.setTextColor(color);
                    // The hint color is always set, including the -1 default.
                    textView.setHintTextColor(hintColor);
                    if (textView.getBackground() instanceof RippleDrawable) {
                        modifyRippleDrawable(textView);
                    }
                }
            }
        }
    }

    public void applyThemeForTextViewDrawables(TextView... views) {
        applyThemeForTextViewDrawables(false, views);
    }

    /**
     * isActive picks the primary icon color, otherwise the secondary one; the relative array holds
     * start, top, end and bottom drawables, and empty slots are null and skipped.
     */
    public void applyThemeForTextViewDrawables(boolean isActive, TextView... views) {
        if (views != null && views.length > 0) {
            for (TextView textView : views) {
                if (textView != null) {
                    int tint = isActive ? mTheme.getPrimaryIconColor() : mTheme.getSecondaryIconColor();
                    Drawable[] drawables = textView.getCompoundDrawablesRelative();
                    textView.getCompoundDrawables();

                    int index = 0;
                    for (; index < drawables.length; index++) {
                        if (drawables[index] != null) {
                            drawables[index].setTint(tint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ripples are recolored first; an ImageView gets its image tinted, and any other view has its
     * background drawable itself tinted.
     */
    public void applyThemeForIcons(int color, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    if (view.getBackground() instanceof RippleDrawable) {
                        modifyRippleDrawable(view);
                    }
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageTintList(ColorStateList.valueOf(color));
                    } else if (view.getBackground() != null) {
                        view.getBackground().setTint(color);
                    }
                }
            }
        }
    }

    /**
     * Active icons use the primary icon color, inactive ones below the secondary.
     */
    public void applyThemeForActiveIcons(View... icons) {
        applyThemeForIcons(mTheme.getPrimaryIconColor(), icons);
    }

    public void applyThemeForInActiveIcons(View... icons) {
        applyThemeForIcons(mTheme.getSecondaryIconColor(), icons);
    }

    public void applyThemeForAccentViews(View... views) {
        applyThemeForViews(mTheme.getAccentColor(), views);
    }

    /**
     * Sets a solid background color on each non-null view, then recolors a ripple background.
     */
    public void applyThemeForBackgroundViews(int color, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.setBackgroundColor(color);
                    if (view.getBackground() instanceof RippleDrawable) {
                        modifyRippleDrawable(view);
                    }
                }
            }
        }
    }

    /**
     * Only recolors ripple backgrounds; views without one are left as they are.
     */
    public void applyRippleForViews(View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    if (view.getBackground() instanceof RippleDrawable) {
                        modifyRippleDrawable(view);
                    }
                }
            }
        }
    }

    /**
     * Walks direct children and recurses into nested groups; the instanceof order matters because
     * CheckBox and CheckedTextView are both TextViews, so the CheckBox branch must come first to
     * get a button tint instead of text coloring.
     */
    public void applyThemeForViewGroup(ViewGroup viewGroup) {
        if (viewGroup != null) {
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof CheckBox) {
                    ((CheckBox) view).setButtonTintList(ColorStateList.valueOf(XThemeManager.getInstance().getTheme().getAccentColor()));
                } else if (view instanceof LineView) {
                    view.setBackgroundColor(mTheme.getDividerColor());
                } else if (view instanceof TextView) {
                    // The first matching interface wins, so a view implementing both gets the
                    // accent color.
                    if (view instanceof IAccentColor) {
                        XThemeManager.getInstance()
                                .applyThemeForTextViews(mTheme.getAccentColor(), (TextView) view);
                    } else if (view instanceof ITextSecondaryColor) {
                        XThemeManager.getInstance()
                                .applyThemeForTextViews(mTheme.getSecondaryTextColor(), (TextView) view);
                    } else {
                        XThemeManager.getInstance()
                                .applyThemeForTextViews(mTheme.getTextUsedWithPrimaryColor(), (TextView) view);
                        XThemeManager.getInstance()
                                .applyThemeForTextViewDrawables(true, (TextView) view);

                        // Only plain text views reach this check, so a CheckedTextView
                        // implementing either interface keeps its check mark untinted.
                        if (view instanceof CheckedTextView) {
                            ((CheckedTextView) view).setCheckMarkTintList(ColorStateList.valueOf(mTheme.getAccentColor()));
                        }
                    }
                } else if (view instanceof ImageView) {
                    XThemeManager.getInstance().applyThemeForActiveIcons(view);
                } else if (view instanceof ProgressBar) {
                    XThemeManager.getInstance().applyThemeForAccentViews(view);
                } else if (view instanceof ViewGroup) {
                    // Recursion depth follows the view tree; group types matched by an earlier
                    // branch are not descended into.
                    applyThemeForViewGroup((ViewGroup) view);
                }
            }
        }
    }

    /**
     * Replaces the ripple's color with the theme's secondary icon color; the type is checked
     * again, so any view can be passed.
     */
    private void modifyRippleDrawable(View view) {
        Drawable d = view.getBackground();
        if (d instanceof RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) d;
            rd.setColor(ColorStateList.valueOf(mTheme.getSecondaryIconColor()));
        }
    }
}
