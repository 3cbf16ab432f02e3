/*
 * Makes a SparseBooleanArray that can be passed in a Parcel. writeToParcel writes the entry count,
 * then each key and its boxed value in index order. CREATOR calls the private constructor, which
 * reads the same sequence back and rebuilds the entries with put, so both methods must keep that
 * exact order.
 */
package com.renvevex.lime.hlsdk.misc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class ParcelableSparseBooleanArray extends SparseBooleanArray implements Parcelable {
    public static Creator<ParcelableSparseBooleanArray> CREATOR = new Creator<ParcelableSparseBooleanArray>() {
        @Override
        public ParcelableSparseBooleanArray createFromParcel(Parcel source) {
            return new ParcelableSparseBooleanArray(source);
        }

        @Override
        public ParcelableSparseBooleanArray[] newArray(int size) {
            return new ParcelableSparseBooleanArray[size];
        }
    };

    public ParcelableSparseBooleanArray() {
        super();
    }

    private ParcelableSparseBooleanArray(Parcel source) {
        super();
        // The count written first bounds the loop, so an empty array reads zero pairs.
        int size = source.readInt();
        for (int i = 0; i < size; i++){
            put(source.readInt(), (Boolean) source.readValue(getClass().getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++){
            dest.writeInt(keyAt(i));
            dest.writeValue(valueAt(i));
        }
    }
}
