/*
 * Base fragment for player control screens. It inflates a layout chosen by the subclass, binds the
 * mini-player views and keeps them in step with player callbacks. onCreateView runs initViews
 * before setupViews, so the views are found before button states and listeners are attached.
 * Playback callbacks send song info to setMiniInfo and play/pause state to updatePlayPauseUI. Taps
 * on the mini play button come back through onStateChanged, which calls play or pause. Minimize
 * and maximize callbacks switch the ViewSwitcher between its normal and minimized child.
 */
package com.jallevia.app.x.screen.main.fragment.control;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.StateButton;

public abstract class BasePlayerControlFragment extends BasePlayerFragment implements StateButton.OnStateChangedListener, IPlayerModule {
    public static final String TAG = BasePlayerControlFragment.class.getSimpleName();

    /**
     * These are state ids handed to StateButton. The id names the playback state, not the glyph:
     * STATE_PLAY is registered with the pause icon and STATE_PAUSE with the play icon.
     */
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;

    public static final int STATE_LIBRARY = 10;

    public static final int STATE_REPEAT_NONE = 20;
    public static final int STATE_REPEAT_ONE = 21;
    public static final int STATE_REPEAT_ALL = 22;

    public static final int STATE_SHUFFLE_OFF = 30;
    public static final int STATE_SHUFFLE_ON = 31;

    public static final int STATE_FAVORITE = 40;
    public static final int STATE_NOT_FAVORITE = 41;

    protected StateButton mIbPlayMini;

    private TextView mTvSongTitleMini;
    private TextView mTvSongArtistMini;
    private ImageView mIvTrackMini;
    protected View mViewMiniPlayerBg;

    private ViewSwitcher mViewSwitcher;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("kkk", "" + this);
        // A non-positive layout id yields no view, and initViews and setupViews are skipped, so
        // every view field stays null; this is one reason later code null-checks each view.
        if(getLayoutId() <= 0)
            return null;

        mRootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        setupViews();
        return mRootView;
    }

    @Override
    protected void initViews() {
        initBasicViews();
    }

    protected void initBasicViews() {
        // Each lookup returns null when the subclass layout lacks that id, so a layout may omit
        // any of these views.
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        if(mViewSwitcher != null) {
            mViewSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
            mViewSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);
        }

        mTvSongTitleMini = (TextView) findViewById(R.id.tv_title_minimized);
        mTvSongArtistMini = (TextView) findViewById(R.id.tv_artist_minimized);
        mIvTrackMini = (ImageView) findViewById(R.id.iv_thumb_minimized);
        mViewMiniPlayerBg = findViewById(R.id.layout_mini_player_content);

        mIbPlayMini = (StateButton) findViewById(R.id.sb_play_minimized);
    }

    @Override
    protected void setupViews() {
        setupBasicViews();
    }

    protected void setupBasicViews() {
        if(mIbPlayMini != null) {
            // While paused, the button offers play, hence the play drawable; the drawable resource
            // id is passed as its decimal string.
            mIbPlayMini.addState(STATE_PAUSE, String.valueOf(R.drawable.ic_play_fill_32dp));
            mIbPlayMini.addState(STATE_PLAY, String.valueOf(R.drawable.ic_pause_fill_32dp));
            // select the first added state (by position)
            mIbPlayMini.setState(0, false);
            // STATE_PAUSE was added first, so the setState(0, false) call above leaves the button
            // in the paused state before the listener is attached.
            mIbPlayMini.setOnStateChangedListener(this);
        }

        if(mViewMiniPlayerBg != null) {
            mViewMiniPlayerBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the mini player closes the library only when the host is
                    // PlayerActivity; in any other host the tap does nothing.
                    if(getActivity() instanceof PlayerActivity)
                        ((PlayerActivity) getActivity()).closeLibrary();
                }
            });
        }
    }

    @Override
    public String getFragmentName() { return null; }

    /**
     * By default back presses are not consumed; subclasses return true to handle them.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public ModuleSetting getModuleSetting() {
        XThemeModule module = XThemeManager.getInstance().getThemeModule();
        // Returns null when the theme manager has no theme module.
        return (module != null? module.getModuleSetting() : null);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if(theme != null) {
            // Subclasses can return false from useSolidBackground to keep the backgrounds defined
            // by their layout instead of the theme colour.
            if(useSolidBackground()) {
                mRootView.setBackgroundColor(theme.getBackgroundColor());

                if(mViewMiniPlayerBg != null) {
                    mViewMiniPlayerBg.setBackgroundColor(theme.getBackgroundColor());
                }
            }

            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(),
                    new TextView[]{mTvSongTitleMini});

            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(),
                    new TextView[]{mTvSongArtistMini});

            XThemeManager.getInstance().applyThemeForActiveIcons(mIvTrackMini,
                    mIbPlayMini);
        }
    }

    protected boolean useSolidBackground() {
        return true;
    }

    protected void showMinimizedPlayerUI() {
        // Child 1 is the minimized UI and child 0 the normal UI, so the children in the layout
        // must be in that order.
        if(mViewSwitcher != null)
            mViewSwitcher.setDisplayedChild(1);
    }

    protected void showNormalPlayerUI() {
        if(mViewSwitcher != null)
            mViewSwitcher.setDisplayedChild(0);
    }

    public void setMiniInfo(Song song) {
        // A null song shows the app display name and clears the artist; onPlayerEmpty relies on
        // this.
        if(song != null) {
            if(mTvSongTitleMini != null)
                mTvSongTitleMini.setText(song.getTitle());

            if(mTvSongArtistMini != null)
                mTvSongArtistMini.setText(song.getArtist());
        } else {
            if(mTvSongTitleMini != null)
                mTvSongTitleMini.setText(getString(R.string.app_display_name));

            if(mTvSongArtistMini != null)
                mTvSongArtistMini.setText(null);
        }
    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();
        showMinimizedPlayerUI();
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();
        showNormalPlayerUI();
    }

    @Override
    public void onPlayerReady(int index, Song currentSong, int currentDuration) {
        super.onPlayerReady(index, currentSong, currentDuration);
        setMiniInfo(currentSong);
    }

    @Override
    public void onSongPreparing(int index, Song currentSong) {
        super.onSongPreparing(index, currentSong);
        setMiniInfo(currentSong);
    }

    @Override
    public void onSongPrepared(int index, Song currentSong, int currentDuration) {
        super.onSongPrepared(index, currentSong, currentDuration);
        // A prepared song is not yet playing, so the button shows the play icon (STATE_PAUSE)
        // until onSongPlayed.
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onSongPlayed(int index, Song currentSong) {
        super.onSongPlayed(index, currentSong);
        updatePlayPauseUI(STATE_PLAY);
    }

    @Override
    public void onSongPaused(Song currentSong) {
        super.onSongPaused(currentSong);
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onPlayerError() {
        super.onPlayerError();
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onPlayerEmpty() {
        super.onPlayerEmpty();
        setMiniInfo(null);
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onStateChanged(int stateId) {
        // stateId is the state the button has just moved to. If the matching player call returns
        // false, the button is reset to the opposite state. For example, a tap while playing moves
        // it to STATE_PAUSE; if pause() fails, it goes back to STATE_PLAY. Other ids are ignored.
        switch (stateId) {
            case STATE_PAUSE:
                if(pause() == false)
                    updatePlayPauseUI(STATE_PLAY);
                break;
            case STATE_PLAY:
                if(play() == false)
                    updatePlayPauseUI(STATE_PAUSE);
                break;
        }
    }

    protected void updatePlayPauseUI(int state) {
        // Every player callback routes through here, so a layout without the mini play button
        // turns these updates into no-ops.
        if(mIbPlayMini != null)
            mIbPlayMini.setStateById(state, false, false);
    }

    @Override
    public void onSongUpdated(Song currentSong) {
        super.onSongUpdated(currentSong);
        setMiniInfo(currentSong);
    }

    /**
     * This is redeclared abstract so each subclass must supply the layout; it must return a
     * positive id, or onCreateView returns null.
     */
    @Override
    protected abstract int getLayoutId();
}
