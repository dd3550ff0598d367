/*
 * Lists the albums of the artist in mLibraryItem by querying the song database with the artist's
 * name, and turns off the go-to-artist action because the list already belongs to that artist.
 */
package com.jallevia.app.x.screen.library.artist;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllAlbumFragment;

import java.util.List;

public class AlbumsByArtistFragment extends AllAlbumFragment {
    @Override
    protected List<LibraryItem> loadLibraryItems() {
        if(mLibraryItem != null) {
            SongDB songDB = DBAccess.getInstance().getSongDB();
            if(songDB != null) {
                return songDB.getAlbumsByArtist(mLibraryItem.getName());
            }
        }

        // Null is returned both when there is no item and when there is no database.
        return null;
    }

    @Override
    protected boolean canGoToArtist() {
        return false;
    }
}
