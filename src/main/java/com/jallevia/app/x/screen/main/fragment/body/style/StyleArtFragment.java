/*
 * Shows the current song's album art in a circular, rotatable progress view that also works as a
 * seek control, together with a linear progress bar, a short-lived elapsed-time label and a
 * library button. Playback callbacks feed setupData and setupProgress. setupData does its work
 * once per song: mSetup guards it, and onSongPrepared resets that flag. It also waits until the
 * root view has a non-zero size. Art loading and the blurred background follow the style module's
 * show-art and accent-colour settings, whether set off by quick-setting commands, local art
 * changes or a new song. A loading spinner appears if art has not arrived after 1750 ms, and
 * onImageSet clears it.
 */
package com.jallevia.app.x.screen.main.fragment.body.style;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.setting.NowPlayingCache;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.setting.module.StyleModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.CircleProgressImageView;
import com.jallevia.app.x.view.MainBackgroundImageView;

public class StyleArtFragment extends BasePlayerBodyFragment implements MainBackgroundImageView.OnNewImageSetListener {
    private CircleProgressImageView mIvArt;
    private ProgressBar mProgressBar;
    private TextView mTvCurrentTime;
    private ImageButton mIbOpenLib;
    private ProgressBar mProgressBarLoading;
    /**
     * Holds the delayed hide of the elapsed-time label; its pending callbacks are removed before
     * each new post, so only the latest drag's timer runs.
     */
    private Handler mHideTimeHandler = new Handler();
    /**
     * Holds the delayed show of the loading spinner; onImageSet removes it once a bitmap arrives.
     */
    private Handler mLoadingHandler = new Handler();
    /**
     * True once setupData has done its one-time work for the current song; onSongPrepared sets it
     * back to false.
     */
    private boolean mSetup;

    @Override
    public boolean onHandleQuickSettingCommand(int command) {
        // Stays false for any other command, or when the active module setting is not a
        // StyleModuleSetting, so the caller can handle the command elsewhere.
        boolean handled = false;
        ModuleSetting setting = XThemeManager.getInstance().getThemeModule().getModuleSetting();
        if (setting instanceof StyleModuleSetting) {
            switch (command) {
                case QuickSettingFragment.QUICK_SETTING_DEF_SHOW_ART:
                    setArtVisibility(((StyleModuleSetting) setting).isShowArt());
                    handled = true;
                    break;
                case QuickSettingFragment.QUICK_SETTING_STYLE_USE_ACCENT_COLOR:
                    // Only the background is re-requested here; with art hidden no song is passed,
                    // the same as setArtVisibility(false) does.
                    if (((StyleModuleSetting) setting).isShowArt()) {
                        requestChangeBlurBackground(getCurrentSong());
                    } else {
                        requestChangeBlurBackground(null);
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_body_style_art;
    }

    @Override
    protected void initViews() {
        mIvArt = (CircleProgressImageView) findViewById(R.id.iv_thumb);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_playing);
        mTvCurrentTime = (TextView) findViewById(R.id.tv_current_time_style);
        mIbOpenLib = (ImageButton) findViewById(R.id.ib_open_library_style);
        mProgressBarLoading = (ProgressBar) findViewById(R.id.pb_loading_art);
    }

    @Override
    protected void setupViews() {
        mIvArt.setOnNewImageSetListener(this);
        mIvArt.setOnRotatedListener(new CircleProgressImageView.OnRotatedListener() {
            @Override
            public void onRotated(double value, boolean isFromUser) {
                // Only user drags move the linear bar and the label; playback-driven progress goes
                // through setupProgress, which sets both views itself.
                if (isFromUser) {
                    mProgressBar.setProgress((int) value);
                    showCurrentDuration((int) value);
                }
            }

            @Override
            public void onFinished(double value, boolean isFromUser) {
                if (isFromUser) {
                    // The seek is sent once, when the drag ends, not on every rotation step; the
                    // label hides 2500 ms later, and removing pending callbacks first restarts
                    // that delay if the user drags again.
                    seekTo((int) value);
                    mHideTimeHandler.removeCallbacksAndMessages(null);
                    mHideTimeHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable can fire after the fragment has been detached, when its
                            // views should no longer be touched.
                            if (isAdded()) {
                                hideCurrentDuration();
                            }
                        }

                    }, 2500);
                }
            }
        });

        mIbOpenLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does nothing unless the host is a BasePlayerActivity.
                if (getActivity() instanceof BasePlayerActivity) {
                    ((BasePlayerActivity) getActivity()).openLibrary(0);
                }
            }
        });
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();


        // With no cache nothing is set up here; a later onSongPrepared, onSongPlayed or
        // onMaximized call retries setupData.
        NowPlayingCache cache = SongManager.getInstance().getNowPlayingCache();
        if (cache != null) {
            setupData(getCurrentSong(), cache.getCurrentDuration());
        }
    }

    private void showCurrentDuration(int duration) {
        mTvCurrentTime.setText(Util.formatDuration(duration));
        // Fades in only when not already visible, so repeated rotation updates change the text
        // without restarting the animation.
        if (mTvCurrentTime.getVisibility() != View.VISIBLE) {
            mTvCurrentTime.setVisibility(View.VISIBLE);
            mTvCurrentTime.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(R.integer.anim_short))
                    .start();
        }
    }

    private void hideCurrentDuration() {
        // Visibility becomes INVISIBLE only when the fade ends, and the listener is then cleared
        // so the next fade-in on this view is not hidden by it.
        if (mTvCurrentTime.getVisibility() != View.INVISIBLE) {
            mTvCurrentTime.animate()
                    .alpha(0f)
                    .setDuration(getResources().getInteger(R.integer.anim_short))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mTvCurrentTime.setVisibility(View.INVISIBLE);
                            mTvCurrentTime.animate().setListener(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }

    private void setupData(Song song, int currentDuration) {
        // Returns before the layout is measured; mSetup stays false, so a later callback repeats
        // the setup.
        if (mRootView == null || mRootView.getWidth() == 0 || mRootView.getHeight() == 0) {
            return;
        }

        if (!mSetup) {
            // Cancels any art load still pending for mIvArt before setArtVisibility starts one for
            // the current song.
            AlbumArtLoader.getInstance().cancel(mIvArt);
            setupProgress((int) song.getDuration(), currentDuration);

            ModuleSetting moduleSetting = XThemeManager.getInstance().getThemeModule().getModuleSetting();
            if (moduleSetting instanceof StyleModuleSetting) {
                // The spinner shows only if art has not arrived within 1750 ms; a quicker load
                // removes this runnable in onImageSet, so the spinner never flashes.
                mLoadingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            mProgressBarLoading.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1750);
                setArtVisibility(((StyleModuleSetting) moduleSetting).isShowArt());
            }
            // Set even when the module setting is not a StyleModuleSetting, so art is not retried
            // until the next prepared song.
            mSetup = true;
        }
    }

    private void requestChangeBlurBackground(Song song) {
        requestChangeBlurBackground(song, false);
    }

    /**
     * Chooses the theme accent colour when isUseAccentColorAsLast is on, otherwise the theme
     * background colour; nothing is requested when there is no theme or the setting is not a style
     * setting.
     */
    private void requestChangeBlurBackground(Song song, boolean ignoreCache) {
        XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null) {
            ModuleSetting setting = getModuleSetting();
            if (setting instanceof StyleModuleSetting) {
                ((PlayerActivity) getActivity()).requestUpdateBackground(song,
                        ((StyleModuleSetting) setting).isUseAccentColorAsLast() ?
                                theme.getAccentColor() : theme.getBackgroundColor(), ignoreCache);
            }
        }
    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {
        super.onSongPrepared(index, song, currentDuration);
        // A new song clears the flag so setupData reloads art and progress for it.
        mSetup = false;
        setupData(song, currentDuration);
    }

    @Override
    public void onSongPlayed(int index, Song song) {
        super.onSongPlayed(index, song);
        // Has an effect only if setup has not run yet for this song, and then starts progress at
        // 0.
        setupData(song, 0);
    }

    @Override
    public void onSongPlaying(Song song, long currentDuration) {
        super.onSongPlaying(song, currentDuration);
        // Per-tick progress bypasses mSetup and updates both views on every playing callback.
        setupProgress((int) song.getDuration(), (int) currentDuration);
    }

    private void setupProgress(int duration, int currentDuration) {
        // A zero duration becomes 1, so a song reporting 0 gets max 1 and progress 0 instead of a
        // zero max.
        if (duration == 0) {
            duration = 1;
        }
        mProgressBar.setMax(duration);
        mIvArt.setMax(duration);
        // Progress is left alone while the user is touching the art, so playback ticks do not
        // fight the drag; the max is still updated.
        if (!mIvArt.isTouching()) {
            mProgressBar.setProgress(currentDuration);
            mIvArt.setProgress(currentDuration);
        }
    }

    @Override
    public int getModuleId() {
        return XThemeModule.THEME_MODULE_STYLE;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), new TextView[]{mTvCurrentTime});
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbOpenLib);
            XThemeManager.getInstance().applyThemeForAccentViews(mProgressBar, mProgressBarLoading);
            // The circle is painted in the theme background colour.
            mIvArt.setCircleColor(theme.getBackgroundColor());
        }
    }

    @Override
    public void onMaximized() {
        super.onMaximized();
        mIvArt.resolveWrongPosition();
        // Passes 0 as the position, which only matters if setup has not run yet for this song.
        setupData(getCurrentSong(), 0);
    }

    @Override
    public void onImageSet(Bitmap bitmap, int[] colors, int lastColor) {
        // A null bitmap leaves the spinner and its pending timer in place.
        if (bitmap != null) {
            mLoadingHandler.removeCallbacksAndMessages(null);
            mProgressBarLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStateChanged(int state) {
    }

    private void setArtVisibility(boolean show) {
        setArtVisibility(show, false);
    }

    /**
     * ignoreMemCache goes to both the art loader and the background request; it is true only when
     * called from onLocalArtChanged, so the changed art replaces the cached image.
     */
    private void setArtVisibility(boolean show, boolean ignoreMemCache) {
        if (show) {
            AlbumArtLoader.getInstance()
                    .startFor(mIvArt)
                    .setSong(getCurrentSong())
                    .setAnimType(AlbumArtLoader.ANIM_FADE)
                    .ignoreMemCache(ignoreMemCache)
                    .setErrorDrawableId(R.drawable.img_def_art)
                    .ok();
            requestChangeBlurBackground(getCurrentSong(), ignoreMemCache);
        } else {
            // Hidden art shows the default drawable, and the background is requested without a
            // song.
            mIvArt.setImageResource(R.drawable.img_def_art);
            requestChangeBlurBackground(null, ignoreMemCache);
        }
    }

    @Override
    protected boolean useSolidBackground() {
        return false;
    }

    @Override
    public void onLocalArtChanged(Song song) {
        // Re-applies the current show-art setting with the memory cache bypassed; nothing happens
        // when the setting is not a StyleModuleSetting.
        ModuleSetting moduleSetting = XThemeManager.getInstance().getThemeModule().getModuleSetting();
        if (moduleSetting instanceof StyleModuleSetting) {
            setArtVisibility(((StyleModuleSetting) moduleSetting).isShowArt(), true);
        }
    }
}
