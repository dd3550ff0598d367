/*
 * Holds playback speed and pitch, each with an on/off flag and a factor that defaults to 1.0. The
 * setters clamp any value into the wide range 0.1 to 3.0 whatever the tier. The min/max getters
 * give callers the range for a tier: the wide one when isPro is true, 0.5 to 1.5 otherwise.
 * Keeping a non-pro value inside the narrow range is left to the caller.
 */
package com.jallevia.app.x.setting;

import java.io.Serializable;

/**
 * A config class contains information of audio playback effect.
 * The effect like speed, pitch,...
 */
public class PlaybackEffectConfig implements Serializable {
    /**
     * The _FREE bounds are used only by the getters when isPro is false; the other four bound the
     * setters.
     */
    public static final float SPEED_MIN_FREE = 0.5f;
    public static final float SPEED_MAX_FREE = 1.5f;
    public static final float SPEED_MIN = 0.1f;
    public static final float SPEED_MAX = 3.0f;
    public static final float PITCH_MIN_FREE = 0.5f;
    public static final float PITCH_MAX_FREE = 1.5f;
    public static final float PITCH_MIN = 0.1f;
    public static final float PITCH_MAX = 3.0f;

    private boolean mSpeedEnabled = true;
    private float mPlaybackSpeed = 1.0f;
    private boolean mPitchEnabled = true;
    private float mPitchValue = 1.0f;

    public boolean isSpeedEnabled() {
        return mSpeedEnabled;
    }

    public void setSpeedEnabled(boolean speedEnabled) {
        this.mSpeedEnabled = speedEnabled;
    }

    public float getPlaybackSpeed() {
        return mPlaybackSpeed;
    }

    /**
     * Clamps to [SPEED_MIN, SPEED_MAX], so 0.05 becomes 0.1, 4.0 becomes 3.0, and 1.25 stays as it
     * is.
     */
    public void setPlaybackSpeed(float speed) {
        if (speed < SPEED_MIN) {
            speed = SPEED_MIN;
        } else if (speed > SPEED_MAX) {
            speed = SPEED_MAX;
        }

        this.mPlaybackSpeed = speed;
    }

    public boolean isPitchEnabled() {
        return mPitchEnabled;
    }

    public void setPitchEnabled(boolean pitchEnabled) {
        this.mPitchEnabled = pitchEnabled;
    }

    public float getPitchValue() {
        return mPitchValue;
    }

    /**
     * Works like setPlaybackSpeed but uses the pitch bounds, e.g. 5.0 is stored as 3.0.
     */
    public void setPitchValue(float pitchValue) {
        if (pitchValue < PITCH_MIN) {
            pitchValue = PITCH_MIN;
        } else if (pitchValue > PITCH_MAX) {
            pitchValue = PITCH_MAX;
        }

        this.mPitchValue = pitchValue;
    }

    /**
     * Returns 0.1 when isPro is true and 0.5 when it is false.
     */
    public float getSpeedMin(boolean isPro) {
        return isPro ? SPEED_MIN : SPEED_MIN_FREE;
    }

    public float getSpeedMax(boolean isPro) {
        return isPro ? SPEED_MAX : SPEED_MAX_FREE;
    }

    public float getPitchMin(boolean isPro) {
        return isPro ? PITCH_MIN : PITCH_MIN_FREE;
    }

    public float getPitchMax(boolean isPro) {
        return isPro ? PITCH_MAX : PITCH_MAX_FREE;
    }
}
