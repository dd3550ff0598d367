/*
 * Binds one song row: it shows the title and artist and colors them from the current theme. When
 * the song's id equals the id SongManager reports as current, both lines are tinted with the
 * accent color. The base constructor runs initViews before applyXTheme, so the three views exist
 * before they are themed. setItemData accepts a Song or a SongItem that wraps one, and any other
 * item leaves the row's previous text in place.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.item.song.SongItem;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class SongSmallViewHolder extends XViewHolder {
    private ImageView mIvAlbumArt;
    private TextView mTvTitle;
    private TextView mTvArtist;

    public SongSmallViewHolder(View itemView) {
        super(itemView);
    }

    public SongSmallViewHolder(OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }


    @Override
    protected void initViews() {
        super.initViews();

        mIvAlbumArt = (ImageView) findViewById(R.id.iv_album_art);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvArtist = (TextView) findViewById(R.id.tv_artist);

        // The whole row forwards clicks through the base onClick. The click reaches a listener
        // only when the holder was built with one.
        itemView.setOnClickListener(this);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvTitle);
        XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvArtist);
        XThemeManager.getInstance().applyThemeForActiveIcons(mIvAlbumArt);

        XThemeManager.getInstance().applyRippleForViews(itemView);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);
        Song song = null;
        if (item instanceof Song) {
            song = (Song) item;
        }else if (item instanceof SongItem) {
            song = ((SongItem)item).getSong();
        }

        // An unrecognized item type, or a SongItem whose getSong returns null, returns here
        // without clearing the views. A reused holder then keeps its old title and artist.
        if (song == null) {
            return;
        }

        mTvTitle.setText(song.getTitle());
        mTvArtist.setText(song.getArtist());
        final XTheme theme = XThemeManager.getInstance().getTheme();
        // Highlighting is recomputed on every bind because holders are reused. Without the reset
        // branch, a holder that last showed the current song would keep accent colors on an
        // unrelated song.
        highLightItem(theme, song, isHighlight(song));
    }

    protected boolean isHighlight(Song song) {
        // The match is by id, so a different Song instance with the same id still counts as
        // current.
        return song.getId() == SongManager.getInstance().getCurrentSongId();
    }

    /**
     * A null theme leaves colors unchanged. The non-highlight branch restores the same primary and
     * secondary colors that applyXTheme sets.
     */
    protected void highLightItem(final XTheme theme, final Song song, final boolean highLight) {
        if (theme != null) {
            if (highLight) {
                XThemeManager.getInstance().applyThemeForTextViews(theme.getAccentColor(),
                        mTvTitle, mTvArtist);
            }else {
                XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvTitle);
                XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvArtist);
            }
        }
    }

    /**
     * Exposes the album-art image view so callers can position other views relative to it.
     */
    public View getMenuAnchorView() {
        return mIvAlbumArt;
    }
}
