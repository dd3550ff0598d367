/*
 * Represents a grouped library entry (folder, artist, album, genre or playlist) whose integer type
 * code decides which song database query getSongs and getChildLibraryItems run. Callers set the
 * id, source, count, dates and total duration. These are written to a Parcel after the base class
 * fields and read back in the same order. The message builders turn database result counts into
 * localized, HTML-formatted text. For folder entries, the formatted date getters first refresh the
 * stored dates from the file system.
 */
package com.jallevia.app.x.item.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.BaseItem;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.util.Util;

import java.io.File;
import java.util.List;

import vn.norvavan.support.util.Formatter;

public class LibraryItem extends BaseItem implements ILibraryItem {
    private int mId;
    private String mSource; // Source is used with folder or album only
    private int mCount;
    private long mCreatedDate;
    private long mUpdatedDate;
    private long mTotalDuration; //in millisecond

    protected int mType;

    public static final int TYPE_SONG = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_ARTIST = 3;
    public static final int TYPE_ALBUM = 4;
    public static final int TYPE_GENRE = 5;
    public static final int TYPE_PLAYLIST = 6;

    public static final Parcelable.Creator<LibraryItem> CREATOR = new Parcelable.Creator<LibraryItem>() {
        @Override
        public LibraryItem createFromParcel(Parcel parcel) {
            return new LibraryItem(parcel);
        }

        @Override
        public LibraryItem[] newArray(int length) {
            return new LibraryItem[length];
        }
    };

    public LibraryItem() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the base class has read
     * its own; reordering either side misreads every later field.
     */
    protected LibraryItem(Parcel in) {
        super(in);

        mId = in.readInt();
        mSource = in.readString();
        mCount = in.readInt();
        mCreatedDate = in.readLong();
        mUpdatedDate = in.readLong();
        mTotalDuration = in.readLong();

        mType = in.readInt();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    /**
     * Both counts zero gives the failure text, and both positive returns the pluralized added and
     * ignored lines joined by a line break. Otherwise the success or already-present text names
     * this item and targetPlayList, which must then be non-null. For example, added 3 with ignored
     * 0 gives the success text, and added 0 with ignored 2 gives the already-present one.
     */
    @Override
    public CharSequence getAddedMessage(Context context, DBResultItem dbResultItem, ILibraryItem targetPlayList) {
        if (dbResultItem == null) {
            return null;
        }

        int successfulCount = dbResultItem.getAdded();
        int existCount = dbResultItem.getIgnored();
        String content = null;

        if (successfulCount == 0 && existCount == 0) {
            content = context.getString(R.string.msg_add_library_item_failed, getName());
        } else {
            if (successfulCount > 0 && existCount > 0) {
                String msgAdded = String.format(context.getResources().getQuantityString(R.plurals.msg_added_to , successfulCount), successfulCount, getName());
                String msgExist = String.format(context.getResources().getQuantityString(R.plurals.msg_ignored, existCount), existCount);
                return Html.fromHtml(msgAdded + "<br>" + msgExist);
            }

            if (successfulCount > 0) {
                content = context.getString(R.string.msg_add_library_item_success, getName(), targetPlayList.getName());
            }
        }

        // Reached only when exactly one count is positive, so this assignment covers the case
        // where only existCount is.
        if (existCount > 0) {
            content = context.getString(R.string.msg_add_library_item_exist, getName(), targetPlayList.getName());
        }

        return Html.fromHtml(content);
    }

    @Override
    public CharSequence getRemovedMessage(Context context, DBResultItem dbResultItem) {
        // No result, or a deleted count below 1, yields the failure text.
        if (dbResultItem == null || dbResultItem.getDeleted() < 1) {
            return context.getString(R.string.msg_delete_library_item_failed, getName());
        }

        return context.getString(R.string.msg_delete_library_item_success, getName());
    }

    @Override
    public CharSequence getUpdatedMessage(Context context, boolean success) {
        return Html.fromHtml(success ? context.getString(R.string.msg_update_success, getName()) : context.getString(R.string.msg_update_failed, getName()));
    }

    /**
     * Returns 0 for every argument, so LibraryItem instances all rank as equal under any sort
     * mode.
     */
    @Override
    public int compare(ILibraryItem compare, int sort) {
        return 0;
    }

    public void setSource(String source) {
        mSource = source;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    public long getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        mUpdatedDate = updatedDate;
    }

    public long getTotalDuration() {
        return mTotalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        mTotalDuration = totalDuration;
    }

    public String getDisplayTotalDuration() {
        return Util.formatDuration(mTotalDuration);
    }

    @Override
    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, mirroring the Parcel constructor; the order of the writes
        // below is the format that constructor relies on.
        super.writeToParcel(dest, flags);

        dest.writeInt(mId);
        dest.writeString(mSource);
        dest.writeInt(mCount);
        dest.writeLong(mCreatedDate);
        dest.writeLong(mUpdatedDate);
        dest.writeLong(mTotalDuration);

        dest.writeInt(mType);
    }

