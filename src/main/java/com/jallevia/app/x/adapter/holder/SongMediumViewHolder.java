/*
 * Medium song row that adds a play button to SongSmallViewHolder. Clicks on the button reach this
 * holder, and highlighting swaps its icon and tint.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;
import android.widget.ImageButton;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class SongMediumViewHolder extends SongSmallViewHolder {
    private ImageButton mIbPlay;

    public SongMediumViewHolder(View itemView) {
        super(itemView);
    }

    public SongMediumViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mIbPlay = (ImageButton) findViewById(R.id.ib_play);

        mIbPlay.setOnClickListener(this);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        // Applied after the inherited theming, so the play button ends with the active icon tint.
        XThemeManager.getInstance().applyThemeForActiveIcons(mIbPlay);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);
    }

    @Override
    protected void highLightItem(XTheme theme, Song song, boolean highlight) {
        // Base highlighting runs first. The button then shows accent-tinted bars when highlighted
        // and the themed play icon otherwise, and is left as it was when theme is null.
        super.highLightItem(theme, song, highlight);

        if (theme != null) {
            if (highlight) {
                mIbPlay.setImageResource(R.drawable.ic_music_bars_black_24dp);
                XThemeManager.getInstance().applyThemeForIcons(theme.getAccentColor(), mIbPlay);
            } else {
                mIbPlay.setImageResource(R.drawable.ic_play_fill);
                XThemeManager.getInstance().applyThemeForActiveIcons(mIbPlay);
            }
        }
    }
}
