/*
 * Supplies the album list from the song database as the items of a cover-flow tab, or null when no
 * SongDB is available.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.coverflow;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

public class AlbumFragment extends LibraryCoverFlowItemFragment {
    public AlbumFragment() {
        super();
    }

    @Override
    protected List<LibraryItem> loadCoverFlowItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        return songDB != null ? songDB.getAlbums() : null;
    }
}
