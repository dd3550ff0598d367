/*
 * Lists favourite songs from SongDB. When any song's favourite status changes it reloads the whole
 * list, so that a newly favourited song appears and an unfavourited one disappears.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class FavoriteSongsFragment extends SongsFragment {

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_favorite_songs_empty);
    }

    @Override
    protected List<Song> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        if (songDB != null) {
            return songDB.getFavoriteSong();
        }
        return null;
    }

    @Override
    public void onSongFavoriteChanged(Song song, boolean newStatus) {
        super.onSongFavoriteChanged(song, newStatus);
        // The reload only runs while the fragment is attached to an activity.
        if (isAdded()) {
            startLoadingData();
        }
    }
}
