package com.jallevia.app.x.audio;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.util.Log;

import com.jallevia.app.x.setting.Setting;

public class AudioEffect {
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;

    public AudioEffect(int audioSession) {
        try {
            // Integer.MAX_VALUE is passed as the priority so this app's effects win control of the
            // session. Each effect is made on its own: one that the session refuses stays null,
            // every method below skips it, and the settings are restored on the other.
            mEqualizer = new Equalizer(Integer.MAX_VALUE, audioSession);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mBassBoost = new BassBoost(Integer.MAX_VALUE, audioSession);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            restoreSetting();
            Log.d("eee", "AudioEffect() called with: audioSession = [" + audioSession + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Band levels are applied only when the saved preset has exactly one value per band, so a
     * preset of the wrong length leaves the equalizer as it was.
     */
    public void restoreSetting() {
        EffectConfig config = Setting.getInstance().getEffectConfig();
        if (config != null) {
            setEQEnable(config.isEQEnabled());
            setBassBoostEnable(config.isBassBoostEnabled());
            adjustBassBoost((short) config.getBassBoostStrength());

            Preset preset = config.getSelectedPreset();
            if (preset != null) {
                int[] levels = preset.getValues();
                if (levels != null && levels.length == Preset.getNumberOfBands()) {
                    for (int i = 0; i < levels.length; i++) {
                        adjustEQ((short) i, (short) levels[i]);
                    }
                }
            }
        }
    }

    public void setEQEnable(boolean enable) {
        if (mEqualizer != null) {
            try {
                mEqualizer.setEnabled(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBassBoostEnable(boolean enable) {
        if (mBassBoost != null) {
            try {
                mBassBoost.setEnabled(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bands outside 0 to the preset band count are ignored, and so is a missing equalizer.
     */
    public void adjustEQ(short band, short level) {
        Log.d("eee", "adjustEQ() called with: band = [" + band + "], level = [" + level + "]");
        if (mEqualizer != null && band >= 0 && band < Preset.getNumberOfBands()) {
            mEqualizer.setBandLevel(band, level);
        }
    }

    public static int getMaxBassBoostStrength() {
        return 1000;
    }

    /**
     * Strength outside 0 to 1000 is ignored, matching getMaxBassBoostStrength, and so is a missing
     * bass boost.
     */
    public void adjustBassBoost(short strength) {
        if (mBassBoost != null && strength >= 0 && strength <= 1000) {
            Log.d("eee", "adjustBassBoost() called with: strength = [" + strength + "]");
            mBassBoost.setStrength(strength);
        }
    }

    /**
     * Either effect may be null if construction failed part way, so each is checked on its own.
     */
    public void release() {
        Log.d("eee", "release() called with: ");
        if (mEqualizer != null) {
            mEqualizer.release();
        }

        if (mBassBoost != null) {
            mBassBoost.release();
        }
    }
}
