/*
 * Node in a folder-selection tree, shown by the adapter as a music-folder row. Each folder stores
 * its path, its own selection flag and an exclude list of unselected children;
 * recheckChildFolderSelection rebuilds that list and the selection flag from the children held in
 * the temporary child list, and isChildSelected then answers for any descendant path. State
 * travels both by Java serialization and by Parcel, while level, parent, temp children and the
 * updating and expanding flags live only in memory.
 */
package com.jallevia.app.x.item.extra;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.item.XAdapterItem;
import com.jallevia.app.x.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderItem extends XAdapterItem implements Serializable {
    private String mPath;
    private boolean mSelected;
    private boolean mHasFolderChild;
    private List<FolderItem> mExcludeChildList;
    private boolean mHasChildFolderSelected;

    /**
     * Transient fields are skipped by Java serialization and are not written to the Parcel either,
     * so they come back as false, 0 or null after a restore.
     */
    private transient boolean mUpdating;
    private transient boolean mExpanding;
    private transient int mLevel;
    private transient FolderItem mParent;
    private transient List<FolderItem> mTempChildList;

    public FolderItem() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: superclass data, path, three flag bytes,
     * then the exclude list.
     */
    protected FolderItem(Parcel in) {
        super(in);
        mPath = in.readString();
        mSelected = in.readByte() != 0;
        mHasFolderChild = in.readByte() != 0;
        mHasChildFolderSelected = in.readByte() != 0;
        // Nested exclude entries are rebuilt through the same CREATOR, so each one restores its
        // own exclude list in turn.
        mExcludeChildList = in.createTypedArrayList(FolderItem.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPath);
        dest.writeByte((byte) (mSelected ? 1 : 0));
        dest.writeByte((byte) (mHasFolderChild ? 1 : 0));
        dest.writeByte((byte) (mHasChildFolderSelected ? 1 : 0));
        dest.writeTypedList(mExcludeChildList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FolderItem> CREATOR = new Parcelable.Creator<FolderItem>() {
        @Override
        public FolderItem createFromParcel(Parcel in) {
            return new FolderItem(in);
        }

        @Override
        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isHasFolderChild() {
        return mHasFolderChild;
    }

    public void setHasFolderChild(boolean hasFolderChild) {
        mHasFolderChild = hasFolderChild;
    }

    public List<FolderItem> getExcludeChildList() {
        return mExcludeChildList;
    }

    public void setExcludeChildList(List<FolderItem> excludeChildList) {
        mExcludeChildList = excludeChildList;
    }

    public boolean isHasChildFolderSelected() {
        return mHasChildFolderSelected;
    }

    public void setHasChildFolderSelected(boolean hasChildFolderSelected) {
        mHasChildFolderSelected = hasChildFolderSelected;
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    public void setUpdating(boolean updating) {
        mUpdating = updating;
    }

    public boolean isExpanding() {
        return mExpanding;
    }

    public void setExpanding(boolean expanding) {
        mExpanding = expanding;
    }

    public List<FolderItem> getTempChildList() {
        return mTempChildList;
    }

    public void setTempChildList(List<FolderItem> tempChildList) {
        this.mTempChildList = tempChildList;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * A folder counts as selected when its path lies inside this path and it is not in the exclude
     * list.
     */
    public boolean isChildSelected(FolderItem folderItem) {
        // A null or empty path can never count as a descendant.
        if (folderItem == null || folderItem.getPath() == null
                || folderItem.getPath().length() < 1) {
            return false;
        }

        // The separator keeps a sibling "/a/bc" from matching a parent path of "/a/b".
        boolean isChild = folderItem.getPath().startsWith(mPath + File.separator);

        // With mPath "/m" and an exclude list holding "/m/a", the path "/m/a" is rejected, "/m/b"
        // accepted and "/x" rejected; "/m/a/c" is accepted, since contains matches whole paths
        // only. An exclude list that Util.isListValid rejects excludes nothing.
        return !isChild ? false :
                (!Util.isListValid(mExcludeChildList)
                        ? true : !mExcludeChildList.contains(folderItem));
    }

    public FolderItem getParent() {
        return mParent;
    }

    public void setParent(FolderItem parent) {
        this.mParent = parent;
    }

    @Override
    public int getViewType() {
        return ViewType.MUSIC_FOLDER;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by path alone, so contains and remove on exclude lists match folders with
        // the same path even if their other fields differ.
        return (obj instanceof FolderItem) &&
                ((FolderItem) obj).getPath() != null &&
                ((FolderItem) obj).getPath().equals(getPath());
    }

    /**
     * Temp children A selected and B unselected leave the exclude list holding B, the
     * child-selected flag true and this folder unselected. When Util.isListValid rejects the temp
     * list, the flag is reset to false but mSelected is kept.
     */
    public void recheckChildFolderSelection() {
        if (mExcludeChildList == null) {
            mExcludeChildList = new ArrayList<FolderItem>();
        }

        // Reset first so that the flag reflects only the children seen in this pass.
        mHasChildFolderSelected = false;

        boolean isAllChildrenSelected = true;

        if (Util.isListValid(mTempChildList)) {
            for (FolderItem fo : mTempChildList) {
                if (fo.isSelected()) {
                    mHasChildFolderSelected = true;
                    // A selected child is no longer excluded.
                    mExcludeChildList.remove(fo);
                } else if (!fo.isSelected()) {
                    isAllChildrenSelected = false;

                    if (!mExcludeChildList.contains(fo)) {
                        mExcludeChildList.add(fo);
                    }
                }
            }

            //if all children is selected, select it
            this.mSelected = isAllChildrenSelected;
        }
    }

    /**
     * Only ever raises the flag: with path "/m", a list entry "/m/x" sets it and "/mx" does not,
     * and no match leaves it as it was. Every entry must have a non-null path.
     */
    public void checkHasChildFolderSelected(List<FolderItem> list) {
        if (Util.isListValid(list)) {
            for (FolderItem item : list) {
                if (item.getPath().startsWith(getPath() + File.separator)) {
                    mHasChildFolderSelected = true;
                    break;
                }
            }
        }
    }
}
