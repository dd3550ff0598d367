/*
 * Lists genres from SongDB in the medium genre layout and shows a genre-specific message when the
 * list is empty.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;

import java.util.List;

public class AllGenreFragment extends LibraryItemFragment {

    @Override
    protected String getEmptyString() {
        return getString(R.string.msg_no_genre);
    }

    @Override
    protected List<LibraryItem> loadLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        if (songDB != null) {
            return songDB.getGenres();
        }
        // With no database this returns null, which the base class passes through as the item
        // list.
        return null;
    }

    @Override
    public int getDefaultViewType() {
        return ViewType.GENRE_MEDIUM;
    }

    private void openGenreDetail(View sharedView, LibraryItem libraryItem) {
    }
}
