/*
 * Lists songs that SongDB reports as recently added, within the time span taken from Setting.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.Setting;

import java.util.List;

public class RecentlyAddedFragment extends SongsFragment {
    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_recently_added_songs_empty);
    }

    @Override
    protected List<Song> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        // With no SongDB available the loader returns null.
        return songDB != null ? songDB.getRecentlyAddedSongs(Setting.getInstance().getRecentlyAddedTime()) : null;
    }
}
