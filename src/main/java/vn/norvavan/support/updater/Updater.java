/*
 * Checks whether a newer build of the running app is published. The constructor keeps the
 * application context and reads the installed version code. setAppId supplies the X-Auth header
 * and must be called before check. check first answers from a flag and version strings kept in
 * temporary shared preferences. Otherwise it starts a background request, built with UrlBuilder
 * and DataLoader, which writes those preferences when the server's version is higher.
 */
package vn.norvavan.support.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Random;

import vn.norvavan.support.R;
import vn.norvavan.support.builder.UrlBuilder;
import vn.norvavan.support.common.Constant;
import vn.norvavan.support.loader.DataLoader;
import vn.norvavan.support.util.SharePrefUtil;
import vn.norvavan.support.util.Util;

public class Updater {

    public static final String TAG = Updater.class.getSimpleName();
    /**
     * Holds 1 once a check has found a higher server version. Read with a default of 0, so it is
     * unset until then.
     */
    private static final String SHARE_PREF_FLAG = "nu";
    private static final String SHARE_PREF_VER_CODE = "ver_code";
    private static final String SHARE_PREF_VER_NAME = "ver_name";
    /**
     * Stays 0 when the context is null or the package lookup fails, so any positive server version
     * then counts as newer.
     */
    private int mCurrentVersion;
    private String mXAuth;
    private Context mContext;
    private boolean mLenient;

    public Updater(Context context) {
        // With a null context mContext stays null, and check returns null without doing anything.
        if (context == null) {
            return;
        }
        this.mContext = context.getApplicationContext();
        // Read once here, so the value is the version installed when this object was built.
        this.mCurrentVersion = getVersionCode();
    }

    private int getVersionCode() {
        if (mContext == null) {
            return 0;
        }
        PackageManager pkManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // The lookup uses the app's own package name; NameNotFoundException is only logged,
            // and 0 is returned.
            packageInfo = pkManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public Updater setLenient(boolean isLenient) {
        this.mLenient = isLenient;
        return this;
    }

    /**
     * Client calls this method to set up the X-Auth token
     */
    public Updater setAppId(String xAuth) {
        // Sent as the Constant.PARAM_X_AUTH request header by the background task, so it must be
        // set before check.
        this.mXAuth = xAuth;
        return this;
    }

    /**
     * Returns the cached update information if a newer version was found by an earlier check. Otherwise starts a
     * background check against the server, which caches its result, and returns null.
     */
    public AppInfo check() {
        if (mContext == null) {
            return null;
        }
        // The flag defaults to 0, so a first run skips the cache and goes to the network.
        int hasUpdate = SharePrefUtil.readIntTempPref(mContext, SHARE_PREF_FLAG, 0);
        if (hasUpdate == 1) {
            AppInfo info = new AppInfo();
            String versionCode = SharePrefUtil.readStringTempPref(mContext, SHARE_PREF_VER_CODE, null);
            String versionName = SharePrefUtil.readStringTempPref(mContext, SHARE_PREF_VER_NAME, null);
            if (versionCode != null) {
                // Parsed like the server's version, so a stored "v125" gives 125.
                int cVersion = parseNewestVersion(versionCode);
                // If the cached version is not above the installed one, for example after updating
                // to it, control falls through to a fresh server check instead of returning.
                if (cVersion > 0 && cVersion > mCurrentVersion) {
                    info.setVersion(versionCode);
                    info.setVersionName(versionName);
                    return info;
                }
                Log.i(TAG, "Cached version found but it is equal or lower than the current.");
            }
        }

        // Runs on the shared thread pool, so it does not wait behind other serial AsyncTasks. The
        // info it returns is not handed to this caller.
        new AsyncTask<Void, Void, AppInfo>() {

            @Override
            protected AppInfo doInBackground(Void... voids) {
                String link = new UrlBuilder().build(mContext, R.string.as_api_app_info_base,
                        R.string.as_api_app_info, null);
                // Without a URL nothing is requested and the preferences stay as they were.
                if (link == null) {
                    return null;
                }
                DataLoader.Builder<AppInfo> builder = new DataLoader.Builder<>(AppInfo.class);
                builder.setLink(link);
                builder.addRequestProperty(Constant.PARAM_X_AUTH, mXAuth);
                AppInfo info = builder.ok();
                if (info == null) {
                    return null;
                }
                String version = info.getVersion();
                int newestVersion = parseNewestVersion(version);
                // Example: installed 120, server "v125" gives 125, which is greater, so the flag
                // and both strings are stored. A later check then returns them from the cache.
                if (mCurrentVersion < newestVersion) {
                    SharePrefUtil.saveIntTempPref(mContext, SHARE_PREF_FLAG, 1);
                    // The raw strings are stored, so the cache path parses them the same way as
                    // here.
                    SharePrefUtil.saveStringTempPref(mContext, SHARE_PREF_VER_CODE, info.getVersion());
                    SharePrefUtil.saveStringTempPref(mContext, SHARE_PREF_VER_NAME, info.getVersionName());
                    Log.e("kkk", "Updater check result: An update available. Newest version: " + version);
                } else {
                    Log.e("kkk", "Updater check result: No update available");
                }
                return info;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    private AppInfo genAppInfo() {
        AppInfo appInfo = new AppInfo();
        // nextInt(500) gives 0 to 499, so the version and name are "v120" to "v619".
        int id = new Random().nextInt(500) + 120;
        appInfo.setVersion("v" + id);
        appInfo.setVersionName("v" + id);
        return appInfo;
    }

    // Strips an optional leading "v" before parsing the number
    private int parseNewestVersion(String version) {
        // Null or empty input gives 0, which is never above a valid installed version code.
        if (version == null || version.length() < 1) {
            return 0;
        }

        int index = 0;
        // Only a lowercase "v" is removed. "V125" is passed to Util.parseInt unchanged.
        if (version.startsWith("v")) {
            index = 1;
        }
        version = version.substring(index, version.length());
        return Util.parseInt(version);
    }
}
