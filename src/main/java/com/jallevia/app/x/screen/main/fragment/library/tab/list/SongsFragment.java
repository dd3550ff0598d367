/*
 * Shows a library list of songs and ties it to the shared now-playing queue held by SongManager.
 * Tapping a row's play button plays that song from the queue, appending it first when absent;
 * tapping the row opens an action menu built from the song's queue state and from overridable can*
 * hooks, and the chosen entry arrives in one of the handleAction* methods. Removal runs on an
 * AsyncTask kept in mLoaderTask, deletes from the song or now-playing database off the main
 * thread, then updates the adapter and queue in onPostExecute. Player callbacks refresh the
 * one-based "position of total" status text and the visible rows, while sort choices go out to the
 * hosting BasePlayerActivity and return through onSortChanged, which reloads only when canSort()
 * is true.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.holder.SongMediumViewHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.NowPlayingDB;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.helper.NowPlayingHelper;
import com.jallevia.app.x.helper.ViewHelper;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract base for song lists: subclasses return false from the can* hooks to drop menu entries
 * and override canSort to enable sorting of loaded data and reloading on sort changes.
 */
public abstract class SongsFragment extends LibraryItemFragment {
    public static final String TAG = "SongsFragment";

    /**
     * Header views are looked up in initViews; the sort label and sort background are null-checked
     * before use, so layouts without them still work.
     */
    private View mViewHeader;
    private View mViewSortBg;
    private TextView mTvStatus;
    private TextView mTvSort;

