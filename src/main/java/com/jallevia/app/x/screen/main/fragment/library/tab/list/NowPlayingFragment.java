/*
 * Shows the current play queue as taken from SongManager, and reloads it whenever the queue
 * changes. Play next moves a song to the slot right after the playing one, then tells SongManager
 * and asks it to sync the now-playing store. Play all is turned off for this list.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.util.Util;

import java.util.List;

public class NowPlayingFragment extends SongsFragment {
    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_now_playing_empty);
    }

    @Override
    protected List<Song> loadLibraryItems() {
        return SongManager.getInstance().copyItems();
    }

    @Override
    protected void onLibraryDataLoaded(LibraryItemData libraryItemData) {
        super.onLibraryDataLoaded(libraryItemData);
    }

    @Override
    protected boolean canPlayAllList() {
        return false;
    }

    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        // Each queue change triggers a full reload of the list.
        startLoadingData();
    }

    @Override
    protected void handleActionPlayNext(int index) {
        IAdaptableItem item = getItemAt(index);
        if (item instanceof Song) {
            int currentIndex = SongManager.getInstance().getCurrentSongIndex();
            // Example: the current song is at 3 and the song at 7 is tapped, so nextIndex is 4 and
            // the song goes right after the current one.
            int nextIndex = currentIndex + 1;

            // Example: the current song is at 3 and the song at 1 is tapped. Taking it out shifts
            // the current song to 2, so target 3 is still the slot right after it.
            if (index < currentIndex) {
                nextIndex = currentIndex;
            }

            // Both indexes must lie within the adapter's items; otherwise nothing moves, but the
            // sync and notify below still run.
            if (Util.isIndexInListRange(mAdapter.getItems(), nextIndex)
                    && Util.isIndexInListRange(mAdapter.getItems(), index)) {
                int toPosition = mAdapter.moveItem(index, nextIndex);
                // SongManager's indexes are updated only when moveItem reports that the song
                // landed on the target slot.
                if (toPosition == nextIndex) {
                    SongManager.getInstance().notifySongIndexChanged(index, nextIndex);
                }
            }

            SongManager.getInstance().requestSyncNowPlayingDB();
            notifyNowPlayingChanged();
        }
    }

    @Override
    public void forceRebindData() {
        super.forceRebindData();
        // Scrolls so the playing song is in view; onLibraryTabSelected calls this method, so
        // switching to the tab both redraws and scrolls.
        mRecyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());
    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {
        super.onSongPrepared(index, song, currentDuration);
    }

    @Override
    public void onSongPlayed(int index, Song song) {
        super.onSongPlayed(index, song);
    }

    @Override
    public void onLibraryTabSelected() {
        forceRebindData();
    }
}
