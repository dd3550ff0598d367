/*
 * Reads and writes single int, string and boolean values. Ints and strings go to a private temp
 * file, and booleans to the app's default preferences. A key saved with one kind is therefore
 * found only by the reader of that same kind.
 */
package vn.norvavan.support.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import vn.norvavan.support.common.Constant;

/**
 * The Temp variants use the preferences file Constant.SP_TEMP, the others the default one.
 */
public class SharePrefUtil {

    private static SharedPreferences temp(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(Constant.SP_TEMP, Context.MODE_PRIVATE);
    }

    public static int readIntTempPref(Context context, String key, int defValue) {
        return temp(context).getInt(key, defValue);
    }

    public static String readStringTempPref(Context context, String key, String defValue) {
        return temp(context).getString(key, defValue);
    }

    /**
     * apply writes to disk in the background and returns at once, while a read made right after
     * already sees the new value in memory.
     */
    public static void saveIntTempPref(Context context, String key, int value) {
        temp(context).edit().putInt(key, value).apply();
    }

    public static void saveStringTempPref(Context context, String key, String value) {
        temp(context).edit().putString(key, value).apply();
    }

    public static boolean readBooleanPref(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void saveBooleanPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