    private void initBasic() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBasic();
    }

    @Override
    protected void initViews() {
        super.initViews();

        mViewHeader = findViewById(R.id.layout_header_song_content);
        mViewSortBg = findViewById(R.id.lo_sort_bg);
        mTvStatus = (TextView) findViewById(R.id.tv_count);
        mTvSort = (TextView) findViewById(R.id.tv_sort);

        // Filled straight after lookup so the header shows the queue position and sort name before
        // any player callback arrives.
        updateStatus();

        updateSortText();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        if (mTvSort != null) {
            mTvSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortOptions(mTvSort);
                }
            });
        }
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        if (xTheme != null) {
            XThemeManager.getInstance().applyThemeForBackgroundViews(xTheme.getBackgroundColor(), mViewHeader);

            // Masking with 0x00FFFFFF keeps only the accent's RGB, and OR-ing 0x14000000 sets
            // alpha to 0x14 (20 of 255, about 8% opacity); for example an accent of 0xFF3366CC
            // becomes 0x143366CC.
            if (mViewSortBg != null) {
                // accent color with a low alpha
                mViewSortBg.setBackgroundColor((xTheme.getAccentColor() & 0x00FFFFFF) | 0x14000000);
            }

            XThemeManager.getInstance().applyThemeForTextViews(xTheme.getPrimaryTextColor(), mTvStatus, mTvSort);
            XThemeManager.getInstance().applyThemeForTextViewDrawables(true, mTvSort, mTvStatus);
        }
    }

    /**
     * Shows the current index plus one against the queue size, so index 0 in a queue of 12 reads
     * as 1 and 12; an empty queue shows "-" for both values.
     */
    private void updateStatus() {
        int total = SongManager.getInstance().getCount();

        if (mTvSort != null) {
            if (total < 1) {
                mTvStatus.setText(getString(R.string.playing_, "-", "-"));
            } else {
                mTvStatus.setText(getString(R.string.playing_, (SongManager.getInstance().getCurrentSongIndex() + 1), total));
            }
        }
    }

    @Override
    public void onSongPrepared(int index, Song song, int duration) {
        super.onSongPrepared(index, song, duration);
        updateStatus();
    }

    @Override
    public int getDefaultViewType() {
        return ViewType.SONG_MEDIUM;
    }

    /**
     * The adapter position of the clicked holder becomes the fromIndex that the handleAction*
     * methods later resolve with getItemAt, and this fragment is the listener for the resulting
     * menu.
     */
    @Override
    public void onHolderClicked(View v, XViewHolder holder) {
        super.onHolderClicked(v, holder);

        if (holder instanceof SongMediumViewHolder) {
            switch (v.getId()) {
                case R.id.layout_container:
                    showActions(((SongMediumViewHolder) holder).getMenuAnchorView(), buildActionItems((Song) holder.getItemData()), holder.getAdapterPosition(), this);
                    break;

                case R.id.ib_play:
                    requestSongPlay((Song) holder.getItemData(), holder.getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Plays by the song's position in the queue, found by id: a queued song plays in place;
     * otherwise it is appended and the last index is played, so a queue of 5 grows to 6 and index
     * 5 plays. If addSong returns false nothing plays.
     */
    private void requestSongPlay(Song song, int index) {
        if (song != null) {
            int songIndex = SongManager.getInstance().findSongIndexById(song.getId());
            if (songIndex >= 0) {
                play(songIndex, true);
            } else {
                boolean result = SongManager.getInstance().addSong(song);
                if (result) {
                    notifyNowPlayingChanged();
                    play(SongManager.getInstance().getCount() - 1, true);
                }
            }
        }
    }

    /**
     * Rebinds only rows attached to the RecyclerView, mapping each child view to its adapter
     * position, so every visible row redraws for the new song without a full data-set refresh.
     */
    @Override
    public void onSongPlayed(int index, Song song) {
        int count = mRecyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mRecyclerView.getChildAt(i);
            mAdapter.notifyItemChanged(mRecyclerView.getChildAdapterPosition(view));
        }
        updateStatus();
    }

    /**
     * Returns null for a null item. Entries with id -1 and no text sit between the groups of play,
     * playlist, navigation and other actions.
     */
    @Override
    public List<ActionItem> buildActionItems(ILibraryItem item) {
        Song song = (Song) item;
        if (song == null) {
            return null;
        }


        Drawable d = ViewHelper.createCircleDrawable(getResources().getDimensionPixelSize(R.dimen.menu_indicator_size),
                XThemeManager.getInstance().getTheme().getAccentColor());
        List<ActionItem> actionItems = new ArrayList<>();

        Song currentSong = SongManager.getInstance().getCurrentSong();

        // Play next is left out for the current song, and enqueue appears only when the id lookup
        // finds no queue position.
        if (!song.equals(currentSong)) {
            actionItems.add(new ActionItem(2, d, getString(R.string.play_next)));
        }
        if (SongManager.getInstance().findSongIndexById(song.getId()) == -1) {
            actionItems.add(new ActionItem(3, d, getString(R.string.enqueue)));
        }
        if (canPlayAllList()) {
            actionItems.add(new ActionItem(4, d, getString(R.string.play_this_list)));
        }

        // The first divider is added only when the play group has at least one entry, so the menu
        // never opens with a divider; for the current, already queued song with canPlayAllList
        // false, the list starts directly with add to playlist.
        if (Util.isListValid(actionItems)) {
            actionItems.add(new ActionItem(-1, 0, ""));
        }
        actionItems.add(new ActionItem(10, d, getString(R.string.add_to_playlist)));

        actionItems.add(new ActionItem(-1, 0, ""));

        if (canGoToArtist()) {
            actionItems.add(new ActionItem(20, d, getString(R.string.go_to_artist)));
        }
        if (canGoToAlbum()) {
            actionItems.add(new ActionItem(21, d, getString(R.string.go_to_album)));
        }
        if (canGoToFolder()) {
            actionItems.add(new ActionItem(22, d, getString(R.string.go_to_folder)));
        }

        actionItems.add(new ActionItem(-1, 0, ""));

        actionItems.add(new ActionItem(30, d, getString(R.string.info)));
        actionItems.add(new ActionItem(40, d, getString(R.string.remove)));
        actionItems.add(new ActionItem(50, d, getString(R.string.send)));
        actionItems.add(new ActionItem(60, d, getString(R.string.set_as_ringtone)));
        return actionItems;
    }

    /**
     * These hooks default to true; a subclass returns false to hide the matching menu entry.
     */
    protected boolean canPlayAllList() {
        return true;
    }

    @Override
    protected boolean canGoToArtist() {
        return true;
    }

    protected boolean canGoToAlbum() {
        return true;
    }

    protected boolean canGoToFolder() {
        return true;
    }

    @Override
    public void onActionItemClicked(int fromIndex, ActionItem actionItem) {
        super.onActionItemClicked(fromIndex, actionItem);
    }

    /**
     * A song not in the queue is inserted after the current one, and the message appears only when
     * the returned DBResultItem reports at least one added row. A queued song is moved by index
     * instead.
     */
    @Override
    protected void handleActionPlayNext(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;

            int curSongIndex = SongManager.getInstance().getCurrentSongIndex();
            int songIndex = SongManager.getInstance().findSongIndexById(song.getId());

            if (songIndex == -1) {
                DBResultItem resultItem = SongManager.getInstance().addSongNextToTheCurrent(song);
                if (resultItem != null && resultItem.getAdded() > 0) {
                    String msg = getString(R.string.msg_next_song_to_play, song.getName());
                    showShortSnackBar(Html.fromHtml(msg));
                }
            } else {
                // The target is the slot after the current song, falling back to the current index
                // when the song sits at or before it or the next slot is past the end. With
                // current 3 and 10 songs, a song at 7 moves to 4, while a song at 1 moves to 3.
                int newIndex = curSongIndex + 1;
                if (songIndex <= curSongIndex || newIndex >= SongManager.getInstance().getCount()) {
                    newIndex = curSongIndex;
                }
                SongManager.getInstance().notifySongIndexChanged(songIndex, newIndex);
                String msg = getString(R.string.msg_next_song_to_play, song.getName());
                showShortSnackBar(Html.fromHtml(msg));
            }
            // Listeners are notified in both branches, including when the insert added nothing.
            notifyNowPlayingChanged();
        }
    }

    /**
     * Appends the song at the end of the queue, then shows the message and notifies listeners.
     */
    @Override
    protected void handleActionEnqueue(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;
            SongManager.getInstance().addSong(song);
            String msg = getString(R.string.msg_enqueue_song, song.getName());
            showShortSnackBar(Html.fromHtml(msg));
            notifyNowPlayingChanged();
        }
    }

    @Override
    protected void handleActionPlayThisList(int fromIndex) {
        // Inside NowPlayingFragment this action only logs an error and leaves the queue as it is.
        if (this instanceof NowPlayingFragment) {
            Log.e(TAG, "handleActionPlayThisList: is in now playing");
        } else {
            // The adapter's items replace the whole queue in their displayed order; the raw List
            // cast is needed because the adapter exposes IAdaptableItem, so listeners get a reset
            // instead of a change.
            SongManager.getInstance().setNewNowPlaying((List) mAdapter.getItems());
            notifyNowPlayingReset();
        }
    }

    @Override
    protected void handleActionGoToArtist(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            requestActionGoToArtist((ILibraryItem) item);
        }
    }

    @Override
    protected void handleActionGoToAlbum(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;
            LibraryItem lItem = new LibraryItem();
            lItem.setName(song.getAlbumName());
            lItem.setSource(song.getArtist());
            // The album and folder types select those detail views in
            // DetailListTypeActivity. The album also carries its artist as source, so albums that
            // share a name can be told apart.
            lItem.setType(LibraryItem.TYPE_ALBUM);

            Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
            intent.putExtra("com.jallevia.app.x.intent.data.library_item", lItem);
            intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
            startActivity(intent);
        }
    }

    /**
     * Unlike the album action, only the folder name is set and no source, and both actions start
     * DetailListTypeActivity with the same two extras.
     */
    @Override
    protected void handleActionGoToFolder(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;
            LibraryItem lItem = new LibraryItem();
            lItem.setName(song.getFolder());
            lItem.setType(LibraryItem.TYPE_FOLDER);

            Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
            intent.putExtra("com.jallevia.app.x.intent.data.library_item", lItem);
            intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
            startActivity(intent);
        }
    }

    @Override
    protected void handleActionSend(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;
            sendSong(song);
        }
    }

    @Override
    protected void handleActionSetSongAsRingtone(int fromIndex) {
        IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof Song) {
            Song song = (Song) item;
            setSongAsRingtone(song);
        }
    }

    /**
     * Formats the track name into the delete message and renders its HTML markup.
     */
    @Override
    protected CharSequence getRemoveMessage(ILibraryItem item) {
        String msg = getString(R.string.msg_delete_track, item.getName());
        return Html.fromHtml(msg);
    }

    /**
     * When the adapter holds more than one copy of the item, a dialog offers to remove every copy
     * through the song database or only the tapped copy from the now-playing list; with a single
     * copy the base class handles removal.
     */
    @Override
    protected void handleActionRemove(final int fromIndex) {
        final IAdaptableItem item = getItemAt(fromIndex);
        if (item instanceof ILibraryItem) {
            final List<? extends IAdaptableItem> items = mAdapter.findItems(item);
            if (Util.isListValid(items) && items.size() > 1) {

                // The count is the number of matching copies, so a song listed three times reads
                // as 3 in the message.
                String msg = getString(R.string.msg_delete_track_multiple, items.size(), item.getName());
                CharSequence message = Html.fromHtml(msg);

                // The dialog uses the device default light theme, not the app's XTheme colours.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(message);
                builder.setPositiveButton(getString(R.string.remove_all), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDeleteSongs(fromIndex, (List<? extends Song>) items, false);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setNeutralButton(getString(R.string.remove_selected), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Song> list = new ArrayList<>();
                        list.add((Song) item);
                        startDeleteSongs(fromIndex, list, true);
                    }
                });
                builder.show();

            } else {
                super.handleActionRemove(fromIndex);
            }
        }
    }

    /**
     * mLoaderTask is shared with other background work on this fragment, so any unfinished task
     * there is cancelled before the delete starts. The pool executor keeps this task from waiting
     * behind tasks on the serial executor.
     */
    protected void startDeleteSongs(final int fromIndex, final List<? extends Song> items, final boolean softDelete) {
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A soft delete acts on the first item and the row index it came from; otherwise
                // the whole list of copies is deleted.
                return softDelete ? deleteNowPlayingOnly(items.get(0), fromIndex) : deleteTheSameSongs(items);
            }

            @Override
            protected void onPostExecute(Object o) {
                // When the fragment is no longer added, the result is dropped and mLoaderTask
                // keeps pointing at this finished task.
                if (isAdded()) {
                    Boolean result = (Boolean) o;
                    // A null result counts as a failure.
                    if (result != null && result) {
                        onSongsDeletedSuccess(items);
                    } else {
                        onSongsDeletedFailed(items);
                    }

                    mLoaderTask = null;
                }
            }
        };
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs off the main thread, so it must not touch views. One database removal through the first
     * item stands for every copy in the list, and only a positive row count removes all copies
     * from the in-memory queue.
     */
    @WorkerThread
    protected boolean deleteTheSameSongs(List<? extends Song> items) {
        boolean result = false;
        if (Util.isListValid(items)) {
            SongDB songDB = DBAccess.getInstance().getSongDB();
            if (songDB != null) {
                int rtn = songDB.removeLibraryItem(items.get(0));
                if (rtn > 0) {
                    SongManager.getInstance().removeSongs(items);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Removes the song from the now-playing table; the in-memory queue drops it here only when the
     * given row index equals the current song index, so with current index 2 a removal from row 2
     * calls removeSong and one from row 5 does not.
     */
    @WorkerThread
    protected boolean deleteNowPlayingOnly(ILibraryItem item, int curIdx) {
        boolean result = false;
        if (item != null) {
            NowPlayingDB nowPlayingDB = DBAccess.getInstance().getNowPlayingDB();
            if (nowPlayingDB != null) {
                int rtn = nowPlayingDB.remove((Song) item);
                if (rtn > 0) {
                    if (curIdx == SongManager.getInstance().getCurrentSongIndex()) {
                        SongManager.getInstance().removeSong((Song) item);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Drops the removed songs from the adapter and notifies listeners. If NowPlayingHelper asks to
     * play after loading, playback restarts at the current queue index.
     */
    protected void onSongsDeletedSuccess(List<? extends Song> items) {
        String msg = getString(R.string.msg_now_playing_updated);
        showLongSnackBar(Html.fromHtml(msg));


        mAdapter.removeItems(items);
        notifyNowPlayingChanged();
        boolean shouldPlay = NowPlayingHelper.getInstance().isPlayAfterLoaded();
        if (shouldPlay) {
            play(SongManager.getInstance().getCurrentSongIndex(), true, true);
        }
    }

    /**
     * Shows a pinned message naming the first song; an empty or invalid list shows nothing.
     */
    protected void onSongsDeletedFailed(List<? extends Song> items) {
        if (Util.isListValid(items)) {
            String msg = getString(R.string.msg_delete_library_item_failed, items.get(0).getName());
            showPinnedSnackBar(Html.fromHtml(msg), null);
        }
    }

    /**
     * Copies the basic fields into the instance the adapter already holds rather than swapping
     * objects, then redraws that one row. Any index outside the list is ignored.
     */
    @Override
    public void onSongUpdated(Song updatedSong) {
        List<? extends IAdaptableItem> list = mAdapter.getItems();
        int index = mAdapter.findItemIndex(updatedSong);
        if (Util.isIndexInListRange(list, index)) {
            IAdaptableItem item = mAdapter.getItemAt(index);
            if (item instanceof Song) {
                ((Song) item).copyBasicFrom(updatedSong);
                mAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Sorts the given list in place and returns that same list. The comparator reads the sort mode
     * from Setting on each comparison, and lists that fail Util.isListValid or a fragment that
     * cannot sort get the list back unchanged.
     */
    @Override
    protected List<? extends ILibraryItem> resolveLibraryItems(List<? extends ILibraryItem> items) {
        if (canSort() && Util.isListValid(items)) {
            Collections.sort(items, new Comparator<ILibraryItem>() {
                @Override
                public int compare(ILibraryItem lhs, ILibraryItem rhs) {
                    int sort = Setting.getInstance().getSort();
                    return lhs.compare(rhs, sort);
                }
            });
        }
        return items;
    }

    /**
     * Each option's id is its position in R.array.sort_options, so the chosen id is passed on
     * directly as the new sort mode; -1 is used as fromIndex because no list row is involved.
     */
    protected void showSortOptions(View anchor) {
        String[] sorts = getResources().getStringArray(R.array.sort_options);
        List<ActionItem> items = new ArrayList<>();
        Drawable d = ViewHelper.createCircleDrawable(getResources().getDimensionPixelSize(R.dimen.menu_indicator_size),
                XThemeManager.getInstance().getTheme().getAccentColor());
        for (int i = 0; i < sorts.length; i++) {
            items.add(new ActionItem(i, d, sorts[i]));
        }
        showActions(anchor, items, -1, new OnActionItemClickListener() {
            @Override
            public void onActionItemClicked(int fromIndex, ActionItem actionItem) {
                handleSortChanged(Setting.getInstance().getSort(), actionItem.getId());
            }
        });
    }

    @Override
    public boolean canSort() {
        return false;
    }

    /**
     * Nothing happens when the host activity is not a BasePlayerActivity.
     */
    private void handleSortChanged(int fromSort, int toSort) {
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).notifySortModeChanged(fromSort, toSort);
        }
    }

    @Override
    public void onSortChanged(int to) {
        super.onSortChanged(to);

        // Fragments that cannot sort neither reload nor change the sort label.
        if (canSort()) {
            startLoadingData();
            updateSortText();
        }
    }

    private void updateSortText() {
        if (mTvSort != null) {
            mTvSort.setText(Setting.getInstance().getDisplaySortName(getContext()));
        }
    }

    @Override
    public void onNowPlayingReset() {
        super.onNowPlayingReset();
        // A reset follows a scan, which may have changed the songs that the list holds.
        startLoadingData();
        updateStatus();
    }

    /**
     * A queue change can shift the current index or the total, so the status text is redrawn.
     */
    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        updateStatus();
    }
}