    /**
     * Runs the query matching the type: album by name and source, artist or genre by name, folder
     * by source. Song, playlist or unrecognised types leave ret null before it is passed to the
     * sort setting. The method returns null when no SongDB is available.
     */
    @Override
    public List<? extends Song> getSongs() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        List<? extends Song> ret = null;

        if (songDB != null) {
            switch (getType()) {
                case LibraryItem.TYPE_ALBUM:
                    ret = songDB.getSongsByAlbum(getName(), getSource());
                    break;
                case LibraryItem.TYPE_ARTIST:
                    ret = songDB.getSongsByArtist(getName());
                    break;
                case LibraryItem.TYPE_GENRE:
                    ret = songDB.getSongsByGenre(getName());
                    break;
                case LibraryItem.TYPE_FOLDER:
                    ret = songDB.getSongsByFolder(getSource());
                    break;
            }

            ret = Setting.getInstance().sortLibraryItemList(ret);
        }

        return ret;
    }

    /**
     * Only an artist has child entries here, namely its albums; every other type, or a missing
     * SongDB, gives null.
     */
    @Override
    public List<? extends LibraryItem> getChildLibraryItems() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        List<? extends LibraryItem> ret = null;

        if (songDB != null) {
            switch (getType()) {
                case LibraryItem.TYPE_ARTIST:
                    ret = songDB.getAlbumsByArtist(getName());
                    break;
            }
        }

        return ret;
    }

    /**
     * For a folder, each call replaces the stored created date with the file's last-modified time,
     * so this needs a non-null mSource for folders. A date below 1, such as the 0 that
     * File.lastModified gives on error, displays as --/--.
     */
    public String getFormattedCreatedDate() {
        if (getType() == TYPE_FOLDER) {
            File f = new File(mSource);
            if (f.exists()) {
                mCreatedDate = f.lastModified();
            }
        }

        return mCreatedDate < 1 ? "--/--" : Formatter.formatDate(mCreatedDate, "MM/dd/yyyy");
    }

    /**
     * Applies the same refresh as the created date, so for an existing folder both dates end up
     * equal to the file's last-modified time.
     */
    public String getFormattedUpdatedDate() {
        if (getType() == TYPE_FOLDER) {
            File f = new File(mSource);
            if (f.exists()) {
                mUpdatedDate = f.lastModified();
            }
        }

        return mUpdatedDate < 1 ? "--/--" : Formatter.formatDate(mUpdatedDate, "MM/dd/yyyy");
    }

    /**
     * Returns a localized label for the type, or null for songs and unrecognised codes.
     */
    public String getDisplayType(Context context) {
        String type = null;

        switch (mType) {
            case TYPE_SONG:
                break;
            case TYPE_FOLDER:
                type = context.getString(R.string.folder);
                break;
            case TYPE_ARTIST:
                type = context.getString(R.string.artist);
                break;
            case TYPE_ALBUM:
                type = context.getString(R.string.album);
                break;
            case TYPE_GENRE:
                type = context.getString(R.string.genre);
                break;
            case TYPE_PLAYLIST:
                type = context.getString(R.string.play_list);
                break;
        }

        return type;
    }

    /**
     * Returns 0 for any object, like compare, so natural ordering treats all LibraryItems as
     * equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
