/*
 * Shows the songs of one album. Both the song list and any missing album details are looked up in
 * the song database by the item's name together with its source, so albums with the same name from
 * different sources stay apart.
 */
package com.jallevia.app.x.screen.library.album;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;

import java.util.List;

public class AlbumActivityDetail extends DetailListTypeActivity {
    @Override
    protected List<Song> onLoadSongs() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        // Returns null rather than an empty list when the song database is not available.
        return songDB == null ? null : songDB.getSongsByAlbum(mLibraryItem.getName(),
                                                              mLibraryItem.getSource());

    }

    @Override
    protected LibraryItem resolveMissingLibraryItemInfo() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        return songDB == null ? null : songDB.getAlbum(mLibraryItem.getName(),
                                                              mLibraryItem.getSource());
    }
}
