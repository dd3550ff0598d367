/*
 * Lists albums from SongDB in a two-column grid using the album grid view type, with no item
 * decoration. It turns on the "go to artist" action, which the base class adds to the menu when
 * canGoToArtist returns true, and resolves that action for the album at the chosen index.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

public class AllAlbumFragment extends LibraryItemFragment {

    @Override
    protected void initViews() {
        super.initViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        // Padding goes on the left and top only; the right and bottom stay at 0.
        mRecyclerView.setPadding(padding, padding, 0, 0);

    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        return layoutManager;
    }

    @Override
    protected void setupItemDecoration() {
    }

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_no_album);
    }

    @Override
    protected List<LibraryItem> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        if (songDB != null) {
            return songDB.getAlbums();
        }
        // A null result is passed on unchanged by the base onLoadLibraryData when no database is
        // available.
        return null;
    }

    @Override
    public int getDefaultViewType() {
        return ViewType.ALBUM_GRID;
    }

    @Override
    protected boolean canGoToArtist() {
        return true;
    }

    @Override
    protected void handleActionGoToArtist(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        // Only a concrete LibraryItem at that position leads to the artist request; anything else,
        // or null, is ignored.
        if (baseItem instanceof LibraryItem) {
            requestActionGoToArtist((ILibraryItem) baseItem);
        }
    }
}
