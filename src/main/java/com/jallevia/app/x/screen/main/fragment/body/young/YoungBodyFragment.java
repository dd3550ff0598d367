/*
 * A player control fragment for the young theme module that adds an album art backdrop, an artist
 * label and a gradient strip. Art is always loaded and never hidden: when layout is ready, on each
 * prepared song, and with the memory cache bypassed when local art changes. The artist label
 * follows prepared, played and updated songs. Applying a theme tints the strip with a gradient
 * that fades from transparent to the theme background colour and back.
 */
package com.jallevia.app.x.screen.main.fragment.body.young;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.StateButton;

public class YoungBodyFragment extends DefaultPlayerControlFragment {
    private ImageView mIvArt;
    private TextView mTvArtist;
    private View mViewBg;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_body_young;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // mIbPlayMini is assigned after super.initViews, from this layout's minimized play button.
        mIbPlayMini = (StateButton) findViewById(R.id.sb_play_minimized);
        mIvArt = (ImageView) findViewById(R.id.iv_thumb_bg);
        mTvArtist = (TextView) findViewById(R.id.tv_artist);
        mViewBg = findViewById(R.id.view_bg);
    }

    /**
     * No extra views are created or set up beyond the base control views.
     */
    @Override
    protected void initExtraViews() {

    }

    @Override
    protected void setupExtraViews() {

    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }

    @Override
    protected boolean isUIReady() {
        // The UI counts as ready only once the play button exists and is not animating.
        return mIbPlay != null && !mIbPlay.isAnim();
    }

    @Override
    public int getModuleId() {
        return XThemeModule.THEME_MODULE_YOUNG;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), new TextView[]{mTvArtist});
            // Replaces the gradient colours so the opaque theme background sits in the middle and
            // fades to transparent at both ends.
            GradientDrawable grad = (GradientDrawable) mViewBg.getBackground();
            grad.setColors(new int[]{Color.TRANSPARENT, theme.getBackgroundColor(), Color.TRANSPARENT});
            mViewBg.setBackground(grad);
        }
    }

    @Override
    protected boolean useSolidBackground() {
        return true;
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        setArtVisibility(true);
    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {
        super.onSongPrepared(index, song, currentDuration);
        setArtVisibility(true);
        mTvArtist.setText(song.getArtist());
    }

    @Override
    public void onSongPlayed(int index, Song song) {
        super.onSongPlayed(index, song);
        mTvArtist.setText(song.getArtist());
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        // The update may carry no song; the label is then left unchanged.
        if (song != null) {
            mTvArtist.setText(song.getArtist());
        }
    }

    private void setArtVisibility(boolean show) {
        setArtVisibility(show, false);
    }

    private void setArtVisibility(boolean show, boolean ignoreCache) {
        // Any load still in flight is cancelled first, so an older song's art cannot land after
        // the new one.
        AlbumArtLoader.getInstance().cancel(mIvArt);
        if (show) {
            AlbumArtLoader.getInstance()
                    .startFor(mIvArt)
                    .setSong(getCurrentSong())
                    .ignoreMemCache(ignoreCache)
                    .setAnimType(AlbumArtLoader.ANIM_FADE)
                    .setErrorDrawableId(R.drawable.img_def_art)
                    .ok();
        } else {
            mIvArt.setImageResource(R.drawable.img_def_art);
        }
    }

    @Override
    public void onLocalArtChanged(Song song) {
        // Reloads the art for the current song with the memory cache bypassed, so the changed
        // local art replaces the cached image.
        setArtVisibility(true, true);
    }
}
