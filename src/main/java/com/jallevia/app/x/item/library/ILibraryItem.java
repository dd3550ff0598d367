/*
 * Defines what a library entry offers to lists and playlists: a name, source, type code and count;
 * its songs and child entries, both loaded on a worker thread; comparison under a sort mode; and
 * the user messages for add, remove and update results.
 */
package com.jallevia.app.x.item.library;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.song.Song;

import java.util.List;

public interface ILibraryItem extends IAdaptableItem, Parcelable, Comparable {
    String getName();
    String getSource();
    int getType();
    int getCount();

    @WorkerThread
    List<? extends Song> getSongs();

    @WorkerThread
    List<? extends ILibraryItem> getChildLibraryItems();

    int compare(ILibraryItem compare, int sort);

    CharSequence getAddedMessage(Context context, DBResultItem dbResultItem, ILibraryItem targetPlayList);
    CharSequence getRemovedMessage(Context context, DBResultItem dbResultItem);
    CharSequence getUpdatedMessage(Context context, boolean success);
}
