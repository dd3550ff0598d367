/*
 * Shows a playlist's songs, queried from the song database by the item's id, and hides the
 * description view once the base views exist; the song load returns null without a database.
 */
package com.jallevia.app.x.screen.library.playlist;

import android.view.View;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;

import java.util.List;

public class PlaylistActivityDetail extends DetailListTypeActivity {

  @Override
  protected void initViews() {
    super.initViews();

    if (mTvDesc != null) {
      mTvDesc.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected List<Song> onLoadSongs() {
    SongDB songDB = DBAccess.getInstance().getSongDB();
    if (songDB != null)
      return songDB.getSongByPlaylist(mLibraryItem.getId());
    else {
      return null;
    }
  }
}
