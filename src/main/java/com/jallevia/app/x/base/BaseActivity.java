/*
 * Base for the app's screens. onCreate runs initActivity and initVars, then, when getLayoutId is
 * positive, inflates the layout and calls initViews, setupViews and applyXTheme, and it finishes
 * the activity if initActivity returns false. The current theme is shared through the
 * XThemeManager singleton, backed up into saved state and restored when the manager comes back
 * empty. Theme and local album-art changes reach the screen through onXThemeChanged and
 * onLocalArtChanged, which pass them on to attached BaseFragments. Helpers cover snackbars,
 * dialogs, permissions, settings screens, feedback mail and analytics events routed through
 * XPlayerApplication.
 */
package com.jallevia.app.x.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.helper.FontHelper;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.loader.image.Util;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.SplashActivity;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.screen.setting.fragment.SettingContainerFragment;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

import java.io.IOException;
import java.util.List;

import vn.norvavan.support.loader.image.ImageLoader;
import vn.norvavan.support.log.Logger;

public abstract class BaseActivity extends AppCompatActivity {
    public interface OnPermissionRequestResult {
        void onPermissionResult(int requestCode, boolean granted);
    }

    public static final int RQ_PERMISSION_WRITE_STORAGE = 1;
    public static final int RQ_PERMISSION_WRITE_SETTINGS = 2;

    /**
     * initVars runs before inflation, and initViews must find views before setupViews wires them.
     * A getLayoutId of 0 or less skips inflation, both view steps and theming, which leaves the
     * window without content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean initOk = initActivity(savedInstanceState);
        if (!initOk) {
            Log.e("Xxx", "Failed to init activity: " + this);
            finish();
        } else {
            initVars();
            if (getLayoutId() > 0) {
                setContentView(getLayoutId());
                initViews();
                setupViews();
                if (XThemeManager.getInstance().getTheme() != null) {
                    applyXTheme(XThemeManager.getInstance().getTheme());
                }
            }
        }
    }

    /**
     * Overrides must call super and may return false to make onCreate finish the activity. This
     * version always returns true after setting full-screen layout flags and initialising the
     * font, image, database and cache helpers with the application context.
     */
    @CallSuper
    protected boolean initActivity(Bundle savedInstanceState) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        FontHelper.getInstance().init(getApplicationContext());
        AlbumArtLoader.getInstance().init(Util.getDiskCacheDir(getApplicationContext(), "cache"));

