/*
 * Detail screen that lists an item's songs in a fragment. After the open scene, songs load on the
 * thread pool, each is set to the medium row type, and favourites are counted. Back on the main
 * thread, the favourite count and the fragment's items are updated unless the activity is already
 * destroyed. When closing, the fragment's view is the content that fades first.
 */
package com.jallevia.app.x.screen.library;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.fragment.SongByLibraryItemFragment;
import com.jallevia.app.x.util.Util;

import java.util.List;

public class DetailListTypeActivity extends DetailActivity {
    private SongByLibraryItemFragment mFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_library_list;
    }

    @Override
    protected void initViews() {
        super.initViews();

        mFragment = (SongByLibraryItemFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_list);
        mFragment.setPlayerControllableListener(this);

    }

    @Override
    protected void startLoadingData() {
        // Reset so that a reload does not add to the previous count.
        mFavoriteCount = 0;

        new AsyncTask<Void, Void, List<? extends Song>>() {
            @Override
            protected List<? extends Song> doInBackground(Void... params) {
                List<? extends Song> songs = onLoadSongs();

                if (Util.isListValid(songs)) {
                    for (Song song : songs) {
                        song.setViewType(ViewType.SONG_MEDIUM);

                        if (song.isFavorite()) {
                            mFavoriteCount++;
                        }
                    }
                } else {
                    // A list that fails Util.isListValid is passed on as null.
                    songs = null;
                }
                return songs;
            }

            @Override
            protected void onPostExecute(List<? extends Song> songs) {
                if (isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                } else {
                    notifyDataLoaded();
                    fillSongData(songs);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Overridable song source. By default it returns the item's songs, or null without an item.
     */
    protected List<? extends Song> onLoadSongs() {
        return mLibraryItem != null ? mLibraryItem.getSongs() : null;
    }

    protected void fillSongData(List<? extends Song> songs) {
        mFragment.setItems(songs);
    }

    @Override
    public View getMainContentView() {
        // Null while the fragment is not added, which makes the close scene skip the content fade.
        return mFragment.isAdded() ? mFragment.getView() : null;
    }
}
