/*
 * Lists every song from SongDB with its own layout and enables sorting; the rest of its behaviour
 * comes from SongsFragment.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class AllSongFragment extends SongsFragment {

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_all_songs_empty);
    }

    @Override
    protected List<Song> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        if (songDB != null) {
            return songDB.getAllSong();
        }
        // A null result means no database was available.
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_songs;
    }

    @Override
    public boolean canSort() {
        return true;
    }
}
