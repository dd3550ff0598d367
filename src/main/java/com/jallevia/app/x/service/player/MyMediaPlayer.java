/*
 * Wraps one Android MediaPlayer with its own state code, target volume, fade animations, an
 * AudioEffect bound to its audio session, audio-focus handling and speed/pitch settings.
 * prepareAsync resets and loads a path, and onPrepared marks the player prepared, applies the
 * stored playback settings and passes the event to the registered listener; start or playNormal
 * then attach effects, ask for focus and play. Each fade runs a ValueAnimator whose frames call
 * adjustVolume, which changes the audible level but leaves mVolume as the level to return to. For
 * a cross-fade, setNewPlayerForCrossFade quickly fades and releases this wrapper's player, adopts
 * the other wrapper's MediaPlayer and has that wrapper fade it in.
 */
package com.jallevia.app.x.service.player;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.jallevia.app.x.audio.AudioEffect;
import com.jallevia.app.x.setting.PlaybackEffectConfig;
import com.jallevia.app.x.setting.Setting;

import java.io.IOException;

/**
 * mState is kept by this class and is not read from MediaPlayer: isPlaying and the state checks
 * use mState, while isInternalPlaying asks MediaPlayer itself.
 */
public class MyMediaPlayer implements MediaPlayer.OnPreparedListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_RELEASED = 10;

    /**
     * prepareAsync returns PREPARE_OK, a positive value, once it has started an asynchronous
     * prepare; the negative codes mark failures before that point.
     */
    public static final int PREPARE_ASYN_ERR_IO = -1;
    public static final int PREPARE_ERR_PATH_INVALID = -10;
    public static final int PREPARE_ERR_UNKNOWN = -20;
    public static final int PREPARE_OK = 1;

    /**
     * prepareAsync records one of these in mPreparedType, and the speed and pitch error paths pass
     * it back to prepareAsync when they re-prepare the player.
     */
    public static final int PREPARED_FINE = 0;
    public static final int PREPARED_CROSS_FADE = 1;
    public static final int PREPARED_GAPLESS = 2;

    /**
     * Both channels are set to this level while playing after focus is lost with ducking allowed;
     * on MediaPlayer's 0 to 1 scale it is a tenth of full volume.
     */
    private static final float DUCK_VOLUME = 0.1f;

    private static final String TAG = "MyMediaPlayer";
    /**
     * initMediaPlayer sets this to true for each new MediaPlayer, since a new one has no wake
     * mode; setWakeLock clears it once the wake mode is applied.
     */
    private boolean mNeedWakeLock;
    private MediaPlayer mMediaPlayer;
    /**
     * Each fade sets its flag when it begins and clears it when it ends; a running crossFadeIn
     * checks mCrossFadingOut on every frame and stops if it turns true.
     */
    private boolean mFadingOut, mFadingIn, mCrossFadingOut, mCrossFadingIn;
    private AudioEffect mAudioEffect;
    private AudioFocusHelper mAudioFocusHelper;
    private int mState = STATE_IDLE;
    private int mPreparedType = PREPARED_FINE;
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private PauseReason mPauseReason = PauseReason.None;
    private OnPlayerPreparedListener mPreparedListener;
    private boolean mIsCurrentTrackGapless;
    /**
     * Holds the thenPlay argument of the last successful prepareAsync; this class stores it and
     * exposes it through the getter and setter.
     */
    private boolean mPlayAfterPrepared;
    /**
     * The level the player returns to after a fade; fade frames go through adjustVolume, so this
     * value survives the animation and is restored at its end.
     */
    private float mVolume;
    /**
     * Path given to the last prepareAsync call, reused when a speed or pitch change fails on a
     * playing player and the player is prepared again.
     */
    private String mDataSource;

    public OnPlayerPreparedListener getPreparedListener() {
        return mPreparedListener;
    }

    public void setOnPreparedListener(OnPlayerPreparedListener preparedListener) {
        mPreparedListener = preparedListener;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onPrepared(MediaPlayer mp) {
        // The state is set first because attachPlaybackParams reaches setPlaybackSpeed and
        // setPitch, which act only when isPrepared() is true; PREPARED is not PAUSED, so the
        // stored settings are applied.
        mState = STATE_PREPARED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            attachPlaybackParams();
        }
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(this, mp);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Adopts an existing MediaPlayer and registers this wrapper as its prepared listener, so later
     * prepareAsync calls report here; mState and the wake-lock flag are left as they were.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer, float volume) {
        mMediaPlayer = mediaPlayer;
        mMediaPlayer.setOnPreparedListener(this);
        mVolume = volume;
    }

    /**
     * Called by prepareAsync when the wrapper has been released, so that reset and setDataSource
     * have a player to act on.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mNeedWakeLock = true;
    }

    public boolean isNeedWakeLock() {
        return mNeedWakeLock;
    }

    public void setNeedWakeLock(boolean needWakeLock) {
        mNeedWakeLock = needWakeLock;
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * The target level is stored even after release, but it reaches a MediaPlayer only while the
     * state is not RELEASED.
     */
    public void setVolume(float volume) {
        mVolume = volume;
        if (mState != STATE_RELEASED) {
            mMediaPlayer.setVolume(volume, volume);
        } else {
            Log.e("xxx", "set vol failed");
        }
    }

    /**
     * Changes only the audible level and leaves mVolume alone; every fade frame goes through here,
     * and a released wrapper ignores the call.
     */
    public void adjustVolume(float volume) {
        if (mState != STATE_RELEASED) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isFadingOut() {
        return mFadingOut;
    }

    public void setFadingOut(boolean fadingOut) {
        mFadingOut = fadingOut;
    }

    public boolean isFadingIn() {
        return mFadingIn;
    }

    public void setFadingIn(boolean fadingIn) {
        mFadingIn = fadingIn;
    }

    public boolean isCrossFadingOut() {
        return mCrossFadingOut;
    }

    public void setCrossFadingOut(boolean crossFadingOut) {
        mCrossFadingOut = crossFadingOut;
    }

    public boolean isCrossFadingIn() {
        return mCrossFadingIn;
    }

    public void setCrossFadingIn(boolean crossFadingIn) {
        mCrossFadingIn = crossFadingIn;
    }

    /**
     * Unlike start(), this does not check the state first. On resuming from pause it applies the
     * settings with isInternalChange true, because the speed and pitch setters skip a paused
     * player otherwise.
     */
    public void playNormal() {
        attachEffect();
        tryToGetAudioFocus();
        mPauseReason = PauseReason.None;
        if (mState == STATE_PAUSED) {
            attachPlaybackParams(true);
        }
        mMediaPlayer.start();
        mState = STATE_PLAYING;
    }

    /**
     * Starts at volume 0 and ramps up to toVol, then sets the level back to mVolume. For example,
     * with toVol 0.8 over 1000 ms, each frame applies the animated value; the final frame gives
     * exactly 0.8, which ends the fade. Playback goes through start(), so it begins only from
     * PREPARED or PAUSED.
     */
    public void playWithFadingIn(final float toVol, long fadeDuration, final OnFadingListener callback) {
        Log.e(TAG, "playWithFadingIn");
        mFadingIn = true;
        float fromVol = 0f;
        // With a target at or below zero there is nothing to ramp, so playback starts at the
        // stored volume and no animator or callback runs.
        if (toVol <= fromVol) {
            Log.e(TAG, "playWithFadingIn play immediately");
            setVolume(mVolume);
            start();
        } else {
            adjustVolume(fromVol);
            start();
            final ValueAnimator anim = ValueAnimator.ofFloat(fromVol, toVol);
            anim.setDuration(fadeDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    adjustVolume(value);
                    // ValueAnimator delivers its end value on the final frame, so this test
                    // matches at the end; removing the listeners before cancel stops any further
                    // frames from running this block again.
                    if (value >= toVol) {
                        Log.e(TAG, "playWithFadingIn done");
                        mFadingIn = false;
                        adjustVolume(mVolume);
                        if (callback != null) {
                            callback.onFaded();
                        }
                        anim.removeAllListeners();
                        anim.cancel();
                    }
                }
            });
            anim.start();
        }
    }

    /**
     * Ramps the level from mVolume down to 0, then pauses and puts the level back to mVolume on
     * the paused player, so the next start is not silent. When mVolume is already 0 or less, it
     * pauses and calls back at once.
     */
    public void pauseWithFadeOut(long fadeDuration, final OnFadingListener callback) {
        Log.e(TAG, "pauseWithFadeOut");
        mFadingOut = true;
        if (mVolume <= 0) {
            Log.e(TAG, "pauseWithFadeOut pause immediately");
            pauseNormal();
            setVolume(mVolume);
            if (callback != null) {
                callback.onFaded();
            }
        } else {
            float fromVal = mVolume;
            final ValueAnimator anim = ValueAnimator.ofFloat(fromVal, 0);
            anim.setDuration(fadeDuration);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    adjustVolume(value);
                    if (value <= 0) {
                        Log.e(TAG, "pauseWithFadeOut done");
                        pauseNormal();
                        adjustVolume(mVolume);
                        if (callback != null) {
                            callback.onFaded();
                        }
                        anim.removeAllListeners();
                        anim.cancel();
                    }
                }
            });
            anim.start();
        }
    }

    /**
     * An IllegalStateException from pause is swallowed, so the state becomes PAUSED with reason
     * Normal whatever the player's own state was.
     */
    public void pauseNormal() {
        Log.e(TAG, "pauseNormal");
        mFadingOut = false;
        try {
            mMediaPlayer.pause();
        } catch (IllegalStateException e) {}
        mState = STATE_PAUSED;
        mPauseReason = PauseReason.Normal;
    }

    /**
     * A released wrapper and a fade already in progress are both ignored. The 2.5 factor makes the
     * curve drop faster early and level off longer near the end than the plain
     * DecelerateInterpolator used by the other fades.
     */
    public void crossFadeOut(long fadeDuration, final OnFadingListener callback) {
        if (mState == STATE_RELEASED) {
            Log.e(TAG, "crossFadeOut: ignored. released");
            return;
        }
        Log.e(TAG, "crossFadeOut started for " + mMediaPlayer + " from " + mVolume + " to 0");
        if (mCrossFadingOut) {
            Log.e(TAG, "crossFadeOut: ignored. In progress");
            return;
        }
        mCrossFadingOut = true;

        final ValueAnimator anim = ValueAnimator.ofFloat(mVolume, 0);
        anim.setDuration(fadeDuration);
        anim.setInterpolator(new DecelerateInterpolator(2.5f));
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "crossFadeOut ended for " + mMediaPlayer + ", main: " + MyMediaPlayer.this);
                // At the end the player is paused and released, which sets the state to RELEASED
                // and drops mMediaPlayer; the callback runs before the flag is cleared, so it
                // still sees isCrossFadingOut() as true.
                pauseNormal();
                release();
                if (callback != null) {
                    callback.onFaded();
                }
                mCrossFadingOut = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                adjustVolume(value);
            }
        });
        anim.start();
    }

    /**
     * Starts playback at volume 0 and ramps up to toVol; the float duration is cut to whole
     * milliseconds, so 1500.9 becomes 1500. At the end the level is set to toVol and mVolume is
     * not changed. A second call while this fade runs is ignored.
     */
    public void crossFadeIn(final float toVol, final float fadeDuration, final OnFadingListener callback) {
        Log.e(TAG, "crossFadeIn started for " + mMediaPlayer + " from 0 to " + toVol);
        if (mCrossFadingIn) {
            Log.e(TAG, "crossFadeIn: ignored. In progress");
            return;
        }
        float fromVal = 0;
        mCrossFadingIn = true;
        adjustVolume(0);
        start();
        final ValueAnimator anim = ValueAnimator.ofFloat(fromVal, toVol);
        anim.setDuration((long) fadeDuration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "crossFadeIn ended for " + mMediaPlayer + " with vol " + toVol + ". actual " + mVolume + ", main: " + MyMediaPlayer.this);
                adjustVolume(toVol);
                if (callback != null) {
                    callback.onFaded();
                }
                mCrossFadingIn = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                adjustVolume(value);
                // If this wrapper begins fading out during the fade-in, the fade-in stops.
                // Listeners are removed before cancel, because cancel also triggers
                // onAnimationEnd, which would otherwise set toVol and call the callback.
                if (mCrossFadingOut) {
                    Log.e(TAG, "crossFadeIn: in progress but get faded out " + mMediaPlayer);
                    anim.removeAllListeners();
                    anim.cancel();
                    mCrossFadingIn = false;
                }
            }
        });
        anim.start();
    }

    private boolean isCrossFadeDone() {
        return !mCrossFadingOut && !mCrossFadingIn;
    }

    /**
     * A fast 100 ms fade of mp to 0, followed by its pause and release. It acts on mp itself, as
     * mMediaPlayer may meanwhile hold the next player. The flag is set first so isCrossFadingOut()
     * reports this fade as in progress, and cleared when it ends.
     */
    private void lastBreathFor(final MediaPlayer mp) {
        Log.e(TAG, "lastBreathFor : " + mp);
        mCrossFadingOut = true;
        final ValueAnimator anim = ValueAnimator.ofFloat(mVolume, 0);
        anim.setDuration(100);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mp.setVolume(value, value);
                if (value <= 0) {
                    try {
                        mp.pause();
                    } catch (IllegalStateException e) {}
                    mp.setVolume(0, 0);
                    Log.e(TAG, "lastBreathFor done: " + mp);
                    mp.release();
                    mCrossFadingOut = false;
                    anim.cancel();
                }
            }
        });
        anim.start();
    }

    /**
     * mMediaPlayer is replaced on the next step, so the old player must get its fast fade first,
     * through a direct reference. If a crossFadeOut is already running, that fade ends the old
     * player. Afterwards both wrappers hold the same MediaPlayer and mmp runs its fade-in; this
     * wrapper's state, mVolume and effect stay as they were.
     */
    public void setNewPlayerForCrossFade(final float toVol, long fadeDuration, MyMediaPlayer mmp) {
        Log.e(TAG, "setNewPlayerForCrossFade: from " + this + " to " + mmp);
        if (!isCrossFadingOut()) {
            Log.e(TAG, "setNewPlayerForCrossFade: our player need to be fast cross faded out " + mMediaPlayer);
            lastBreathFor(mMediaPlayer);
        }
        mMediaPlayer = mmp.getMediaPlayer();
        mmp.crossFadeIn(toVol, fadeDuration, null);
    }

    /**
     * The player is linked for gapless playback only when the next wrapper exists and is prepared
     * (PREPARED, PAUSED or PLAYING); otherwise the gapless flag stays as it was, which is false
     * after prepareAsync.
     */
    public void setNextMediaPlayer(MyMediaPlayer nextPlayer) {
        Log.e(TAG, "setNextMediaPlayer: " + nextPlayer);
        if (nextPlayer != null && nextPlayer.isPrepared()) {
            Log.e(TAG, "setNextMediaPlayer: " + nextPlayer + " DONE");
            mMediaPlayer.setNextMediaPlayer(nextPlayer.getMediaPlayer());
            mIsCurrentTrackGapless = true;
        }

    }

    /**
     * stop runs only when mState is PLAYING, then reset and release. If a player was held, the
     * state becomes RELEASED even when a step throws; with no player held, nothing changes, not
     * even the state.
     */
    public void release() {
        if (mMediaPlayer != null) {
            Log.e(TAG, "release: " + mMediaPlayer);
            try {
                if (isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                if (mAudioEffect != null) {
                    mAudioEffect.release();
                }
            } catch (IllegalStateException e) {
            }
            mState = STATE_RELEASED;
        }
    }

    /**
     * Returns 0 in IDLE, PREPARING and RELEASED, so MediaPlayer is asked for its position only
     * once it is prepared.
     */
    public int getPosition() {
        return isPrepared() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getPreparedType() {
        return mPreparedType;
    }

    public void setPreparedType(int preparedType) {
        mPreparedType = preparedType;
    }

    // load audio object

    /**
     * @param prepareType {@link #PREPARED_FINE}
     *                    {@link #PREPARED_CROSS_FADE}
     *                    {@link #PREPARED_GAPLESS}
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int prepareAsync(String path, boolean thenPlay, int prepareType) {
        // Returns PREPARE_OK once the asynchronous prepare has started; the player is ready only
        // when onPrepared runs. reset comes first because MediaPlayer accepts setDataSource only
        // in its idle state. A null path gives PREPARE_ERR_PATH_INVALID and an IOException gives
        // PREPARE_ASYN_ERR_IO, and both leave the state at IDLE. The path is stored before
        // setDataSource, so it is kept even if loading fails.
        int status = PREPARE_ASYN_ERR_IO;
        if (mState == STATE_RELEASED) {
            Log.e(TAG, "prepareAsync: ??? player get released");
            initMediaPlayer();
        }
        mMediaPlayer.reset();
        mState = STATE_IDLE;
        mIsCurrentTrackGapless = false;
        if (path != null) {
            try {
                mDataSource = path;
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepareAsync();
                mState = STATE_PREPARING;
                mPreparedType = prepareType;
                Log.e(TAG, "prepareAsync: prepare type " + prepareType);
                mPlayAfterPrepared = thenPlay;
                status = PREPARE_OK;
            } catch (IOException e) {
                e.printStackTrace();
                status = PREPARE_ASYN_ERR_IO;
            }
        } else {
            status = PREPARE_ERR_PATH_INVALID;
        }
        return status;
    }

    public boolean isPlayAfterPrepared() {
        return mPlayAfterPrepared;
    }

    public void setPlayAfterPrepared(boolean playAfterPrepared) {
        mPlayAfterPrepared = playAfterPrepared;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    /**
     * Asks MediaPlayer directly instead of reading mState; gives false when there is no player or
     * when the query throws IllegalStateException.
     */
    public boolean isInternalPlaying() {
        boolean playing = false;
        if (mMediaPlayer != null) {
            try {
                playing = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {}
        }
        return playing;
    }

    public boolean isPrepared() {
        return mState == STATE_PREPARED || mState == STATE_PAUSED || mState == STATE_PLAYING;
    }

    /**
     * Acts only from PREPARED or PAUSED and reports whether it did. A call while PREPARING or
     * already PLAYING returns false and changes nothing.
     */
    public boolean start() {
        boolean isStarted = false;
        if (mState == STATE_PREPARED || mState == STATE_PAUSED) {
            Log.e(TAG, "start: from state " + mState + " with volume " + mVolume);
            isStarted = true;
            attachEffect();
            tryToGetAudioFocus();
            mPauseReason = PauseReason.None;
            if (mState == STATE_PAUSED) {
                Log.e("Xxx", "attach params from paused");
                attachPlaybackParams(true);
            }
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        }
        return isStarted;
    }

    /**
     * Seeks that arrive before the player is prepared, or after release, are dropped without
     * error.
     */
    public void seekTo(int pos) {
        if (mState == STATE_PREPARED || mState == STATE_PAUSED || mState == STATE_PLAYING) {
            mMediaPlayer.seekTo(pos);
        }
    }

    public boolean canPlay() {
        return (mState == STATE_PREPARED || mState == STATE_PAUSED);
    }

    public boolean isCurrentTrackGapless() {
        return mIsCurrentTrackGapless;
    }

    public void setCurrentTrackGapless(boolean currentTrackGapless) {
        mIsCurrentTrackGapless = currentTrackGapless;
    }

    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Each call releases the previous AudioEffect and builds a new one on the current session;
     * start and playNormal call it each time playback begins.
     */
    public void attachEffect() {
        if (mAudioEffect != null) {
            mAudioEffect.release();
        }
        if (mMediaPlayer != null) {
            mAudioEffect = new AudioEffect(mMediaPlayer.getAudioSessionId());
        }
    }

    public void attachPlaybackParams() {
        attachPlaybackParams(false);
    }

    /**
     * Reads the shared settings and, for speed and for pitch, either applies the configured value
     * or resets it to 1. A null config leaves the player as it is.
     */
    public void attachPlaybackParams(boolean isInternalChange) {
        final PlaybackEffectConfig config = Setting.getInstance().getPlaybackEffectConfig();
        if (config != null) {
            if (config.isSpeedEnabled()) {
                setPlaybackSpeed(config.getPlaybackSpeed(), isInternalChange);
            } else {
                resetPlaybackSpeed(isInternalChange);
            }
            if (config.isPitchEnabled()) {
                setPitch(config.getPitchValue(), isInternalChange);
            } else {
                resetPitch(isInternalChange);
            }
        }
    }

    public void setEQEnable(boolean enable) {
        if (mAudioEffect != null) {
            mAudioEffect.setEQEnable(enable);
        }
    }

    public void setBassBoostEnable(boolean enable) {
        if (mAudioEffect != null) {
            mAudioEffect.setBassBoostEnable(enable);
        }
    }

    /**
     * Both values are cast to short, so inputs outside -32768 to 32767 wrap around; for example,
     * 40000 becomes -25536.
     */
    public void adjustEQ(int band, int value) {
        if (mAudioEffect != null) {
            mAudioEffect.adjustEQ((short) band, (short) value);
        }
    }

    public void adjustBassBoost(int value) {
        if (mAudioEffect != null) {
            mAudioEffect.adjustBassBoost((short) value);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while audio plays with the screen off; without a
     * player the call does nothing and the flag stays set.
     */
    public void setWakeLock(Context context) {
        if (mMediaPlayer != null) {
            Log.e("xxx", "need wake lock");
            mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mNeedWakeLock = false;
        }
    }

    public static interface OnPlayerPreparedListener {
        void onPrepared(MyMediaPlayer player, MediaPlayer mp);
    }

    public AudioFocusHelper getAudioFocusHelper() {
        return mAudioFocusHelper;
    }

    public void setAudioFocusHelper(AudioFocusHelper audioFocusHelper) {
        this.mAudioFocusHelper = audioFocusHelper;
    }

    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
                        // ("ducking")
        Focused           // we have full audio focus
    }

    enum PauseReason {
        None, Normal, AudioFocus
    }

    /**
     * A request is made only when focus is not already held. Without a helper, or when the request
     * is refused, the focus state is unchanged and the caller goes on playing anyway.
     */
    public void tryToGetAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused) {
            Log.e("mmm", "tryToGetAudioFocus ignored. Already focused");
            return;
        }
        if (mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            Log.e("mmm", "tryToGetAudioFocus success");
            mAudioFocus = AudioFocus.Focused;
        } else {
            Log.e("mmm", "tryToGetAudioFocus failed");
        }
    }

    public void onGainedAudioFocus() {
        Log.e("mmm", "onGainedAudioFocus");
        mAudioFocus = AudioFocus.Focused;
        updatePlayerBaseOnAudioFocusChanged();
    }

    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        Log.e("mmm", "onLostAudioFocus: " + mAudioFocus);
        // start/restart/pause media player with new focus settings
        updatePlayerBaseOnAudioFocusChanged();
    }

    /**
     * With no focus and no ducking, a playing player is paused and the reason becomes AudioFocus.
     * A ducking player plays on at DUCK_VOLUME without touching mVolume, so the Focused branch can
     * restore mVolume later. Getting focus back restores the level but does not resume a paused
     * player.
     */
    private void updatePlayerBaseOnAudioFocusChanged() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we have no audio focus and can't duck, we have to pause,
            if (isPlaying()) {
                pauseNormal();
            }
            mPauseReason = PauseReason.AudioFocus;
        } else {  // we have audio focus or may duck:
            if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
                // If we only have permission to duck, we will do it instead of pause
                if (isPlaying()) {
                    mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
            } else {
                // A released player has no MediaPlayer; adjustVolume skips it.
                adjustVolume(mVolume);
            }
        }
    }

    public void setPlaybackSpeedEnabled(boolean enable) {
        setPlaybackSpeedEnabled(enable, false);
    }

    /**
     * Enabling reapplies the whole stored config, pitch included, while disabling resets only the
     * speed to 1.
     */
    public void setPlaybackSpeedEnabled(boolean enable, boolean isInternalChange) {
        if (enable) {
            attachPlaybackParams(isInternalChange);
        } else {
            resetPlaybackSpeed(isInternalChange);
        }
    }

    public void setPitchEnabled(boolean enable) {
        setPitchEnabled(enable, false);
    }

    public void setPitchEnabled(boolean enable, boolean isInternalChange) {
        if (enable) {
            attachPlaybackParams(isInternalChange);
        } else {
            resetPitch(isInternalChange);
        }
    }

    public void resetPlaybackSpeed(boolean isInternalChange) {
        setPlaybackSpeed(1f, isInternalChange);
    }

    public void resetPitch(boolean isInternalChange) {
        setPitch(1f, isInternalChange);
    }

    public void setPlaybackSpeed(float speed) {
        setPlaybackSpeed(speed, false);
    }

    /**
     * setPlaybackParams needs API 23, so older devices ignore the call. The speed is clamped to
     * 0.1 to 3, so 5 becomes 3 and 0.05 becomes 0.1. A paused player is left alone unless
     * isInternalChange is true; start and playNormal pass true when resuming, so the setting is
     * applied then.
     */
    public void setPlaybackSpeed(float speed, boolean isInternalChange) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (speed < 0.1f) {
                speed = 0.1f;
            } else if (speed > 3f) {
                speed = 3f;
            }
            if (isPrepared()) {
                try {
                    if (mState != STATE_PAUSED || isInternalChange) {
                        mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speed));
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // mState is still PLAYING after reset, so isPlaying() on the next line gives
                    // true and prepareAsync reloads mDataSource with thenPlay true and the same
                    // prepare type, moving the state to PREPARING.
                    if (isPlaying()) {
                        // player is broken => try too fix it
                        mMediaPlayer.reset();
                        prepareAsync(mDataSource, isPlaying(), mPreparedType);
                    }
                }
            }
        }
    }

    public void setPitch(float pitch) {
        setPitch(pitch, false);
    }

    /**
     * Follows the same API check, 0.1 to 3 clamp, paused-player rule and re-prepare path as
     * setPlaybackSpeed; a pitch of 1 means unchanged pitch.
     */
    public void setPitch(float pitch, boolean isInternalChange) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pitch < 0.1f) {
                pitch = 0.1f;
            } else if (pitch > 3f) {
                pitch = 3f;
            }
            if (isPrepared()) {
                try {
                    if (mState != STATE_PAUSED || isInternalChange) {
                        mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setPitch(pitch));
                    }
                } catch (IllegalStateException e) {
                    if (isPlaying()) {
                        // player is broken => try too fix it
                        mMediaPlayer.reset();
                        prepareAsync(mDataSource, isPlaying(), mPreparedType);
                    }
                }
            }
        }
    }

    /**
     * Called when a fade reaches its end; crossFadeIn passes no listener when started from
     * setNewPlayerForCrossFade.
     */
    public interface OnFadingListener {
        void onFaded();
    }
}
