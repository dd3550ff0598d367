/*
 * Lists a library item's songs from items pushed in from outside rather than loaded here. The
 * parent's own loading runs only if a subclass enables it, and loadLibraryItems yields nothing.
 * Callers pass a list to setItems, which sorts it by the saved sort setting and hands it on as
 * loaded data. A sort change re-feeds the adapter's current items through the same path. Shortcuts
 * that would lead back to the item's own album, artist or folder are hidden.
 */
package com.jallevia.app.x.screen.library.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.SongsFragment;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SongByLibraryItemFragment extends SongsFragment {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Placed by the detail screen's layout without arguments: its library item comes from the
    // screen's intent.
    if (getArguments() == null) {
      setArguments(getActivity().getIntent().getExtras());
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_detail_library_list_header_bottom;
  }

  @Override
  protected void startLoadingData() {
    if (useLoadingDataBehavior()) {
      super.startLoadingData();
    }
  }

  /**
   * Subclass hook: returning true brings back the parent's data loading; with false,
   * startLoadingData does nothing.
   */
  protected boolean useLoadingDataBehavior() {
    return false;
  }

  @Override
  protected List<? extends ILibraryItem> loadLibraryItems() {
    return null;
  }

  public void setItems(List<? extends ILibraryItem> items) {
    LibraryItemData data = new LibraryItemData();
    data.setItems(applySortMode(items));

    onLibraryDataLoaded(data);
  }

  /**
   * Sorts the given list in place and returns that same list. The sort mode is read from Setting
   * on every comparison. A list that Util.isListValid rejects is returned untouched.
   */
  private List<? extends ILibraryItem> applySortMode(List<? extends ILibraryItem> items) {
    if (canSort() && Util.isListValid(items)) {
      Collections.sort(items, new Comparator<ILibraryItem>() {
        @Override
        public int compare(ILibraryItem i1, ILibraryItem i2) {
          int sort = Setting.getInstance().getSort();
          return i1.compare(i2, sort);
        }
      });
    }

    return items;
  }

  @Override
  protected boolean canGoToAlbum() {
    // Album items hide the album and artist shortcuts.
    return mLibraryItem != null && mLibraryItem.getType() != LibraryItem.TYPE_ALBUM;
  }

  @Override
  protected boolean canGoToArtist() {
    return mLibraryItem != null && mLibraryItem.getType() != LibraryItem.TYPE_ALBUM;
  }

  @Override
  protected boolean canGoToFolder() {
    // Folder items hide the folder shortcut.
    return mLibraryItem != null && mLibraryItem.getType() != LibraryItem.TYPE_FOLDER;
  }

  @Override
  public boolean canSort() {
    return true;
  }

  @Override
  public void onSortChanged(int sort) {
    super.onSortChanged(sort);

    // Copies the adapter's items into a new list, so the sort works on that copy rather than on
    // the adapter's own list. When the adapter holds no valid list, nothing is reloaded.
    List<ILibraryItem> items = new ArrayList<>();
    if (Util.isListValid((mAdapter.getItems()))) {
      items.addAll((Collection<? extends ILibraryItem>) mAdapter.getItems());
      setItems(items);
    }
  }
}
