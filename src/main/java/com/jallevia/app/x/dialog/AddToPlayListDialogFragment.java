/*
 * Lets the user pick a playlist to receive the songs of the library item passed in the arguments,
 * or to absorb a whole playlist in a merge. onCreate reads the item and the clear flag.
 * onActivityCreated then either dismisses, when there is no item, or loads the playlists on a
 * background thread. Tapping a row opens a confirmation dialog hosted by BaseActivity, and only
 * that dialog's listener starts the database write. After the write the result shows as a
 * snackbar, the optional OnPlaylistChanged listener is told and the dialog closes, while creating
 * a playlist from here reloads the list through this class's own onPlaylistChanged.
 */
package com.jallevia.app.x.dialog;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.XAdapter;
import com.jallevia.app.x.adapter.holder.PlaylistViewHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.PlayListDB;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

import java.util.Iterator;
import java.util.List;

public class AddToPlayListDialogFragment extends BaseDialogFragment implements XViewHolder.OnViewHolderClickListener,
        OnPlaylistChanged {
    public static final String INTENT_DATA_CLEAR_OLD_LIBRARY_ITEM = "clear_old_data";

    public final static String TAG = "AddToPlayListDialogFragment";

    private XAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private View mIbCreate;
    private TextView mTvTitle;

    /**
     * Item whose songs are copied; it is also the playlist left out of the choices and, in a
     * merge, the playlist deleted afterwards. When it is null the dialog dismisses itself once the
     * activity exists.
     */
    private ILibraryItem mILibraryItem;
    /**
     * Outside listener told after every finished add that arrives while the fragment is attached,
     * just before the dialog dismisses.
     */
    private OnPlaylistChanged mPlaylistChanged;

    /**
     * Argument flag that turns the add into a merge only together with a Playlist item, though the
     * confirmation text adds the deletion warning whenever it is set for a LibraryItem.
     */
    private boolean mClearOldLibraryItem;

    public void setPlaylistChanged(OnPlaylistChanged playlistChanged) {
        mPlaylistChanged = playlistChanged;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mILibraryItem = bundle.getParcelable(Constant.INTENT_DATA_LIBRARY_ITEM);
            mClearOldLibraryItem = bundle.getBoolean(INTENT_DATA_CLEAR_OLD_LIBRARY_ITEM);
        }
    }

    @Override public int getLayoutId() {
        return R.layout.dialog_add_to_playlist;
    }

    @Override protected void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new XAdapter();
        mAdapter.setOnViewHolderClickListener(this);
        // The empty-list text depends on merge mode, so the flag must already be read in onCreate,
        // which runs before the views are built.
        if (isPlaylistMerge()) {
            mAdapter.setEmptyItem(new XEmptyItem(getString(R.string.no_playlist_to_merge)));
        } else {
            mAdapter.setEmptyItem(new XEmptyItem(getString(R.string.no_playlist_to_add)));
        }
        mRecyclerView.setAdapter(mAdapter);
        mIbCreate = findViewById(R.id.ib_create);
        if (mIbCreate != null) {
            mIbCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPlaylist();
                }
            });
        }
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            // The header takes the dialog title color, and the title text uses the theme color
            // meant for text drawn on the primary color.
            View headerView = findViewById(R.id.layout_header);
            if (headerView != null) {
                XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogTitleColor(), headerView);
            }
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbCreate);
            XThemeManager.getInstance().applyThemeForTextViews(
                                                              theme.getTextUsedWithPrimaryColor(),
                                                              mTvTitle);

        }
    }

    @Override protected void setupViews() {

    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the fragment's
        // state has been saved.
        if (mILibraryItem == null) {
            dismissAllowingStateLoss();
        } else {
            startLoadingData();
        }
    }

    private boolean isPlaylistMerge() {
        return mClearOldLibraryItem && (mILibraryItem instanceof Playlist);
    }

    /**
     * Called from onActivityCreated and again from onPlaylistChanged; each call reads all
     * playlists anew and replaces the adapter's items with them.
     */
    private void startLoadingData() {

        new AsyncTask<Void, Void, List<Playlist>>() {
            @Override protected List<Playlist> doInBackground(Void... params) {
                PlayListDB db = DBAccess.getInstance().getPlayListDB();
                List<Playlist> result = null;
                // Without a database the result stays null and is handed to the adapter as is.
                if (db != null) {
                    result = db.getPlaylists();
                    // a playlist can't be added to itself, so leave it out of the choices
                    if (mILibraryItem instanceof Playlist) {
                        Iterator<Playlist> iterator = result.iterator();
                        while(iterator.hasNext()) {
                            Playlist curPlaylist = iterator.next();
                            if(curPlaylist.equals(mILibraryItem)) {
                                result.remove(curPlaylist);
                                // The match is removed through the list, not the iterator, so the
                                // loop must stop here, because advancing the iterator after that
                                // removal would throw ConcurrentModificationException. Only the
                                // first equal playlist is dropped.
                                break;
                            }
                        }
                    }
                }
                return result;
            }

            @Override protected void onPostExecute(List<Playlist> result) {
                mAdapter.setItems(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override public void onHolderClicked(View v, XViewHolder holder) {
        if (holder instanceof PlaylistViewHolder) {
            showConfirmDialog((Playlist) holder.getItemData());
        }
    }

    /**
     * Shows nothing unless the host is a BaseActivity, since that activity owns the confirmation
     * dialog.
     */
    private void showConfirmDialog(Playlist playlist) {

        if (getActivity() instanceof BaseActivity) {
            String mes = null;
            // A song gets a single-item message with the song and playlist names. Another library
            // item picks a plural form by getCount(): a count of 3 selects the locale's plural
            // form for 3, then the count, item name and playlist name are formatted into it.
            if (mILibraryItem instanceof Song) {
                mes = getString(R.string.msg_confirm_add_to_playlist_song, mILibraryItem.getName(), playlist.getName());
            } else if (mILibraryItem instanceof LibraryItem) {
                String rawStr = getResources().getQuantityString(R.plurals.msg_confirm_add_to_playlist_library_item,
                                                                           mILibraryItem.getCount());
                // For a merge, a second paragraph warns that the source playlist will be deleted.
                // It is joined with HTML line breaks because the text is parsed with Html.fromHtml
                // below, and a percent sign of the name is doubled as it is formatted once more.
                if (mClearOldLibraryItem) {
                    rawStr = rawStr + "<br><br>" + getString(R.string.msg_delete_playlist_also, mILibraryItem.getName()).replace("%", "%%");
                }
                mes = String.format(rawStr,
                                   mILibraryItem.getCount(),
                                   mILibraryItem.getName(),
                                   playlist.getName());
            }
            CharSequence msg = Html.fromHtml(mes);
            ((BaseActivity) getActivity()).showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    addToPlaylist(playlist);
                }
            });
        }

    }

    /**
     * The songs are read and copied before a merged source is removed, so they are taken while
     * that playlist still exists. r stays null when no database is available, which leads to the
     * failure message.
     */
    private void addToPlaylist(final Playlist playlist) {

        new AsyncTask<Void, Void, DBResultItem>() {
            @Override protected DBResultItem doInBackground(Void... params) {
                PlayListDB db = DBAccess.getInstance().getPlayListDB();
                DBResultItem r = null;
                if (db != null) {
                    r = db.addToPlaylist(mILibraryItem.getSongs(), playlist);
                    if (isPlaylistMerge()) {
                        int playlistDeleted = db.removePlaylist((Playlist) mILibraryItem);
                        Log.e("xxx", "Merge playlist done. " + playlistDeleted + " tracks from the " + mILibraryItem.getName() + " has been removed");
                    }
                }

                return r;
            }

            @Override protected void onPostExecute(DBResultItem r) {
                // Results that arrive after the fragment has left its activity are dropped, with
                // no snackbar, listener call or dismissal, since getActivity and getString need an
                // attached fragment.
                if (isAdded()) {
                    if (getActivity() instanceof BaseActivity) {
                        CharSequence msg = null;
                        if (r != null) {
                            msg = mILibraryItem.getAddedMessage(getActivity(),
                                                                   r,
                                                                   playlist);
                        } else {
                            msg = getString(R.string.msg_add_to_playlist_failed);
                        }
                        ((BaseActivity) getActivity()).showLongSnackBar(msg);
                    }
                    if (mPlaylistChanged != null) {
                        mPlaylistChanged.onPlaylistChanged();
                    }
                    dismissAllowingStateLoss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The create dialog is a child fragment that reports back to this class, so a newly created
     * playlist appears through a reload of the list.
     */
    public void createPlaylist() {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        dialog.setOnPlaylistChanged(this);
        dialog.show(getChildFragmentManager(), "CreatePlaylistDialog");
    }

    @Override public void onPlaylistChanged() {
        startLoadingData();
    }
}
