/*
 * Runs the default player control panel. It finds the title, time labels, seek bar and playback
 * buttons in its layout, and wires their clicks to playback requests inherited from
 * BasePlayerControlFragment. It redraws them when player callbacks arrive. Song changes go through
 * updateUIWhenSongChanged, and position ticks go through updateDurationUI. The mIsSeeking flag is
 * shared by the seek listener and updateDurationUI, so ticks cannot move the thumb while the user
 * drags it. mIbAction changes role: it is a one-state library shortcut after onStartMaximizing and
 * a two-state play/pause toggle after onStartMinimizing, and its state count tells the handlers
 * which role it has.
 */
package com.jallevia.app.x.screen.main.fragment.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.StateButton;

import java.util.Locale;

public class DefaultPlayerControlFragment extends BasePlayerControlFragment implements IPlayerModule {
    public static final String TAG = DefaultPlayerControlFragment.class.getSimpleName();
    public static final String NAME = "Default Player Control";

    private TextView mTvCurrentTime;
    private TextView mTvSongTitle;
    protected TextView mTvTotalTime;
    private SeekBar mSeekDuration;
    private StateButton mIbFavorite;
    private ImageButton mIbNext;
    private ImageButton mIbPrev;
    protected StateButton mIbPlay;
    private StateButton mIbRepeat;
    private StateButton mIbShuffle;
    /**
     * Set true from the start to the end of a seek-bar drag. While it is true, updateDurationUI
     * ignores player positions, so the thumb and the current-time label follow the finger.
     */
    private boolean mIsSeeking = false;
    private ImageButton mIbOpenQuickSetting;

    /**
     * Holds either the single STATE_LIBRARY state or the two play/pause states. The click handler
     * and updatePlayPauseUI branch on getStateCount() to tell which set is loaded.
     */
    private StateButton mIbAction;
    private ImageButton mIbVolume;
    private TextSwitcher mTextSwitcherSongInfo;

    @Override
    public String getFragmentName() {
        return NAME;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player_control_default;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initExtraViews();
    }

    @Override
    protected void initBasicViews() {
        super.initBasicViews();
        mTvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
        mTvTotalTime = (TextView) findViewById(R.id.tv_total_time);
        mTvSongTitle = (TextView) findViewById(R.id.tv_song_title);
        mSeekDuration = (SeekBar) findViewById(R.id.seek_player);

        mIbFavorite = (StateButton) findViewById(R.id.ib_fav);
        mIbNext = (ImageButton) findViewById(R.id.ib_next);
        mIbPrev = (ImageButton) findViewById(R.id.ib_prev);
        mIbPlay = (StateButton) findViewById(R.id.ib_play);
        mIbRepeat = (StateButton) findViewById(R.id.ib_repeat);
        mIbShuffle = (StateButton) findViewById(R.id.ib_shuffle);
        mIbOpenQuickSetting = (ImageButton) findViewById(R.id.ib_open_quick_setting);

        // Inherited field, filled from this layout's mini-player content container.
        mViewMiniPlayerBg = findViewById(R.id.layout_mini_player_content);
    }