        // A failure to open the artist image cache is only logged, and startup goes on.
        try {
            ImageLoader.getInstance().init(Util.getDiskCacheDir(getApplicationContext(), "artist"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        DBAccess.init(getApplicationContext());

        // The theme is restored only when the manager has none and saved state exists;
        // onSaveInstanceState writes the backup read here.
        if (XThemeManager.getInstance().getTheme() == null && savedInstanceState != null) {
            XThemeManager.getInstance().restore(getApplicationContext(), savedInstanceState);
            XThemeManager.getInstance().getTheme();
        }

        return true;
    }

    /**
     * Hook for setting fields before the layout is inflated; it is empty by default.
     */
    protected void initVars() {

    }

    protected abstract int getLayoutId();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        XThemeManager.getInstance().backup(outState);
    }

    /**
     * Returns true only when both the Setting and SongManager singletons exist. Otherwise it calls
     * restart and returns false, so callers should stop their work.
     */
    public boolean validateApp() {
        boolean isValid = false;
        boolean setting = Setting.getInstance() != null;
        if (!setting) {
            restart();
        } else {
            boolean mgr = SongManager.getInstance() != null;
            if (!mgr) {
                restart();
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    public void restart() {
        // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so the
        // splash screen starts alone.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showInfoDialog(CharSequence mes, DialogInterface.OnClickListener event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(mes);
        builder.setPositiveButton(getString(R.string.ok), event);
        builder.show();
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
     * Nothing is shown when the content view is missing. Colours default to a black background
     * with white text and follow the current theme when one is set.
     */
    public void showSnackBar(CharSequence mes, int type, boolean pin, View.OnClickListener event) {
        View view = getWindow().getDecorView().findViewById(android.R.id.content);
        if (view != null) {
            int colorBG = Color.BLACK;
            int colorText = Color.WHITE;
            XTheme theme = XThemeManager.getInstance().getTheme();
            if (theme != null) {
                colorBG = theme.getBackgroundColor();
                colorText = theme.getPrimaryTextColor();
            }

            Snackbar snackbar = Snackbar.make(view, mes, type);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(colorBG);
            // snackbar_text is the design library's message view. If it is absent, the bar still
            // shows with the default text colour.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            if (textView != null) {
                textView.setTextColor(colorText);
            }

            // Snackbar hides its action when the listener is null. Pinned bars therefore always
            // get a listener, an empty one by default, so the OK button that dismisses the
            // indefinite bar stays visible. Unpinned bars get no action.
            if (pin) {
                if (event == null) {
                    event = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    };
                }
                snackbar.setAction(getString(R.string.ok), event);
            }
            snackbar.show();
        }
    }

    /**
     * The dialog is skipped while the activity is finishing, because showing a dialog on a window
     * that is going away can fail with a bad token error.
     */
    public void showInfoDialog(CharSequence mes) {
        if (isFinishing()) {
            Logger.log("The activity is finishing. Ignore showing info dialog");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(mes);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    public void showConfirmDialog(CharSequence mes, DialogInterface.OnClickListener event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(mes);
        builder.setPositiveButton(getString(R.string.ok), event);
        // A null Cancel listener only dismisses the dialog, so only OK reaches event.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    public int getVersionCode() {
        // Casts the Application, so the manifest must declare XPlayerApplication; any other class
        // makes this and the other casting helpers throw ClassCastException.
        return ((XPlayerApplication) getApplication()).getVersionCode();
    }

    public String getVersionName() {
        return ((XPlayerApplication) getApplication()).getVersionName();
    }

    public String getBuildNumber() {
        return ((XPlayerApplication) getApplication()).getBuildNumber();
    }

    protected abstract void initViews();

    protected abstract void setupViews();

    public void openFeedback() {
        sendMail(getString(R.string.send_feedback), getString(R.string.text_feedback_subject), getString(R.string.text_feedback_body));
    }

    public void sendMail(String intentTitle, String subject, String msg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to mail apps, and EXTRA_EMAIL must be a String array.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mail_support)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        // When no app can handle the chooser, a long snackbar reports it instead of the activity
        // crashing.
        try {
            startActivity(Intent.createChooser(intent, intentTitle));
        } catch (ActivityNotFoundException ex) {
            showLongSnackBar(getString(R.string.msg_no_activity_found));
        }
    }

    public boolean hasPermission(String permission) {
        boolean result = false;
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true when the permission is missing and a request has been sent, and false when it
     * is already granted. The answer arrives later in onRequestPermissionsResult under
     * requestCode, which subclasses override to act on it. TargetApi only silences lint, and
     * requestPermissions exists from API 23, so callers must be on API 23 or later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean needPermission(String permission, int requestCode) {
        boolean need = true;
        if (!hasPermission(permission)) {
            need = true;
            requestPermissions(new String[]{permission}, requestCode);
        } else {
            need = false;
        }
        return need;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean needPermission(String permission, int requestCode, OnPermissionRequestResult callback) {
        boolean need = true;
        if (!hasPermission(permission)) {
            need = true;
            requestPermissions(new String[]{permission}, requestCode);
        } else {
            need = false;
        }
        return need;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void notifyXThemeChanged(com.jallevia.app.x.theme.XTheme newTheme) {
        ((XPlayerApplication) getApplication()).notifyXThemeColorChange(newTheme);
    }

    public void notifyXThemeModuleChanged(XThemeModule module) {
        ((XPlayerApplication) getApplication()).notifyXThemeModuleChanged(module);
    }

    /**
     * The theme is applied to this activity first and then passed to each attached BaseFragment.
     * Other fragments and null entries, for which instanceof is false, are skipped.
     */
    public void onXThemeChanged(com.jallevia.app.x.theme.XTheme newTheme) {
        applyXTheme(newTheme);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (com.jallevia.app.x.util.Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onXThemeChanged(newTheme);
                }
            }
        }
    }

    /**
     * Called from onCreate after setupViews and from onXThemeChanged; subclasses restyle their
     * views here.
     */
    protected void applyXTheme(com.jallevia.app.x.theme.XTheme newTheme) {

    }

    public void onXThemeModuleChanged(XThemeModule module) {

    }

    /**
     * Forwards only when the application is an XPlayerApplication; otherwise the change is
     * dropped.
     */
    public void notifyLocalArtChanged(Song song) {
        if (getApplication() instanceof XPlayerApplication) {
            ((XPlayerApplication) getApplication()).notifyArtChangeByLocal(song);
        }
    }

    /**
     * Only attached BaseFragments receive the song; the activity itself does nothing with it.
     */
    public void onLocalArtChanged(Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (com.jallevia.app.x.util.Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).onLocalArtChanged(song);
                }
            }
        }
    }

    public void openMainSetting() {
        openSetting(SettingContainerFragment.TYPE_MAIN);
    }

    public void openThemeSetting() {
        openSetting(SettingContainerFragment.TYPE_THEME);
    }

    public void openAlbumArtSetting() {
        openSetting(SettingContainerFragment.TYPE_ALBUM_ART);
    }

    public void openFolderSetting() {
        openSetting(SettingContainerFragment.TYPE_FOLDER);
    }

    public void openAudioSetting() {
        openSetting(SettingContainerFragment.TYPE_AUDIO);
    }

    public void openAbout() {
        openSetting(SettingContainerFragment.TYPE_ABOUT);
    }

    public void openTranslations() {
        openSetting(SettingContainerFragment.TYPE_ABOUT_TRANSLATIONS);
    }

    private void openSetting(int type) {
        Intent intent = new Intent(this, SettingActivity.class);
        // The type travels as an int extra under this key, so the reading side must use the same
        // key.
        intent.putExtra("com.jallevia.app.x.screen.setting.type", type);
        startActivity(intent);
    }

    private static final int REQUEST_EQ = 1001;

    public void openEqualizerScreen(int audioSession) {
        Intent intent = new Intent(this, EQActivity.class);
        startActivity(intent);
    }

    public void logEvent(String eventName, Bundle bundle) {
        ((XPlayerApplication) getApplication()).logEvent(eventName, bundle);
    }

    /**
     * Each log helper always sends object and adds value only when it is non-null. For example,
     * logConfigEvent("theme", null) logs a config event carrying only object=theme.
     */
    public void logConfigEvent(String objName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("object", objName);
        if (value != null) {
            bundle.putString("value", value);
        }
        logEvent("config", bundle);
    }

    public void logMarkEvent(String objName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("object", objName);
        if (value != null) {
            bundle.putString("value", value);
        }
        logEvent("mark", bundle);
    }

    public void logSelectEvent(String objName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("object", objName);
        if (value != null) {
            bundle.putString("value", value);
        }
        logEvent("select", bundle);
    }

    /**
     * Opening events are logged under the name view, not open.
     */
    public void logOpenEvent(String objName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("object", objName);
        if (value != null) {
            bundle.putString("value", value);
        }
        logEvent("view", bundle);
    }

    /**
     * Null songs and songs that fail isValid are dropped without logging.
     */
    public void logSongEvent(String eventName, Song song) {
        if (song != null && song.isValid()) {
            Bundle bundle = new Bundle();
            bundle.putString("track_title", song.getTitle());
            bundle.putString("album", song.getAlbumName());
            bundle.putString("artist", song.getArtist());
            bundle.putString("genre", song.getGenre());
            bundle.putString("track_quality", song.getDisplayBitRate());
            bundle.putString("track_ext", song.getExt());
            logEvent(eventName, bundle);
        }
    }

    /**
     * Does nothing when no view has focus. Focus is cleared before hiding, and HIDE_NOT_ALWAYS
     * leaves a keyboard shown with SHOW_FORCED on screen.
     */
    public void forceHideKeyBoard() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inf = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inf.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
