/*
 * A base library tab that loads its data on a background thread, shows it or an empty state, and
 * sends item action menus to per-action hooks that subclasses fill in. onCreate reads the
 * LibraryItem from the arguments, onActivityCreated starts the load, and the result is handed to
 * onLibraryDataLoaded on the main thread. Loading runs onLoadLibraryData and then
 * onResolveLibraryData, and the result is stored in mLibraryItemData for subclasses. Playlist
 * changes go to the parent LibraryFragment, and action menus and detail screens go through the
 * host activity.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.dialog.OnPlaylistChanged;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;

import java.util.List;

public class LibraryItemDataFragment extends BasePlayerFragment
        implements XViewHolder.OnViewHolderClickListener,
        OnActionItemClickListener,
        OnPlaylistChanged {
    /**
     * Set through setType, which initVars calls with getType(), so a subclass that overrides
     * getType has its value stored here.
     */
    private int mType;
    protected LibraryItem mLibraryItem;
    protected LibraryItemData mLibraryItemData;

    /**
     * The running load, if any. It is cleared only when a result is delivered to an added
     * fragment.
     */
    private AsyncTask<Void, Void, LibraryItemData> mLoader;

    public LibraryItemDataFragment() {
        super();
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mLibraryItem = bundle.getParcelable("com.jallevia.app.x.intent.data.library_item");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initVars();
        // Subclasses return false to delay the load, for example until their tab is shown, and
        // then call startLoadingData themselves.
        if (canLoadDataWhenActivityCreated()) {
            startLoadingData();
        }
    }

    protected boolean canLoadDataWhenActivityCreated() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops onPostExecute from running, so a late result never touches a destroyed
        // fragment.
        if (mLoader != null) {
            mLoader.cancel(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initVars() {
        setType(getType());
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setupViews() {

    }

    /**
     * Only one load is kept at a time. A new call cancels the previous task, if it is not already
     * cancelled, and starts a fresh one on the thread pool, so loads from different fragments run
     * in parallel.
     */
    protected void startLoadingData() {
        if (mLoader != null && !mLoader.isCancelled()) {
            mLoader.cancel(true);
        }

        mLoader = new AsyncTask<Void, Void, LibraryItemData>() {

            @Override
            protected LibraryItemData doInBackground(Void... params) {
                // Both hooks run off the main thread, so subclasses must not touch views in them.
                // The resolve step can post-process or replace what was loaded.
                LibraryItemData data = onLoadLibraryData();
                return onResolveLibraryData(data);
            }

            @Override
            protected void onPostExecute(LibraryItemData data) {
                // A result that arrives after the fragment is detached is dropped, and
                // mLibraryItemData keeps its old value.
                if (!isAdded()) {
                    return;
                }

                mLibraryItemData = data;
                onLibraryDataLoaded(data);

                mLoader = null;
            }
        };
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected LibraryItemData onLoadLibraryData() {
        return null;
    }

    protected LibraryItemData onResolveLibraryData(LibraryItemData data) {
        return data;
    }

    /**
     * A null result and a result without data both lead to showEmpty. fillData is reached only
     * with usable data.
     */
    protected void onLibraryDataLoaded(LibraryItemData data) {
        if (data != null && data.hasData()) {
            fillData(data);
        } else {
            showEmpty();
        }
    }

    protected void fillData(LibraryItemData data) {

    }

    protected void showEmpty() {

    }

    public void forceRebindData() {

    }

    public void onLibraryTabSelected() {

    }

    public void onUnselected() {

    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    @Override
    public void onHolderClicked(View view, XViewHolder holder) {

    }

    @Override
    public void onPlaylistChanged() {

    }

    /**
     * Does nothing when the parent is not a LibraryFragment, for example when this fragment is
     * hosted directly by an activity.
     */
    protected void notifyPlaylistChanged() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).notifyPlaylistChanged();
        }
    }

    /**
     * The activity starts the detail screen, not the fragment, so the result arrives in the
     * activity under RQC_OPEN_DETAIL. The fragment must be attached, because getActivity() is
     * dereferenced.
     */
    protected void openDetailActivity(LibraryItem libraryItem, Bundle options) {
        Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", libraryItem);
        getActivity().startActivityForResult(intent,
                BasePlayerActivity.RQC_OPEN_DETAIL, options);
    }

    public void showActions(View view, List<ActionItem> items, int fromIndex, OnActionItemClickListener listener) {
        // When the host is not a BasePlayerActivity, no menu is shown and the listener is never
        // called.
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).showActions(view, items, fromIndex, listener);
        }
    }

    @Override
    public void onActionItemClicked(int fromIndex, ActionItem item) {
        // A null item and an id with no case are both ignored. fromIndex is passed unchanged to
        // the matching handler.
        if (item == null) {
            return;
        }

        switch (item.getId()) {
            case 1: {
                handleActionPlay(fromIndex);
                break;
            }
            case 2: {
                handleActionPlayNext(fromIndex);
                break;
            }
            case 4: {
                handleActionPlayThisList(fromIndex);
                break;
            }
            case 3: {
                handleActionEnqueue(fromIndex);
                break;
            }
            case 21: {
                handleActionGoToAlbum(fromIndex);
                break;
            }
            case 20: {
                handleActionGoToArtist(fromIndex);
                break;
            }

            case 22: {
                handleActionGoToFolder(fromIndex);
                break;
            }

            case 50: {
                handleActionSend(fromIndex);
                break;
            }

            case 60: {
                handleActionSetSongAsRingtone(fromIndex);
                break;
            }

            case 30: {
                handleActionInfo(fromIndex);
                break;
            }

            case 10: {
                handleActionAddToPlaylist(fromIndex);
                break;
            }

            case 11: {
                handleActionMergeToPlaylist(fromIndex);
                break;
            }

            case 40: {
                handleActionRemove(fromIndex);
                break;
            }
            default:
                break;
        }
    }

    /**
     * This and the handlers below are empty hooks. A subclass overrides only the actions that its
     * rows offer.
     */
    protected void handleActionPlay(int fromIndex) {

    }

    protected void handleActionPlayNext(int fromIndex) {

    }

    protected void handleActionPlayThisList(int fromIndex) {

    }

    protected void handleActionEnqueue(int fromIndex) {

    }

    protected void handleActionGoToArtist(int position) {

    }

    protected void handleActionGoToAlbum(int position) {

    }

    protected void handleActionGoToFolder(int position) {

    }

    protected void handleActionSend(int fromIndex) {

    }

    protected void handleActionSetSongAsRingtone(int fromIndex) {

    }

    protected void handleActionInfo(int fromIndex) {

    }

    protected void handleActionAddToPlaylist(int fromIndex) {

    }
    protected void handleActionMergeToPlaylist(int fromIndex) {

    }

    protected void handleActionRemove(int fromIndex) {

    }
}
