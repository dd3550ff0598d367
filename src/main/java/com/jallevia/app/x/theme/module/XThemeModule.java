/*
 * Base for a player theme module: each one has an id, a display name, a drawable preview name and
 * a ModuleSetting, and supplies its own header, footer and quick-setting panel. The setting is
 * kept as a Java-serialized object in a private app file named from the id. loadSetting reads it
 * and syncSetting writes it, and requestSyncSetting runs syncSetting on a background executor.
 * loadSetting creates and saves defaults when no setting could be read. The module is also
 * Parcelable, writing id, name, preview name and setting in that order.
 */
package com.jallevia.app.x.theme.module;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.jallevia.app.x.setting.module.ModuleSetting;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class XThemeModule implements Parcelable {
    /**
     * Prefix of the private settings file; the module id is appended, so the style module uses
     * "ms_100".
     */
    public static final String SETTING_PATH = "ms_";

    public static final int THEME_MODULE_DEFAULT = 1;

    public static final int THEME_MODULE_STYLE = 100;

    public static final int THEME_MODULE_YOUNG = 200;

    private int mId;
    private String mName;
    private String mPreviewResourceName;

    private ModuleSetting mModuleSetting;

    public XThemeModule() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected XThemeModule(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mPreviewResourceName = in.readString();
        mModuleSetting = in.readParcelable(ModuleSetting.class.getClassLoader());
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPreviewResourceName() {
        return mPreviewResourceName;
    }

    public void setPreviewResourceName(String previewResourceName) {
        this.mPreviewResourceName = previewResourceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mPreviewResourceName);
        dest.writeParcelable(mModuleSetting, flags);
    }

    /**
     * Looks the name up as a drawable in the app's own package, e.g. "img_def_preview";
     * Resources.getIdentifier returns 0 when no such drawable exists.
     */
    public int findPreviewResourceId(Context context) {
        return context.getResources().getIdentifier(mPreviewResourceName, "drawable",
                context.getPackageName());
    }

    public abstract IPlayerModule getHeaderModule();
    public abstract IPlayerModule getFooterModule();
    public abstract QuickSettingFragment getQuickSettingFragment();
    public abstract int getQuickSettingHeight();

    public boolean needProAccess() {
        // Worked cases: the default module (1) gives false, while style (100) and young (200) give
        // true.
        return this.mId >= THEME_MODULE_STYLE;
    }

    public ModuleSetting getModuleSetting() {
        return mModuleSetting;
    }

    public void setModuleSetting(ModuleSetting moduleSetting) {
        this.mModuleSetting = moduleSetting;
    }

    @WorkerThread
    public void loadSetting(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // Throws FileNotFoundException, an IOException, before any save has happened, which
            // leads to the default path below.
            fis = context.openFileInput(SETTING_PATH + mId);
            ois = new ObjectInputStream(fis);
            mModuleSetting = (ModuleSetting) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Fall back to defaults and persist them when nothing could be read
            if (mModuleSetting == null) {
                // A setting already held from an earlier load or from setModuleSetting is kept
                // when reading fails; only a null one is replaced.
                mModuleSetting = initDefaultSetting();
                // Writes synchronously on the calling thread, which is why loadSetting itself is a
                // worker-thread call.
                syncSetting(context);
            }
            // An unreadable file leaves ois null: the file stream is then closed on its own.
            try {
                if (ois != null) {
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.e("xxx", "Setting for module loaded successfully");
    }

    protected abstract ModuleSetting initDefaultSetting();

    /**
     * Overwrites the whole settings file with the current object; a failed write is only printed
     * and leaves the in-memory setting unchanged. Synchronized so that two saves write the file
     * one after the other.
     */
    @WorkerThread
    public synchronized void syncSetting(Context context) {
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
            // them.
            FileOutputStream fos = context.openFileOutput(SETTING_PATH + mId, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // This is Java serialization, so the ModuleSetting graph must be Serializable;
            // otherwise writeObject throws NotSerializableException, which is caught below and
            // only printed.
            oos.writeObject(mModuleSetting);
            oos.flush();
            oos.close();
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
        Log.e("xxx", "Setting for module: " + mName + " sync successfully");
    }

    public void requestSyncSetting(final Context context) {
        // Returns at once, and the caller gets no signal of completion or failure; the setting is
        // serialized as it stands when the task runs, not when this is called.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                syncSetting(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps the three built-in ids to fixed English names and returns null for any other id, such
     * as 300.
     */
    public static String getModuleNameEn(int moduleId) {
        String nameEn = null;
        switch (moduleId) {
            case THEME_MODULE_DEFAULT:
                nameEn = "default";
                break;

            case THEME_MODULE_STYLE:
                nameEn = "style";
                break;

            case THEME_MODULE_YOUNG:
                nameEn = "young";
                break;
        }

        return nameEn;
    }
}
