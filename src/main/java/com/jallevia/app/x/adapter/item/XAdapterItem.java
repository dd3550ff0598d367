/*
 * Parcelable adapter item that holds a name, a view type and a decorator. The parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so a change to one must be
 * mirrored in the other.
 */
package com.jallevia.app.x.adapter.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.item.decorator.ItemDecorator;

public class XAdapterItem implements Parcelable, IAdaptableItem{
    protected String mName;
    protected int mViewType;
    protected ItemDecorator mDecorator;

    public XAdapterItem(){}

    /**
     * Protected so that subclass parcel constructors can read these base fields first and then
     * read their own.
     */
    protected XAdapterItem(Parcel in) {
        mName = in.readString();
        mViewType = in.readInt();
        // A null decorator round-trips as null. The ItemDecorator class loader is passed so the
        // decorator's class can be resolved when it is read back.
        mDecorator = in.readParcelable(ItemDecorator.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mViewType);
        dest.writeParcelable(mDecorator, flags);
    }

    /**
     * This creator always builds a plain XAdapterItem. A subclass instance comes back as the base
     * type with only these three fields unless the subclass defines its own CREATOR.
     */
    public static final Creator<XAdapterItem> CREATOR = new Creator<XAdapterItem>() {
        @Override
        public XAdapterItem createFromParcel(Parcel in) {
            return new XAdapterItem(in);
        }

        @Override
        public XAdapterItem[] newArray(int size) {
            return new XAdapterItem[size];
        }
    };

    @Override
    public ItemDecorator getDecorator() {
        return mDecorator;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    public void setDecorator(ItemDecorator decorator) {
        mDecorator = decorator;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
