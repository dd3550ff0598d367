/*
 * Holds four item margins that ItemDecoration applies as a child's offsets. It is Parcelable so it
 * can travel inside XAdapterItem's parcel.
 */
package com.jallevia.app.x.adapter.item.decorator;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemDecorator implements Parcelable {
    private int mMarginTop;
    private int mMarginLeft;
    private int mMarginRight;
    private int mMarginBottom;

    /**
     * With the no-argument constructor, all four margins stay 0.
     */
    public ItemDecorator(){}
    /**
     * The arguments are in top, left, right, bottom order, not Rect's left, top order. For
     * example, new ItemDecorator(8, 0, 0, 16) gives a top margin of 8 and a bottom margin of 16.
     */
    public ItemDecorator(int top, int left, int right, int bottom) {
        mMarginTop = top;
        mMarginLeft = left;
        mMarginRight = right;
        mMarginBottom = bottom;
    }

    /**
     * Fields are read in left, right, top, bottom order, which differs from the constructor's
     * argument order. The order must stay identical to writeToParcel, or the margins will land on
     * the wrong sides.
     */
    protected ItemDecorator(Parcel in) {
        mMarginLeft = in.readInt();
        mMarginRight = in.readInt();
        mMarginTop = in.readInt();
        mMarginBottom = in.readInt();
    }

    public static final Creator<ItemDecorator> CREATOR = new Creator<ItemDecorator>() {
        @Override
        public ItemDecorator createFromParcel(Parcel in) {
            return new ItemDecorator(in);
        }

        @Override
        public ItemDecorator[] newArray(int size) {
            return new ItemDecorator[size];
        }
    };

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        mMarginLeft = marginLeft;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public void setMarginRight(int marginRight) {
        mMarginRight = marginRight;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public void setMarginTop(int marginTop) {
        mMarginTop = marginTop;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        mMarginBottom = marginBottom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (left, right, top, bottom) is what the parcel constructor expects.
        dest.writeInt(mMarginLeft);
        dest.writeInt(mMarginRight);
        dest.writeInt(mMarginTop);
        dest.writeInt(mMarginBottom);
    }
}
