/*
 * Album grid cell built on LibraryItemViewHolder. Clicks go through a foreground view instead of
 * the whole row, art falls back to the album default image on error, and the theme tints a
 * semi-opaque background.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class AlbumViewHolder extends LibraryItemViewHolder {
    private View mViewFg;
    private View mViewBg;

    public AlbumViewHolder(View itemView) {
        super(itemView);
    }

    public AlbumViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mViewBg = findViewById(R.id.layout_bg);
        mViewFg = findViewById(R.id.view_click);
        mViewFg.setOnClickListener(this);

        // Clearing the row listener that the base class set leaves the foreground view as the only
        // click target.
        itemView.setOnClickListener(null);
    }

    @Override
    protected void loadAlbumArt() {
        AlbumArtLoader.getInstance().startCombinedFor(mIvAlbum)
                .setLibraryItem((ILibraryItem) getItemData())
                .setErrorId(getDefaultThumbResourceId())
                .ok();
    }

    @Override
    protected int getDefaultThumbResourceId() {
        return R.drawable.img_def_art;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme != null) {
            // Keeps the theme colour's RGB and forces alpha 0xD2, so 0xFF336699 becomes
            // 0xD2336699.
            mViewBg.setBackgroundColor(0XD2000000 | (0x00FFFFFF & theme.getBackgroundColor()));
            XThemeManager.getInstance().applyRippleForViews(mViewFg);
        }
    }
}
