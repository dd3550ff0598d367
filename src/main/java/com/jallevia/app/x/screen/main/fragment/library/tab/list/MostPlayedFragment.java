/*
 * Lists the most played songs from SongDB, at most the count given by Setting's most-played limit,
 * and puts that same limit into the empty message.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.Setting;

import java.util.List;

public class MostPlayedFragment extends SongsFragment {
    @Override
    protected String getEmptyString() {
        return String.format(getString(R.string.msg_most_played_songs_empty), Setting.getInstance().getMaxMostPlayedLimit());
    }

    @Override
    protected List<Song> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        // With no SongDB available the loader returns null.
        return songDB != null ? songDB.getMostPlayedSong(Setting.getInstance().getMaxMostPlayedLimit()) : null;
    }
}
