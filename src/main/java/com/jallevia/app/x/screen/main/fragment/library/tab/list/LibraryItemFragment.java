/*
 * Base for library tabs that list items such as albums, artists, folders and genres. Subclasses
 * supply loadLibraryItems, and onLoadLibraryData passes the result through resolveLibraryItems
 * into a LibraryItemData. Tapping a row's thumb opens an action menu built by buildActionItems,
 * and any other tap opens the detail screen. Menu choices come back as handleAction* calls
 * carrying the adapter position; each one reads the item through getItemAt and forwards it to a
 * request* call. Removal goes through a confirm dialog, a background delete in mLoaderTask and
 * then onDeleteLibrarySuccess or onDeleteLibraryFailed on the UI thread, followed by a recheck of
 * now playing.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.holder.LibraryItemViewHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.helper.NowPlayingHelper;
import com.jallevia.app.x.helper.ViewHelper;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class LibraryItemFragment extends ListTypeFragment {
    public static final String TAG = "LibraryItemFragment";
    /**
     * Holds the running delete task. Starting a new delete cancels the previous one, and a
     * successful post-execute on an attached fragment clears it.
     */
    protected AsyncTask<Void, Void, Object> mLoaderTask;

    @Override
    protected LibraryItemData onLoadLibraryData() {
        LibraryItemData libraryItemData = new LibraryItemData();
        // This may be null, since the subclasses return null when there is no database, and it is
        // stored as is.
        List<? extends ILibraryItem> items = loadLibraryItems();
        items = resolveLibraryItems(items);
        libraryItemData.setItems(items);
        return libraryItemData;
    }

    /**
     * Hook for subclasses to filter or reorder the items; by default it returns them unchanged.
     */
    protected List<? extends ILibraryItem> resolveLibraryItems(List<? extends ILibraryItem> src) {
        return src;
    }

    @Override
    public void onHolderClicked(View view, XViewHolder holder) {
        if (holder instanceof LibraryItemViewHolder) {
            // The thumb view opens the action menu, and any other clicked view id opens the detail
            // screen.
            switch (view.getId()) {
                case R.id.iv_thumb:
                    // The adapter position becomes the action index that the handleAction* methods
                    // later resolve through getItemAt.
                    showActions(((LibraryItemViewHolder) holder).getMenuAnchorView(), buildActionItems((ILibraryItem) holder.getItemData()), holder.getAdapterPosition(), this);
                    break;
                default:
                    openDetail((LibraryItemViewHolder) holder);
                    break;
            }
        }
    }

    protected void openDetail(LibraryItemViewHolder holder) {
        String transitionName = getString(R.string.iv_thumb);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), holder.getIvThumb(), transitionName);
        // The holder's data must be a LibraryItem for this cast to succeed.
        openDetailActivity((LibraryItem) holder.getItemData(), options.toBundle());
    }

    @Override
    public List<ActionItem> buildActionItems(ILibraryItem selectedItem) {
        // Callers must pass a LibraryItem or null. A null selection returns null instead of a
        // menu.
        LibraryItem libraryItem = (LibraryItem) selectedItem;
        if (libraryItem == null) {
            return null;
        }
        // A single circle drawable, sized from a dimension and tinted with the theme accent
        // colour, is shared by every entry.
        Drawable indicator = ViewHelper.createCircleDrawable(getResources().getDimensionPixelSize(R.dimen.menu_indicator_size), XThemeManager.getInstance().getTheme().getAccentColor());
        List<ActionItem> actionItems = new ArrayList<>();
        // The ids are grouped by tens (1-3 playback, 10-11 playlist, 20 artist, 30-40 info and
        // remove), and the entries with id -1, no icon and empty text sit between the groups. With
        // both hooks false the menu has 8 entries; with both true it has 11.
        actionItems.add(new ActionItem(1, indicator, getString(R.string.play)));
        actionItems.add(new ActionItem(2, indicator, getString(R.string.play_next)));
        actionItems.add(new ActionItem(3, indicator, getString(R.string.enqueue)));
        actionItems.add(new ActionItem(-1, 0, ""));
        actionItems.add(new ActionItem(10, indicator, getString(R.string.add_to_playlist)));
        if (canMergeToPlaylist()) {
            actionItems.add(new ActionItem(11, indicator, getString(R.string.merge_to_playlist)));
        }
        actionItems.add(new ActionItem(-1, 0, ""));
        if (canGoToArtist()) {
            actionItems.add(new ActionItem(20, indicator, getString(R.string.go_to_artist)));
            actionItems.add(new ActionItem(-1, 0, ""));
        }
        actionItems.add(new ActionItem(30, indicator, getString(R.string.info)));
        actionItems.add(new ActionItem(40, indicator, getString(R.string.remove)));

        return actionItems;
    }

    /**
     * Defaults to false; AllAlbumFragment overrides it to add the artist entry and its following
     * -1 entry.
     */
    protected boolean canGoToArtist() {
        return false;
    }

    protected boolean canMergeToPlaylist() {
        return false;
    }

    public IAdaptableItem getItemAt(int fromIndex) {
        // Returns null before an adapter exists. The instanceof checks in the handlers are false
        // for null, so nothing is requested in that case.
        return mAdapter == null ? null : mAdapter.getItemAt(fromIndex);
    }

    @Override
    protected void handleActionPlay(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        if (baseItem instanceof ILibraryItem) {
            requestActionPlay((ILibraryItem) baseItem);
        }
    }

    @Override
    protected void handleActionPlayNext(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        if (baseItem instanceof ILibraryItem) {
            requestActionPlayNext((ILibraryItem) baseItem);
        }
    }

    @Override
    protected void handleActionInfo(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        if (baseItem instanceof ILibraryItem) {
            requestActionInfo((ILibraryItem) baseItem);
        }
    }

    @Override
    protected void handleActionAddToPlaylist(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        if (baseItem instanceof ILibraryItem) {
            requestActionAddToPlaylist((ILibraryItem) baseItem);
        }
    }

    @Override
    protected void handleActionRemove(final int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        if (baseItem instanceof ILibraryItem) {
            final ILibraryItem libraryItem = (ILibraryItem) baseItem;
            // The message is built now, but nothing is deleted until the user confirms.
            CharSequence message = getRemoveMessage(libraryItem);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index is captured when the dialog opens. If the list changes before the
                    // user confirms, onDeleteLibrarySuccess detects it by comparing the item at
                    // that index.
                    startDeleteLibraryItem(fromIndex, libraryItem);
                }
            });
        }
    }

    protected CharSequence getRemoveMessage(ILibraryItem libraryItem) {
        // The plural form is chosen by the item's song count, and then the name and count are
        // formatted in. The result is parsed as HTML, so the resource can carry markup.
        String format = getResources().getQuantityString(R.plurals.msg_delete_library_item, libraryItem.getCount());
        format = String.format(format, libraryItem.getName(), libraryItem.getCount());
        return Html.fromHtml(format);
    }

    protected void startDeleteLibraryItem(final int index, final ILibraryItem libraryItem) {
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            // AsyncTask does not run onPostExecute for a cancelled task, so the earlier delete's
            // result callbacks are skipped.
            mLoaderTask.cancel(true);
        }
        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The primitive result is boxed to a Boolean and reaches onPostExecute as an
                // Object.
                return deleteLibrary(libraryItem);
            }

            @Override
            protected void onPostExecute(Object o) {
                // If the fragment is detached, the result is dropped and mLoaderTask is left set.
                if (isAdded()) {
                    Boolean deleteSuccess = (Boolean) o;
                    if (deleteSuccess != null && deleteSuccess) {
                        onDeleteLibrarySuccess(libraryItem, index);
                    } else {
                        onDeleteLibraryFailed(libraryItem, index);
                    }
                    mLoaderTask = null;
                }
            }
        };
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing on the default serial executor.
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @WorkerThread
    protected boolean deleteLibrary(ILibraryItem libraryItem) {
        if (libraryItem != null) {
            SongDB songDB = DBAccess.getInstance().getSongDB();
            if (songDB != null) {
                // The songs are read before the rows go, and leave the queue only once they have.
                List<? extends Song> delSongs = libraryItem.getSongs();
                // Returns the number of rows removed; 0 means nothing was deleted.
                int rowDel = songDB.removeLibraryItem(libraryItem);
                Log.e("xxx", rowDel + " tracks from " + libraryItem.getName() + " has been deleted");
                // The queue is only touched when rows were actually removed and Util.isListValid
                // accepts the song list.
                if (rowDel > 0 && Util.isListValid(delSongs)) {
                    Log.e("xxx", "Now playing count before removing: " + SongManager.getInstance().getCount());
                    SongManager.getInstance().removeSongs(delSongs);
                    Log.e("xxx", "Now playing count after removing: " + SongManager.getInstance().getCount());
                }
                // Reports success only when at least one row was removed.
                return rowDel > 0;
            }
        }
        return false;
    }

    @UiThread
    protected void onDeleteLibrarySuccess(ILibraryItem libraryItem, int index) {
        String s = getString(R.string.msg_delete_library_item_success, libraryItem.getName());
        showLongSnackBar(Html.fromHtml(s));
        // The index may be stale by now. If the row still holds the deleted item, only that row is
        // removed; otherwise the whole list is reloaded. For example, if position 4 now holds a
        // different album, a full reload runs.
        if (libraryItem.equals(getItemAt(index))) {
            mAdapter.removeItem(index);
        } else {
            startLoadingData();
        }
        // This runs after the list update, because removeSongs may have changed the now-playing
        // queue.
        recheckNowPlayingAfterDeleting();
    }

    @UiThread
    protected void onDeleteLibraryFailed(ILibraryItem libraryItem, int index) {
        String s = getString(R.string.msg_delete_library_item_failed, libraryItem.getName());
        showPinnedSnackBar(Html.fromHtml(s), null);
    }

    protected void recheckNowPlayingAfterDeleting() {
        notifyNowPlayingChanged();
        // When the helper reports play-after-loaded, playback restarts at SongManager's current
        // index within the updated queue.
        boolean isPlayingQueueSong = NowPlayingHelper.getInstance().isPlayAfterLoaded();
        if (isPlayingQueueSong) {
            play(SongManager.getInstance().getCurrentSongIndex(), true, true);
        }
    }

    @Override
    protected void handleActionEnqueue(int fromIndex) {
        IAdaptableItem baseItem = getItemAt(fromIndex);
        // This handler requires a concrete LibraryItem, while the other handlers here accept any
        // ILibraryItem.
        if (baseItem instanceof LibraryItem) {
            requestActionEnqueue((ILibraryItem) baseItem);
        }
    }

    /**
     * Runs through onLoadLibraryData. Implementations here return null when no database is
     * available.
     */
    protected abstract List<? extends ILibraryItem> loadLibraryItems();
}