    protected void initExtraViews() {
        mTextSwitcherSongInfo = (TextSwitcher) findViewById(R.id.text_switcher_extra);
        // The switcher is optional in the layout. setFactory asks the factory for the two children
        // that the switcher alternates between, so it must be set before any setText call.
        if (mTextSwitcherSongInfo != null) {
            mTextSwitcherSongInfo.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    return makeTextViewExtra();
                }
            });
        }

        mIbAction = (StateButton) findViewById(R.id.ib_action);
        mIbVolume = (ImageButton) findViewById(R.id.ib_volume);
    }

    protected View makeTextViewExtra() {
        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        tv.setGravity(Gravity.CENTER);
        // Fixed fallback color and size (setTextSize(float) is in sp). The color is replaced by
        // the theme's secondary text color when a theme is set.
        tv.setTextColor(0x90FFFFFF);
        tv.setTextSize(12.5f);
        XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), tv);
        }
        return tv;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupExtraViews();
    }

    @Override
    protected void setupBasicViews() {
        super.setupBasicViews();
        // Play-button states are registered here, before any player callback can call
        // updatePlayPauseUI with a state id.
        setupButtonPlay();
        if (mIbNext != null) {
            mIbNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Next and previous are ignored while the play or action button is running a
                    // state animation. See isUIReady.
                    if (isUIReady()) {
                        playNext();
                    }
                }
            });
        }
        if (mIbPrev != null) {
            mIbPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isUIReady()) {
                        playPrevious();
                    }
                }
            });
        }

        setupSeekBar();
        setupRepeatAndShuffleAndFavorite();

        if (mTvSongTitle != null) {
            mTvSongTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click action is read from the current module setting on every click, so
                    // a changed setting applies without rebinding. If the setting is not a
                    // DefaultModuleSetting, or the action matches neither case, the click does
                    // nothing.
                    ModuleSetting setting =
                            XThemeManager.getInstance().getThemeModule().getModuleSetting();
                    if (setting instanceof DefaultModuleSetting) {
                        DefaultModuleSetting defaultSetting = (DefaultModuleSetting) setting;
                        int clickAction = defaultSetting.getClickTitleAction();
                        switch (clickAction) {
                            case DefaultModuleSetting.CLICK_TITLE_OPEN_INFO:
                                requestActionInfo(getCurrentSong());
                                break;
                            // This is the last case, so execution leaves the switch without a
                            // break.
                            case DefaultModuleSetting.CLICK_TITLE_OPEN_LIBRARY:
                                if (getActivity() instanceof BasePlayerActivity) {
                                    ((BasePlayerActivity) getActivity()).openLibrary(0);
                                }

                        }
                    }
                }
            });
        }

        if (mIbOpenQuickSetting != null) {
            mIbOpenQuickSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuickSetting();
                }
            });
        }
    }

    protected void setupExtraViews() {
        setupActionButton();
        // ADJUST_SAME with FLAG_SHOW_UI only makes the system volume panel appear; the music
        // stream level is not changed.
        mIbVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the system volume panel without changing the volume
                ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE))
                        .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                                AudioManager.FLAG_SHOW_UI);
            }
        });
    }

    private void setupButtonPlay() {
        if (mIbPlay != null) {
            // Each state shows the icon for what a press would do: the paused state shows play,
            // the playing state shows pause. Index 0 is the first state added, STATE_PAUSE, so the
            // button starts with the play icon.
            mIbPlay.addState(STATE_PAUSE, String.valueOf(R.drawable.ic_play_fill_48dp));
            mIbPlay.addState(STATE_PLAY, String.valueOf(R.drawable.ic_pause_fill_48dp));
            mIbPlay.setState(0, false);
            // State changes go to this fragment, which is registered as the button's state
            // listener.
            mIbPlay.setOnStateChangedListener(this);
        }
    }

    private void setupActionButton() {
        if (mIbAction != null) {
            // Starts in library mode with a single state, the same set onStartMaximizing restores.
            mIbAction.addState(STATE_LIBRARY, String.valueOf(R.drawable
                    .ic_track));
            mIbAction.setState(0, false);
            mIbAction.setOnStateChangedListener(this);
            mIbAction.setOnClickListener(new StateButton.OnClickListener() {
                @Override
                public boolean onClicked(View v) {
                    boolean result = false;
                    // In library mode, with one state, the click opens the library and returns
                    // true. With the two play/pause states loaded it returns false, leaving the
                    // click to the button's own state handling.
                    if (mIbAction.getStateCount() == 1) {
                        if (getActivity() instanceof BasePlayerActivity) {
                            ((BasePlayerActivity) getActivity()).openLibrary(0);
                        }
                        result = true;
                    }
                    return result;
                }
            });
        }
    }

    private void setupSeekBar() {
        if (mSeekDuration != null) {
            mSeekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onSeeking(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    onStartSeeking();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek is sent only once, on release, with the final progress. mIsSeeking
                    // is then cleared so player ticks move the bar again.
                    seekTo(seekBar.getProgress());
                    onStopSeeking();
                }
            });
        }
    }

    private void setupRepeatAndShuffleAndFavorite() {
        if (mIbRepeat != null) {
            mIbRepeat.addState(STATE_REPEAT_NONE,
                    String.valueOf(R.drawable.ic_repeat_off));
            mIbRepeat.addState(STATE_REPEAT_ONE,
                    String.valueOf(R.drawable.ic_repeat_one));
            mIbRepeat.addState(STATE_REPEAT_ALL,
                    String.valueOf(R.drawable.ic_repeat_all));
            mIbRepeat.setOnClickListener(new StateButton.OnClickListener() {
                @Override
                public boolean onClicked(View v) {
                    // The click only asks the player for the next mode. The icon changes when
                    // onRepeatModeChanged calls updateRepeatUI.
                    nextRepeatMode();
                    return true;
                }
            });
        }

        if (mIbShuffle != null) {
            mIbShuffle.addState(STATE_SHUFFLE_OFF,
                    String.valueOf(R.drawable.ic_shuffle_off));
            mIbShuffle.addState(STATE_SHUFFLE_ON,
                    String.valueOf(R.drawable.ic_shuffle_on));
            mIbShuffle.setOnClickListener(new StateButton.OnClickListener() {
                @Override
                public boolean onClicked(View v) {
                    // Same pattern as repeat: the icon follows onShuffleModeChanged, not the
                    // click.
                    nextShuffleMode();
                    return true;
                }
            });
        }

        if (mIbFavorite != null) {
            mIbFavorite.addState(STATE_NOT_FAVORITE,
                    String.valueOf(R.drawable.ic_favorite_outline));
            mIbFavorite.addState(STATE_FAVORITE,
                    String.valueOf(R.drawable.ic_favorite_fill));
            mIbFavorite.setOnClickListener(new StateButton.OnClickListener() {
                @Override
                public boolean onClicked(View v) {
                    // The new value is the inverse of the song's current favorite flag, and the
                    // icon updates through onSongFavoriteChanged. With no current song the click
                    // is consumed and nothing happens.
                    Song currentSong = getCurrentSong();
                    if (currentSong != null) {
                        requestMarkFavorite(currentSong, !currentSong.isFavorite());
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(),
                    mTvCurrentTime, mTvSongTitle, mTvTotalTime);

            // The action button and seek bar take the accent style, and the action, play, next,
            // previous, volume and quick-setting buttons take the active-icon style.
            XThemeManager.getInstance().applyThemeForAccentViews(mIbAction, mSeekDuration);

            XThemeManager.getInstance().applyThemeForActiveIcons(mIbAction, mIbNext,
                    mIbPlay, mIbPrev, mIbVolume, mIbOpenQuickSetting);
        }
    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();
        if (mIbAction != null) {
            mIbAction.clearAll();
            // The state matching current playback is added first, so setState(0, …) shows it. For
            // example, while playing, STATE_PLAY goes in at index 0 and the pause icon appears.
            if (isPlaying()) {
                mIbAction.addState(STATE_PLAY, String.valueOf(R
                        .drawable.ic_pause_fill));
                mIbAction.addState(STATE_PAUSE, String.valueOf(R
                        .drawable.ic_play_fill));
            } else {
                mIbAction.addState(STATE_PAUSE, String.valueOf(R
                        .drawable.ic_play_fill));
                mIbAction.addState(STATE_PLAY, String.valueOf(R
                        .drawable.ic_pause_fill));
            }
            mIbAction.setState(0, true, false);
        }
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();
        if (mIbAction != null) {
            mIbAction.clearAll();
            // Returns to the single library state, so getStateCount() == 1 again and clicks open
            // the library.
            mIbAction.addState(STATE_LIBRARY, String.valueOf(R
                    .drawable.ic_track));
            mIbAction.setState(0, true, false);
        }
    }

    @Override
    public void onSongFavoriteChanged(Song song, boolean isFavorite) {
        super.onSongFavoriteChanged(song, isFavorite);
        updateFavoriteUI(isFavorite);
    }

    private void updateFavoriteUI(boolean isFavorite) {
        if (mIbFavorite != null) {
            XTheme theme = XThemeManager.getInstance().getTheme();
            // A favorite is tinted with the primary icon color and a non-favorite with the
            // secondary color, so the inactive look is set by the theme.
            if (isFavorite) {
                mIbFavorite.setStateById(STATE_FAVORITE, true, false);
                if (theme != null) {
                    mIbFavorite.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                }
            } else {
                mIbFavorite.setStateById(STATE_NOT_FAVORITE, true, false);
                if (theme != null) {
                    mIbFavorite.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
                }
            }
        }
    }

    private void updateUIWhenSongChanged(Song song, int curDur) {
        if (mTextSwitcherSongInfo != null) {
            // The song's format, as "MP3" or "FLAC"; nothing without a song.
            String ext = song != null ? song.getExt() : null;
            // Locale.ROOT keeps the upper-casing free of locale-specific letter rules.
            mTextSwitcherSongInfo.setText(ext != null ? ext.toUpperCase(Locale.ROOT) : null);
        }
        if (song != null) {
            if (mTvSongTitle != null) {
                mTvSongTitle.setText(song.getTitle());
                // A TextView marquee only scrolls while the view is selected or focused, so this
                // starts scrolling of long titles when the layout uses marquee.
                mTvSongTitle.setSelected(true);
            }

            if (mTvTotalTime != null) {
                mTvTotalTime.setText(song.getDisplayDuration());
            }

            if (mSeekDuration != null) {
                // The bar's max is the song duration in the same units as the positions passed to
                // setProgress and seekTo. The cast to int truncates a duration larger than int
                // range.
                mSeekDuration.setMax((int) song.getDuration());
            }

            updateDurationUI(curDur);
            updateFavoriteUI(song.isFavorite());
        } else {
            // This branch runs when there is no song, for example from onPlayerEmpty. The title
            // falls back to the app name and the total time to the default time string. The seek
            // bar max and the favorite icon are left as they were.
            mTvSongTitle.setText(getString(R.string.app_display_name));
            mTvTotalTime.setText(getString(R.string.def_cur_time));
            updateDurationUI(curDur);
        }
    }

    private void updateDurationUI(long currentDur) {
        // Player positions are dropped while the user drags; the next tick after release catches
        // up.
        if (!mIsSeeking) {
            if (mSeekDuration != null) {
                {
                    // setProgress also fires onProgressChanged, which formats the same position
                    // into the current-time label.
                    mSeekDuration.setProgress((int) currentDur);
                }
            }
            if (mTvCurrentTime != null) {
                mTvCurrentTime.setText(Util.formatDuration(currentDur));
            }
        }
    }

    protected void onStartSeeking() {
        // The current-time label turns accent-colored while dragging, and onStopSeeking restores
        // the primary text color.
        mIsSeeking = true;
        XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null && mTvCurrentTime != null) {
            mTvCurrentTime.setTextColor(theme.getAccentColor());
        }
    }

    protected void onStopSeeking() {
        mIsSeeking = false;
        XTheme theme = XThemeManager.getInstance().getTheme();
        if (theme != null && mTvCurrentTime != null) {
            mTvCurrentTime.setTextColor(theme.getPrimaryTextColor());
        }
    }

    private void onSeeking(int position) {
        if (mTvCurrentTime != null) {
            mTvCurrentTime.setText(Util.formatDuration(position));
        }
    }

    private void updateRepeatUI(int mode) {
        if (mIbRepeat != null) {
            XTheme theme = XThemeManager.getInstance().getTheme();
            switch (mode) {
                // REPEAT_ALL and REPEAT_ONE get the primary tint and REPEAT_NONE the secondary
                // tint. Any other mode value leaves the button unchanged.
                case Setting.REPEAT_ALL:
                    mIbRepeat.setStateById(STATE_REPEAT_ALL, true, false);
                    if (theme != null) {
                        mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                    }
                    break;
                case Setting.REPEAT_NONE:
                    mIbRepeat.setStateById(STATE_REPEAT_NONE, true, false);
                    if (theme != null) {
                        mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
                    }
                    break;
                case Setting.REPEAT_ONE:
                    mIbRepeat.setStateById(STATE_REPEAT_ONE, true, false);
                    if (theme != null) {
                        mIbRepeat.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                    }
                    break;
            }
        }
    }

    private void updateShuffleUI(int mode) {
        if (mIbShuffle != null) {
            XTheme theme = XThemeManager.getInstance().getTheme();
            switch (mode) {
                // On gets the primary tint and off the secondary tint. Other values leave the
                // button unchanged.
                case Setting.SHUFFLE_ON:
                    mIbShuffle.setStateById(STATE_SHUFFLE_ON, true, false);
                    if (theme != null) {
                        mIbShuffle.setImageTintList(ColorStateList.valueOf(theme.getPrimaryIconColor()));
                    }
                    break;
                case Setting.SHUFFLE_OFF:
                    mIbShuffle.setStateById(STATE_SHUFFLE_OFF, true, false);
                    if (theme != null) {
                        mIbShuffle.setImageTintList(ColorStateList.valueOf(theme.getSecondaryIconColor()));
                    }
                    break;
            }
        }
    }

    @Override
    protected void updatePlayPauseUI(int state) {
        super.updatePlayPauseUI(state);
        if (mIbPlay != null) {
            // The state argument is STATE_PLAY or STATE_PAUSE, the ids registered on the play
            // button and on the two-state action button.
            mIbPlay.setStateById(state, false, false);
        }
        if (mIbAction != null) {
            // In library mode the single library state is kept, so play/pause updates do not
            // replace it.
            if (mIbAction.getStateCount() != 1) {
                mIbAction.setStateById(state, false, false);
            }
        }
    }

    protected boolean isUIReady() {
        // Ready means both buttons exist and neither is animating. A layout without ib_action
        // therefore makes next and previous ignore clicks.
        return mIbPlay != null && !mIbPlay.isAnim()
                && mIbAction != null && !mIbAction.isAnim();
    }

    @Override
    public void onPlayerReady(int playingIndex, Song currentSong, int curDur) {
        super.onPlayerReady(playingIndex, currentSong, curDur);
        updateUIWhenSongChanged(currentSong, curDur);
        // Initial repeat and shuffle icons come from the stored settings, and later changes arrive
        // through onRepeatModeChanged and onShuffleModeChanged.
        updateRepeatUI(Setting.getInstance().getRepeatMode());
        updateShuffleUI(Setting.getInstance().getShuffleMode());
    }

    @Override
    public void onSongPreparing(int index, Song song) {
        super.onSongPreparing(index, song);
        // A preparing song shows position 0 until onSongPrepared or onSongPlaying reports a real
        // position.
        updateUIWhenSongChanged(song, 0);
    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {
        super.onSongPrepared(index, song, currentDuration);
        updateDurationUI(currentDuration);
    }

    @Override
    public void onSongStopped(Song song) {
        // A stop is shown as a pause with the position reset to zero.
        onSongPaused(song);
        updateDurationUI(0);
    }

    @Override
    public void onSongPlaying(Song song, long currentDuration) {
        updateDurationUI(currentDuration);
    }

    @Override
    public void onVolumeChanged(float left, float right) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        updateRepeatUI(repeatMode);
    }

    @Override
    public void onShuffleModeChanged(int shuffleMode) {
        updateShuffleUI(shuffleMode);
    }

    @Override
    public void onPlayerCompletion() {

    }

    @Override
    public void onPlayerEmpty() {
        super.onPlayerEmpty();
        updateUIWhenSongChanged(null, 0);
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the action button is animating its state swap; otherwise
        // false is returned.
        return mIbAction != null && mIbAction.isAnim();
    }

    @Override
    public void onSongUpdated(Song uSong) {
        if (mTvSongTitle != null) {
            // Only the title is refreshed. Duration, format and favorite state are left unchanged.
            mTvSongTitle.setText(uSong.getTitle());
        }
    }

    @Override
    public boolean onHandleQuickSettingCommand(int command) {
        // This panel handles no quick-setting commands and always reports them as not handled.
        return false;
    }

    @Override
    public int getModuleId() {
        return XThemeModule.THEME_MODULE_DEFAULT;
    }
}
