package vn.norvavan.support.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import vn.norvavan.support.util.Util;

/**
 * Provides helper methods for handling device such as get android id, check serial number validation
 */
public class DeviceHelper {
    /**
     * Serial values treated as not identifying a device.
     */
    private static List<String> WRONG_SERIAL_NUMBER = new ArrayList<String>();
    static {
        WRONG_SERIAL_NUMBER.add("000000000000");
        WRONG_SERIAL_NUMBER.add(Build.UNKNOWN);
    }

    /**
     * Gets os version
     * @return String os version
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets device model
     * @return String device model
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Gets android id
     * @param context Instance of {@link Context}
     * @param alternativeValue The value that contains the difference among all devices if the serial number
     * couldn't be found, otherwise this value can be as null
     * @return The serial number if valid, otherwise the secure android id, otherwise the MD5 of alternativeValue
     */
    public static String getAndroidId(Context context, String alternativeValue) {
        String androidId = Build.SERIAL;
        // The build serial wins when present and not in the rejected list.
        if (checkSerialNumber(androidId) == true) return androidId;

        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Falls back to the MD5 of alternativeValue only when the secure ANDROID_ID is null.
        if (androidId != null) return androidId;
        else return Util.encodeMD5(alternativeValue);
    }

    /**
     * Checks the serial number to be a valid value or not
     * @param number
     * @return True if value is valid, otherwise returns false
     */
    private static boolean checkSerialNumber(String number) {
        return number != null && WRONG_SERIAL_NUMBER.contains(number) == false;
    }

    /**
     * Builds device info
     * @param context Context
     * @param gcmToken
     * @param needParamName
     * @return String device info
     */
    public static String buildDeviceInfo(Context context, String gcmToken, boolean needParamName) {
        String name = null;
        try {
            // If encoding fails, name stays null and is formatted as the text "null".
            name = URLEncoder.encode(getModel(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String appVer = "";
        try {
            // Uses the numeric versionCode, not the version name.
            appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            appVer = "unknown";
            e.printStackTrace();
        }

        String paramName = "device=";
        String deviceInfo = needParamName == true ? paramName : "";
        // Hand-built JSON; values are inserted unescaped, so a quote in one would break it. The
        // key "android" maps to the OS release.
        deviceInfo += "{\"id\":\"%s\",\"name\":\"%s\",\"version\":\"%s\",\"%s\":\"%s\",\"token\":\"%s\"}";

        // The GCM token is both the fallback for the id and the token field.
        return String.format(deviceInfo,
            getAndroidId(context, gcmToken),
            name,
            appVer,
            "android",
            getOSVersion(),
            gcmToken
        );
    }
}
