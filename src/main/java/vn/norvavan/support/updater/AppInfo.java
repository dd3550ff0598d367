/*
 * Holds update data that Gson fills from the JSON keys id, appName, osName, version and
 * versionName. Version strings are kept raw, for example "v125", and only the version and the
 * version name can be changed after parsing.
 */
package vn.norvavan.support.updater;

import com.google.gson.annotations.SerializedName;

public class AppInfo {

    @SerializedName("id")
    private String mId;

    @SerializedName("appName")
    private String mName;

    @SerializedName("osName")
    private String mOsName;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("versionName")
    private String mVersionName;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVersionName() {
        return mVersionName;
    }

    /**
     * Updater's cache path uses the two setters to rebuild an instance from stored strings.
     */
    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public void setVersionName(String mVersionName) {
        this.mVersionName = mVersionName;
    }
}
