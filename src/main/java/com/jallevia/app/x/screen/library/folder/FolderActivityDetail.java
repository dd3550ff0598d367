/*
 * Loads a folder detail screen's songs from the song database, matching on the item's source, and
 * fills in missing item info by looking the folder up by the item's name; both return null when no
 * database is available.
 */
package com.jallevia.app.x.screen.library.folder;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;

import java.util.List;

public class FolderActivityDetail extends DetailListTypeActivity {

  @Override
  protected List<Song> onLoadSongs() {
    SongDB songDB = DBAccess.getInstance().getSongDB();
    if (songDB != null )
      return songDB.getSongsByFolder(mLibraryItem.getSource());
    else {
      return null;
    }
  }

  @Override
  protected LibraryItem resolveMissingLibraryItemInfo() {
    SongDB songDB = DBAccess.getInstance().getSongDB();
    if (songDB != null) {
      return songDB.getFolder(mLibraryItem.getName());
    } else {
      return null;
    }
  }
}
