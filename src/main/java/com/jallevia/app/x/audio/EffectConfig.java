/*
 * Holds the equalizer and bass boost switches, the bass boost strength and the selected preset's
 * id, all serializable. The id is turned into a Preset on each call by scanning the list Setting
 * supplies, so a preset is never stored here.
 */
package com.jallevia.app.x.audio;

import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.util.Util;

import java.io.Serializable;
import java.util.List;

public class EffectConfig implements Serializable {
    private boolean mEQEnabled;
    private boolean mBassBoostEnabled;
    /**
     * Kept as an int, but restoreSetting casts it to short and adjustBassBoost drops values
     * outside 0 to 1000.
     */
    private int mBassBoostStrength;
    // id of the "normal" preset
    private int mSelectedPreset = 0;

    public Preset getSelectedPreset() {
        return findPreset(mSelectedPreset);
    }

    /**
     * Linear scan where the first matching id wins. It returns null when the list is not valid or
     * no id matches, and restoreSetting then leaves the band levels untouched.
     */
    public Preset findPreset(int id) {
        List<Preset> presets = Setting.getInstance().getSupportPresets();
        if (Util.isListValid(presets)) {
            for (Preset preset : presets) {
                if (preset.getId() == id) {
                    return preset;
                }
            }
        }
        return null;
    }

    public boolean isEQEnabled() {
        return mEQEnabled;
    }

    public void setEQEnabled(boolean EQEnabled) {
        mEQEnabled = EQEnabled;
    }

    public boolean isBassBoostEnabled() {
        return mBassBoostEnabled;
    }

    public void setBassBoostEnabled(boolean bassBoostEnabled) {
        mBassBoostEnabled = bassBoostEnabled;
    }

    public void setSelectedPreset(int selectedPreset) {
        mSelectedPreset = selectedPreset;
    }

    public int getBassBoostStrength() {
        return mBassBoostStrength;
    }

    public void setBassBoostStrength(int bassBoostStrength) {
        mBassBoostStrength = bassBoostStrength;
    }

}
