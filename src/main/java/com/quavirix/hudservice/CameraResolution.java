/*
 * Carries one HUD camera resolution and the highest zoom it allows as a Parcelable. writeToParcel
 * and CREATOR must keep the same field order, because the parcel holds only three untagged ints.
 */
package com.quavirix.hudservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A resolution of the HUD camera and the highest zoom it allows.
 */
public class CameraResolution implements Parcelable {

    public int width;
    public int height;
    public int maxZoom;

    public CameraResolution(int width, int height, int maxZoom) {
        this.width = width;
        this.height = height;
        this.maxZoom = maxZoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The ints are written as width, height, maxZoom, and createFromParcel reads them back in
        // that order; reordering either side silently swaps the values.
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(maxZoom);
    }

    public static final Parcelable.Creator<CameraResolution> CREATOR = new Parcelable.Creator<CameraResolution>() {
        @Override
        public CameraResolution createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the three readInt calls fill width,
            // height and maxZoom in the order they were written.
            return new CameraResolution(parcel.readInt(), parcel.readInt(), parcel.readInt());
        }

        @Override
        public CameraResolution[] newArray(int size) {
            return new CameraResolution[size];
        }
    };
}
