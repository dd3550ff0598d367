/*
 * Backs a RecyclerView with one list of IAdaptableItem rows. Each row names its own view type, and
 * onCreateViewHolder maps that type to a holder class and layout. The list is created lazily and
 * can hold a single XEmptyItem placeholder when there is nothing to show; makeListFine inserts it
 * and hasEmptyOnly detects it. Public mutators such as setItems, addItems, moveItem and removeItem
 * change mItems and then send the matching RecyclerView notification. clearOnly and makeListFine
 * change the list without notifying and leave that to their callers.
 */
package com.jallevia.app.x.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.holder.AlbumViewHolder;
import com.jallevia.app.x.adapter.holder.ArtistViewHolder;
import com.jallevia.app.x.adapter.holder.EmptyViewHolder;
import com.jallevia.app.x.adapter.holder.FolderMediumViewHolder;
import com.jallevia.app.x.adapter.holder.GenreViewHolder;
import com.jallevia.app.x.adapter.holder.MusicFolderHolder;
import com.jallevia.app.x.adapter.holder.PlaylistViewHolder;
import com.jallevia.app.x.adapter.holder.SongMediumViewHolder;
import com.jallevia.app.x.adapter.holder.SongSmallViewHolder;
import com.jallevia.app.x.adapter.holder.ThemeColorCircleHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XAdapter extends RecyclerView.Adapter<XViewHolder> {
    /**
     * Stays null until makeListValid creates it; getItemCount reports 0 while it is null.
     */
    private List<IAdaptableItem> mItems;
    /**
     * Placeholder reused by makeListFine, which creates it through createEmptyItem if none was
     * set.
     */
    private XEmptyItem mEmptyItem;
    private XViewHolder.OnViewHolderClickListener mHolderClickListener;

    /**
     * Holders receive the listener when they are built, so set it before the list first binds;
     * holders already built are not given a later value.
     */
    public void setOnViewHolderClickListener(XViewHolder.OnViewHolderClickListener event){
        mHolderClickListener = event;
    }

    public XViewHolder.OnViewHolderClickListener getHolderClickListener() {
        return mHolderClickListener;
    }

    @Override
    public XViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        XViewHolder viewHolder = null;

        // SONG_SMALL and SONG_WRAP_SMALL share one holder class and layout.
        switch (viewType) {
            case ViewType.SONG_SMALL:
            case ViewType.SONG_WRAP_SMALL:
                // Inflating against parent with attachToRoot false gives the row the parent's
                // layout params and leaves attaching it to RecyclerView.
                viewHolder = new SongSmallViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_song_small, parent, false));
                break;
            case ViewType.SONG_MEDIUM:
                viewHolder = new SongMediumViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_song_medium, parent, false));
                break;
            case ViewType.FOLDER_MEDIUM:
                viewHolder = new FolderMediumViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_folder_medium, parent, false));
                break;
            case ViewType.ARTIST_MEDIUM:
                viewHolder = new ArtistViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_artist, parent, false));
                break;
            case ViewType.GENRE_MEDIUM:
                viewHolder = new GenreViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_genre, parent, false));
                break;
            case ViewType.ALBUM_GRID:
                viewHolder = new AlbumViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_album, parent, false));
                break;
            case ViewType.PLAYLIST_MEDIUM:
                viewHolder = new PlaylistViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_playlist, parent, false));
                break;
            case ViewType.THEME_COLOR_CIRCLE:
                viewHolder = new ThemeColorCircleHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_theme_color_circle, parent, false));
                break;
            case ViewType.MUSIC_FOLDER:
                viewHolder = new MusicFolderHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_music_folder, parent, false));
                break;
            case ViewType.EMPTY:
                viewHolder = new EmptyViewHolder(mHolderClickListener,
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_empty, parent, false));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(XViewHolder holder, int position) {
        holder.setItemData(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getViewType();
    }

    @Override
    public void onViewRecycled(XViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onViewRecycled();
    }

    /**
     * setItems, addItems and makeListFine call this before they touch the list.
     */
    private void makeListValid() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
    }

    /**
     * Sends no notification; clearItems and setItems notify afterwards.
     */
    public void clearOnly() {
        if (Util.isListValid(mItems)) {
            mItems.clear();
        }
    }


    public void clearItems() {
        clearOnly();
        notifyDataSetChanged();
    }

    public XEmptyItem createEmptyItem(String msg) {
        return new XEmptyItem(msg);
    }

    public void setEmptyItem(XEmptyItem emptyItem) {
        mEmptyItem = emptyItem;
    }

    /**
     * Sends no notification, so every caller follows it with notifyDataSetChanged or
     * notifyItemInserted.
     */
    public void makeListFine() {
        makeListValid();

        if (mItems.size() < 1) {
            if (mEmptyItem == null) {
                mEmptyItem = createEmptyItem("");
            }
            mItems.add(mEmptyItem);
        }
    }

    /**
     * Replaces the contents by copying the elements into mItems, so later changes to the argument
     * list are not seen. When Util.isListValid rejects the argument, only the placeholder remains,
     * and one full refresh covers both cases.
     */
    public void setItems(List<? extends IAdaptableItem> items) {
        makeListValid();
        clearOnly();

        if (Util.isListValid(items)) {
            mItems.addAll(items);
        } else {
            makeListFine();
        }

        notifyDataSetChanged();
    }

    /**
     * Example: 4 rows plus 3 new items gives notifyItemRangeInserted(4, 3) for positions 4 to 6.
     */
    public void addItems(List<? extends IAdaptableItem> items) {
        makeListValid();

        if (Util.isListValid(items)) {
            // The range is reported from the old size, where the new items start.
            int curSize = mItems.size();
            int count = items.size();
            mItems.addAll(items);
            notifyItemRangeInserted(curSize, count);
        } else {
            // Rejected input adds the placeholder only if the list is empty, and a full refresh is
            // sent either way.
            makeListFine();
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts after the row at index, not at it: with 5 rows and index 2 the new items start at
     * position 3. An index outside 0 to size-1, such as -1 or 5, falls back to appending.
     */
    public void addItems(List<? extends IAdaptableItem> items, int index) {
        makeListValid();

        if (index >= 0 && index < mItems.size()) {
            if (Util.isListValid(items)) {
                int count = items.size();
                mItems.addAll(index+1, items);
                notifyItemRangeInserted(index + 1, count);
            } else {
                makeListFine();
                notifyDataSetChanged();
            }
        } else {
            addItems(items);
        }
    }

    public void notifyItemChanged(IAdaptableItem item) {
        // Only the first equal row is refreshed; a row not in the list is ignored.
        int index = findItemIndex(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * Linear scan using the argument's equals. Returns -1 for a null item, for a list that
     * Util.isListValid rejects, or when nothing matches.
     */
    public int findItemIndex(IAdaptableItem item) {
        int index = -1;

        if (item != null) {
            if (Util.isListValid(mItems)) {
                int i = 0;
                for (IAdaptableItem adaptableItem : mItems) {
                    if (item.equals(adaptableItem)) {
                        index = i;
                        break;
                    }

                    i++;
                }
            }
        }


        return index;
    }

    public IAdaptableItem getItemAt(int index) {
        return Util.getListItemAt(mItems, index);
    }

    /**
     * Returns the internal list itself, or null before it exists; changes made through it send no
     * notifications.
     */
    public List<? extends IAdaptableItem> getItems() {
        return mItems;
    }

    /**
     * Removing and then reinserting puts the item exactly at toIndex: moving 0 to 2 in [A, B, C,
     * D] gives [B, C, A, D], matching notifyItemMoved(0, 2). If either index is out of range,
     * nothing moves and itemIndex is returned.
     */
    public int moveItem(int itemIndex, int toIndex) {

        if (Util.isIndexInListRange(mItems, itemIndex) && Util.isIndexInListRange(mItems, toIndex)) {
            IAdaptableItem item = mItems.get(itemIndex);
            // Removed by position, so with duplicates the one at itemIndex is taken.
            mItems.remove(itemIndex);
            mItems.add(toIndex, item);

            notifyItemMoved(itemIndex, toIndex);
        } else {
            toIndex = itemIndex;
        }

        return toIndex;
    }

    public void removeItem(int index) {
        if (Util.isIndexInListRange(mItems, index)) {
            mItems.remove(index);
            notifyItemRemoved(index);

            // Once the last item is removed, the empty item is added back and reported.
            if (!Util.isListValid(mItems)) {
                makeListFine();
                // Sent after the removal notice, so the view sees the removal and then an
                // insertion at position 0.
                notifyItemInserted(0);
            }
        }
    }

    public boolean removeItems(List<? extends IAdaptableItem> items) {
        boolean result = false;

        if (Util.isListValid(mItems) && Util.isListValid(items)) {
            // index counts only the rows kept, so it is always the current position of the row
            // being removed: removing A and B from [A, B, C] notifies position 0 twice.
            int index = 0;
            Iterator<IAdaptableItem> itemIterator = mItems.iterator();

            while (itemIterator.hasNext()) {
                IAdaptableItem item = itemIterator.next();
                if (items.contains(item)) {
                    itemIterator.remove();
                    notifyItemRemoved(index);
                } else {
                    index++;
                }
            }
            // true means both lists passed the check, not that any row was removed.
            result = true;
        }

        return result;
    }

    /**
     * Collects every equal row in list order. Returns null, not an empty list, when
     * Util.isListValid rejects mItems.
     */
    public List<? extends IAdaptableItem> findItems(IAdaptableItem item) {
        List<IAdaptableItem> items = null;

        if (Util.isListValid(mItems)) {
            items = new ArrayList<>();

            for (IAdaptableItem adaptableItem : mItems) {
                if (item.equals(adaptableItem)) {
                    items.add(adaptableItem);
                }
            }
        }

        return items;
    }



    public boolean hasEmptyOnly(){
        // True only for a list of exactly one row that is an XEmptyItem.
        return Util.isListValid(mItems) && (mItems.size() == 1) && (mItems.get(0) instanceof XEmptyItem);
    }
}
