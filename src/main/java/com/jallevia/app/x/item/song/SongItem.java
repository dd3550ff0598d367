package com.jallevia.app.x.item.song;

import com.jallevia.app.x.adapter.item.XAdapterItem;

/**
 * Wraps a song as a list item so the view type can be chosen per list.
 */
public class SongItem extends XAdapterItem {
    private Song mSong;

    public Song getSong() {
        return mSong;
    }

    public void setSong(Song song) {
        mSong = song;
    }
}
