/*
 * Songs tab of the artist screen. It loads every song of the artist in mLibraryItem from the song
 * database, uses its own layout, and turns off the go-to-artist, folder and album actions.
 */
package com.jallevia.app.x.screen.library.artist;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.fragment.SongByLibraryItemFragment;

import java.util.List;

public class SongsByArtistFragment extends SongByLibraryItemFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_detail_library_song_by_artist;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Clears the padding set by the base layout so the list fills the pager page from edge to
        // edge.
        mRecyclerView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected List<Song> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();

        // Null is returned when the song database is not available.
        return songDB == null ? null :
                songDB.getSongsByArtist(mLibraryItem.getName());
    }

    @Override
    protected boolean useLoadingDataBehavior() {
        return true;
    }

    @Override
    protected boolean canGoToArtist() {
        return false;
    }

    @Override
    protected boolean canGoToFolder() {
        return false;
    }

    @Override
    protected boolean canGoToAlbum() {
        return false;
    }
}
