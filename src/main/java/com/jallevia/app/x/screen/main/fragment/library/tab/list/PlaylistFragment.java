/*
 * Lists saved playlists from PlayListDB under a header that shows their count and a button to
 * create one. The button opens CreatePlaylistDialog, which calls back onPlaylistChanged on this
 * fragment, and that reloads the list. Deleting asks with an HTML-formatted message, removes the
 * playlist from the database and, when no playlist is left, switches to the empty state. Rows use
 * the PLAYLIST_MEDIUM view type, and merge-to-playlist is turned on.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.PlayListDB;
import com.jallevia.app.x.dialog.CreatePlaylistDialog;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

import java.util.List;

public class PlaylistFragment extends LibraryItemFragment {
    private View        mViewHeader;
    private TextView    mTvStatus;
    private ImageButton mIbCreate;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mViewHeader = findViewById(R.id.layout_header);
        mTvStatus = (TextView) findViewById(R.id.tv_count);
        mIbCreate = (ImageButton) findViewById(R.id.ib_add);

        mIbCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatePlaylistDialog dialog = new CreatePlaylistDialog();
                // The dialog reports back through this fragment's onPlaylistChanged, which reloads
                // the list.
                dialog.setOnPlaylistChanged(PlaylistFragment.this);
                dialog.show(getChildFragmentManager(), "CreatePlaylistDialog");
            }
        });
    }

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_no_playlist);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        // A null theme leaves the header, count text and create button as they were.
        if (theme != null) {
            mViewHeader.setBackgroundColor(theme.getBackgroundColor());
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), new TextView[]{mTvStatus});
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbCreate);
        }
    }

    @Override
    protected List<? extends LibraryItem> loadLibraryItems() {
        PlayListDB playListDB = DBAccess.getInstance().getPlayListDB();
        // With no PlayListDB available the loader returns null.
        return playListDB != null ? playListDB.getPlaylists() : null;
    }

    @Override
    protected void fillData(LibraryItemData libraryItemData) {
        super.fillData(libraryItemData);
        // getQuantityString picks the plural form for the count, and String.format then puts the
        // same count into that text.
        mTvStatus.setText(String.format(getResources().getQuantityString(R.plurals.playlist_count_, libraryItemData.getCount()), libraryItemData.getCount()));
        mTvStatus.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showEmpty() {
        super.showEmpty();
        // In the empty state the count line is cleared and removed from the layout.
        mTvStatus.setText(null);
        mTvStatus.setVisibility(View.GONE);
    }

    @Override
    public int getDefaultViewType() {
        // This override is what initVars stores in mDefaultViewType, so every playlist row gets
        // this type.
        return ViewType.PLAYLIST_MEDIUM;
    }

    @Override
    public void onPlaylistChanged() {
        startLoadingData();
    }

    @Override
    protected boolean canMergeToPlaylist() {
        return true;
    }

    @Override
    protected void handleActionMergeToPlaylist(int index) {
        if (mAdapter != null) {
            IAdaptableItem item = mAdapter.getItemAt(index);
            // Only LibraryItem rows can be merged; any other row at that index is ignored.
            if (item instanceof LibraryItem) {
                requestActionMergeToPlaylist((ILibraryItem) item);
            }
        }
    }

    @Override
    protected CharSequence getRemoveMessage(ILibraryItem libraryItem) {
        String raw = getString(R.string.msg_delete_playlist, libraryItem.getName());
        // The playlist name goes into the string resource, which is then parsed as HTML so its
        // markup is rendered.
        return Html.fromHtml(raw);
    }

    @Override
    protected boolean deleteLibrary(ILibraryItem item) {
        boolean removed = false;
        // Anything that is not a Playlist is reported as not removed; a Playlist counts as removed
        // only when removePlaylist returns more than zero.
        if (item instanceof Playlist) {
            PlayListDB playListDB = DBAccess.getInstance().getPlayListDB();
            int result = playListDB.removePlaylist((Playlist)item);

            if (result > 0) {
                removed = true;
            }
        }

        return removed;
    }

    @Override
    protected void onDeleteLibrarySuccess(ILibraryItem libraryItem, int index) {
        super.onDeleteLibrarySuccess(libraryItem, index);
        // Once the last playlist is gone, the empty state is shown so the count header is hidden.
        if (mAdapter.hasEmptyOnly()) {
            showEmpty();
        }
    }
}
