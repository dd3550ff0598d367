/*
 * Application object that starts the player service, tracks every live activity and broadcasts
 * app-wide changes to them: theme colour, theme module, now-playing list and local art. Lifecycle
 * callbacks keep mActivities in creation order and point mCurrentActivity at the resumed activity,
 * or null while none is resumed. Pro access is a boolean in shared preferences that updateHPA
 * writes and canUseProFeature reads. A pro-only theme module is refused without pro access, and an
 * upgrade dialog opens on the current activity or the first still-valid one. Analytics events go
 * to Firebase Analytics.
 */
package com.jallevia.app.x.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.dialog.UpgradeDialog;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import vn.norvavan.support.util.SharePrefUtil;

public class XPlayerApplication extends Application {
    /**
     * Shared-preferences key for the pro flag.
     */
    private static final String SP_HPA = "hpa";

    /**
     * Holds each activity from onActivityCreated to onActivityDestroyed, in creation order; the
     * broadcast methods iterate it.
     */
    private List<Activity> mActivities;
    /**
     * Set on resume and cleared on pause; the cast in onActivityResumed throws ClassCastException
     * for any activity that is not a BaseActivity.
     */
    private BaseActivity mCurrentActivity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = (BaseActivity)  activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mCurrentActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The list is created before the callbacks are registered, so onActivityCreated never sees
        // it null.
        mActivities = new ArrayList<>();

        Intent intent = new Intent(this, PlayerService.class);
        // Starts PlayerService at process start with the request flag
        // Constant.PS_REQUEST_JUST_START.
        intent.putExtra("com.jallevia.app.x.intent.data.ps_request", Constant.PS_REQUEST_JUST_START);
        startService(intent);

        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * True only when the database, settings and now-playing cache singletons all exist.
     */
    public boolean isAppValid() {
        return DBAccess.getInstance() != null &&
                Setting.getInstance() != null && SongManager.getInstance().getNowPlayingCache() != null;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager pkManager = getPackageManager();
        PackageInfo pkInfo;
        try {
            pkInfo = pkManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pkInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Appends P when pro access is stored and S otherwise; versionName "2.1" with pro gives "2.1
     * P". Returns "0" if the lookup fails.
     */
    public String getVersionName() {
        PackageManager pkManager = getPackageManager();
        PackageInfo pkInfo;
        try {
            pkInfo = pkManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String hp = "S";
            if (canUseProFeature()) {
                hp = "P";
            }

            return String.format("%1$s %2$s", pkInfo.versionName, hp);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    private boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Uses mCurrentActivity if it is not finishing or destroyed; otherwise it takes the first
     * valid entry in mActivities, casting each to BaseActivity. If none is valid, no dialog is
     * shown.
     */
    private void showProAccessDialog() {
        BaseActivity activity = mCurrentActivity;

        if (!isActivityValid(activity)) {
            activity = null;
            if (Util.isListValid(mActivities)) {
                for (int i = 0; i < mActivities.size(); i++) {
                    activity = (BaseActivity) mActivities.get(i);
                    if (isActivityValid(activity)) {
                        break;
                    } else {
                        activity = null;
                    }
                }
            }
        }

        if (activity != null) {
            showUpgradeDialog(activity, null);
        }
    }

    public void showUpgradeDialog(AppCompatActivity activity, String mes) {
        UpgradeDialog dialog = new UpgradeDialog();

        dialog.setMessage(mes);
        dialog.show(activity.getSupportFragmentManager(), "InfoDialog");
    }

    public String getBuildNumber() {
        return getString(R.string.build_number);
    }

    /**
     * Copies the old theme's selected module id onto the new theme so changing colour keeps the
     * module. Each tracked SettingActivity is updated in place; every other activity is recreated
     * to reload its styling.
     */
    public void notifyXThemeColorChange(XTheme newTheme) {
        XTheme oldTheme = XThemeManager.getInstance().getTheme();
        newTheme.setSelectedThemeModuleId(oldTheme.getSelectedThemeModuleId());

        XThemeManager.getInstance().setNewTheme(getApplicationContext(), newTheme);

        if (Util.isListValid(mActivities)) {
            for (Activity activity : mActivities) {
                if (activity instanceof SettingActivity) {
                    ((SettingActivity) activity).onXThemeChanged(newTheme);
                } else {
                    activity.recreate();
                }
            }
        }
    }

    public boolean canUseProFeature() {
        return SharePrefUtil.readBooleanPref(this, SP_HPA, false);
    }

    public void updateHPA(boolean yes) {
        SharePrefUtil.saveBooleanPref(this, SP_HPA, yes);
    }

    public void notifyXThemeModuleChanged(XThemeModule newThemeModule) {
        // Only modules that report needProAccess are refused without pro access; the refusal
        // leaves the current module in place.
        if (newThemeModule.needProAccess() && !canUseProFeature()) {
            showProAccessDialog();
        } else {
            XThemeManager.getInstance().setNewThemeModule(getApplicationContext(), newThemeModule);

            if (Util.isListValid(mActivities)) {
                for (Activity activity : mActivities) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onXThemeModuleChanged(newThemeModule);
                    }
                }
            }
        }
    }

    public void notifyNowPlayingReset() {
        notifyNowPlayingReset(true);
    }

    /**
     * Syncs the now-playing database first, then calls onNowPlayingReset on every
     * BasePlayerActivity. With thenPlay true, only the first of them in creation order gets
     * replayFromFirst, so playback restarts once: two player activities both reset, but only one
     * replays.
     */
    public void notifyNowPlayingReset(boolean thenPlay) {
        SongManager.getInstance().requestSyncNowPlayingDB();

        boolean firstPlayer = true;
        if (Util.isListValid(mActivities)) {
            for (Activity activity : mActivities) {
                if (activity instanceof BasePlayerActivity) {
                    ((BasePlayerActivity) activity).onNowPlayingReset();

                    if (thenPlay && firstPlayer) {
                        firstPlayer = false;
                        ((BasePlayerActivity) activity).replayFromFirst();
                    }
                }
            }
        }
    }

    /**
     * Same database sync as the reset path, then onNowPlayingChanged on every player activity,
     * with no replay.
     */
    public void notifyNowPlayingChanged() {
        SongManager.getInstance().requestSyncNowPlayingDB();

        if (Util.isListValid(mActivities)) {
            for (Activity activity : mActivities) {
                if (activity instanceof BasePlayerActivity) {
                    ((BasePlayerActivity) activity).onNowPlayingChanged();
                }
            }
        }
    }

    public void notifyArtChangeByLocal(Song song) {
        if (Util.isListValid(mActivities)) {
            for (Activity activity : mActivities) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onLocalArtChanged(song);
                }
            }
        }
    }

    /**
     * The bundle must be non-null because its toString is called for the debug log line.
     */
    public void logEvent(String name, Bundle bundle) {
        mFirebaseAnalytics.logEvent(name, bundle);
        Log.e("lll", "log event: " + name + ": " + bundle.toString());
    }
}
