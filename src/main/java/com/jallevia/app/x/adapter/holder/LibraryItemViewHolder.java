/*
 * Shared row for library entries. It binds a LibraryItem's name, source, song count and total
 * duration into text views and loads combined album art into mIvAlbum. Subclasses change art
 * loading and the default image through loadAlbumArt and getDefaultThumbResourceId, and can rewire
 * clicks in initViews after calling super. Both the row and the thumb send clicks to this holder,
 * and the thumb is also the popup menu anchor.
 */
package com.jallevia.app.x.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.view.MyImageView;

public class LibraryItemViewHolder extends XViewHolder {
    private ImageView mIvThumb;
    protected MyImageView mIvAlbum;
    private TextView mTvTitle;
    private TextView mTvSource;
    private TextView mTvSongCount;
    private TextView mTvTotalDuration;

    public LibraryItemViewHolder(View itemView) {
        super(itemView);
    }

    public LibraryItemViewHolder(XViewHolder.OnViewHolderClickListener event, View itemView) {
        super(event, itemView);
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTotalDuration = (TextView) findViewById(R.id.tv_total_duration);
        mTvSource = (TextView) findViewById(R.id.tv_source);
        mTvSongCount = (TextView) findViewById(R.id.tv_song_count);
        mIvThumb = (ImageView) findViewById(R.id.iv_thumb);
        mIvAlbum = (MyImageView) findViewById(R.id.iv_album);

        // Each layout used with this class needs iv_thumb, because its listener is set with no
        // null check; the text views are null-checked at bind time instead.
        mIvThumb.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvTitle);
        XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvSource, mTvSongCount, mTvTotalDuration);
        XThemeManager.getInstance().applyThemeForTextViewDrawables(mTvSongCount, mTvTotalDuration);
        XThemeManager.getInstance().applyThemeForActiveIcons(mIvThumb);
        XThemeManager.getInstance().applyRippleForViews(itemView);
    }

    @Override
    public void setItemData(IAdaptableItem item) {
        super.setItemData(item);

        // For items that are not a LibraryItem, every view keeps its previous content.
        if (item instanceof LibraryItem) {
            LibraryItem libraryItem = (LibraryItem) item;

            if (mTvTitle != null) {
                mTvTitle.setText(libraryItem.getName());
            }

            if (mTvSource != null) {
                mTvSource.setText(libraryItem.getSource());
            }

            if (mTvTotalDuration != null) {
                mTvTotalDuration.setText(libraryItem.getDisplayTotalDuration());
                // INVISIBLE rather than GONE keeps the slot, so neighbouring views do not shift
                // when the duration is 0.
                if (libraryItem.getTotalDuration() > 0) {
                    mTvTotalDuration.setVisibility(View.VISIBLE);
                } else {
                    mTvTotalDuration.setVisibility(View.INVISIBLE);
                }
            }

            if (mTvSongCount != null) {
                // Converted to text because setText with an int would look the value up as a
                // string resource id.
                mTvSongCount.setText(String.valueOf(libraryItem.getCount()));
            }

            loadAlbumArt();
        }
    }

    public ImageView getIvThumb() {
        return mIvThumb;
    }

    protected void loadAlbumArt() {
        // Square target sized from combine_album_art_size; the default thumb id is shown both
        // while loading and on error.
        int thumbSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.combine_album_art_size);
        AlbumArtLoader.getInstance().startCombinedFor(mIvAlbum)
                .setLibraryItem((ILibraryItem) getItemData())
                .setLoadingId(getDefaultThumbResourceId())
                .setErrorId(getDefaultThumbResourceId())
                .setArtChild(3)
                .specificSize(thumbSize, thumbSize)
                .ok();
    }

    /**
     * Default art image id; AlbumViewHolder overrides it with its own drawable.
     */
    protected int getDefaultThumbResourceId() {
        return 0;
    }

    /**
     * Menus anchor on the same view that getIvThumb returns.
     */
    public View getMenuAnchorView() {
        return mIvThumb;
    }
}
