/*
 * Lists artists from SongDB in the medium artist layout. Tapping a row opens ArtistActivity
 * instead of the base detail screen, passing the item as an extra and animating the row's
 * thumbnail as a shared element.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.holder.LibraryItemViewHolder;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;

import java.util.List;

public class AllArtistFragment extends LibraryItemFragment {

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_no_artist);
    }

    @Override
    protected List<LibraryItem> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        if (songDB != null) {
            return songDB.getArtists();
        }
        return null;
    }

    @Override
    public int getDefaultViewType() {
        return ViewType.ARTIST_MEDIUM;
    }

    @Override
    protected void openDetail(LibraryItemViewHolder holder) {
        // The holder's data is cast to LibraryItem, so rows in this list must carry LibraryItem
        // data.
        openArtistDetail(holder.getIvThumb(), (LibraryItem) holder.getItemData());
    }

    private void openArtistDetail(View sharedView, LibraryItem libraryItem) {
        // The transition name must match the one the destination view uses for the animation to
        // connect.
        String transitionName = getString(R.string.iv_thumb);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedView, transitionName);
        Intent intent = new Intent(getActivity(), ArtistActivity.class);
        // This is the same extra key that CoverFlowItemFragment reads from its arguments.
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", libraryItem);
        startActivity(intent, options.toBundle());
    }
}
