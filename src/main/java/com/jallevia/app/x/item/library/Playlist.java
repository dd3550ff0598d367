package com.jallevia.app.x.item.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

/**
 * A user playlist; its songs come from the playlist table by the playlist id.
 */
public class Playlist extends LibraryItem {
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel parcel) {
            return new Playlist(parcel);
        }

        @Override
        public Playlist[] newArray(int length) {
            return new Playlist[length];
        }
    };

    public Playlist() {
        super();
        // Lists of playlists (the add-to-playlist dialog) show them with the playlist row.
        setViewType(ViewType.PLAYLIST_MEDIUM);
    }

    protected Playlist(Parcel in) {
        super(in);
    }

    /**
     * Returns null when the song database is unavailable.
     */
    @Override
    public List<? extends Song> getSongs() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        return songDB != null ? songDB.getSongByPlaylist(getId()) : null;
    }

    /**
     * Playlists are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Playlist && ((Playlist) o).getId() == getId();
    }
}
