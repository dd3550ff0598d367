/*
 * Shows the bass-boost page: a rotatable round album-art control, a progress bar and an on/off
 * toggle. Both gauges are scaled to AudioEffect's maximum strength. Turning the art moves the bar
 * and applies the strength live through adjustBassBoost. The strength is written into the
 * EffectConfig from Setting only when a turn finishes. The toggle flips the enabled flag and
 * passes it to setBassBoostEnable. Status, art and progress are filled from the stored config once
 * the layout is ready and again as songs change. The listeners in setupViews dereference mTvStatus
 * and mIvArt directly, so they need initViews to have found them.
 */
package com.jallevia.app.x.screen.eq.fragment;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.audio.AudioEffect;
import com.jallevia.app.x.audio.EffectConfig;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.view.CircleProgressImageView;

public class BassBoostFragment extends BasePlayerFragment {
    private CircleProgressImageView mIvArt;
    private ProgressBar mProgressBar;
    private TextView mTvStatus;
    private View mViewStatus;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bass_boost;
    }

    @Override
    protected void initViews() {
        mIvArt = (CircleProgressImageView) findViewById(R.id.iv_bb_thumb);

        if (mIvArt != null) {
            // The art control and the bar share one maximum, so a rotation progress value can be
            // passed to the bar unchanged.
            mIvArt.setMax(AudioEffect.getMaxBassBoostStrength());
        }

        mProgressBar = (ProgressBar) findViewById(R.id.pb_bb_strength);

        if (mProgressBar != null) {
            mProgressBar.setMax(AudioEffect.getMaxBassBoostStrength());
        }

        mTvStatus = (TextView) findViewById(R.id.tv_bb_status);
        mViewStatus = findViewById(R.id.view_bb_status);
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        // Reads the stored config, so the page opens showing the saved enabled state and strength
        // rather than layout defaults.
        updateStatusUI();
        updateAlbumArt();
        updateProgress();
    }

    @Override
    protected void setupViews() {
        mTvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

                if (effectConfig != null) {
                    // Flips the flag, then reads it back, so setBassBoostEnable and the label both
                    // get the new value.
                    effectConfig.setBassBoostEnabled(!effectConfig.isBassBoostEnabled());
                    setBassBoostEnable(effectConfig.isBassBoostEnabled());
                    updateStatusUI();
                }
            }
        });

        mIvArt.setOnRotatedListener(new CircleProgressImageView.OnRotatedListener() {
            @Override
            public void onRotated(double progress, boolean byUser) {
                // The cast drops the fraction, so a rotation of 312.8 applies strength 312.
                int strength = (int) progress;
                mProgressBar.setProgress(strength);
                // The strength is applied on every rotation step, but it is only stored in
                // onFinished; a null config leaves the applied strength unsaved.
                adjustBassBoost(strength);

                // Only a user drag blocks the ancestors, including the pager, from intercepting
                // touches, so turning the art is not taken as a page swipe.
                if (byUser) {
                    ViewParent parent = mIvArt.getParent();

                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }

            @Override
            public void onFinished(double progress, boolean byUser) {
                EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

                if (effectConfig != null) {
                    // The final position is truncated the same way as in onRotated, so the stored
                    // strength matches the last applied one.
                    effectConfig.setBassBoostStrength((int) progress);
                }

                // Touch interception is released whether or not the turn came from the user,
                // undoing the block set in onRotated.
                ViewParent parent = mIvArt.getParent();

                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        });
    }

    /**
     * With no EffectConfig this does nothing and the label keeps its layout text.
     */
    private void updateStatusUI() {
        EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

        if (effectConfig != null) {
            setSettingStatus(effectConfig.isBassBoostEnabled());
        }
    }

    /**
     * Sets both gauges from the stored strength; changing mIvArt's progress may itself report
     * through the rotation listener, with byUser false.
     */
    private void updateProgress() {
        EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

        if (effectConfig != null) {
            mProgressBar.setProgress(effectConfig.getBassBoostStrength());
            mIvArt.setProgress(effectConfig.getBassBoostStrength());
        }
    }

    /**
     * Logs a config event on every call, including the refresh when the layout becomes ready, not
     * only on user toggles.
     */
    private void setSettingStatus(boolean enable) {
        if (enable) {
            mTvStatus.setText(this.getString(R.string.on));
            mTvStatus.setAlpha(1F);
            mViewStatus.setAlpha(1F);

            logConfigEvent("bass_boost", "on");
        } else {
            mTvStatus.setText(this.getString(R.string.off));
            // In the off state both the label and its indicator are dimmed to 45% opacity.
            mTvStatus.setAlpha(0.45F);
            mViewStatus.setAlpha(0.45F);

            logConfigEvent("bass_boost", "off");
        }
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);

        // The fragment's root view must be a CardView or the cast throws.
        if (xTheme != null) {
            ((CardView) mRootView).setCardBackgroundColor(xTheme.getDialogColor());
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
            mViewStatus.setBackgroundColor(xTheme.getAccentColor());
        }
    }

    @Override
    public void onSongPrepared(int index, Song currentSong, int duration) {
        super.onSongPrepared(index, currentSong, duration);
        // A newly prepared song reloads the art shown inside the rotating control.
        updateAlbumArt();
    }

    private void updateAlbumArt() {
        // Fades the current song's art in and falls back to the default art drawable when loading
        // fails.
        AlbumArtLoader.getInstance().startFor(mIvArt)
                .setSong(getCurrentSong())
                .setAnimType(AlbumArtLoader.ANIM_FADE)
                .setErrorDrawableId(R.drawable.img_def_art).ok();
    }
}
