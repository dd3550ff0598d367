/*
 * Writes debug messages to logcat, all under the single tag "Logger".
 */
package vn.norvavan.support.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
