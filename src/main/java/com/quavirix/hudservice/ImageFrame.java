/*
 * Wraps a Bitmap so it can travel as a Parcelable. The Bitmap's own parcel format is the frame's
 * entire payload.
 */
package com.quavirix.hudservice;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A camera image or an image for the HUD, as a Bitmap.
 */
public class ImageFrame implements Parcelable {

    public Bitmap imageBitmap;

    public ImageFrame(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Nothing but the Bitmap is written, so a null imageBitmap throws here instead of
        // producing an empty frame.
        imageBitmap.writeToParcel(parcel, flags);
    }

    public static final Parcelable.Creator<ImageFrame> CREATOR = new Parcelable.Creator<ImageFrame>() {
        @Override
        public ImageFrame createFromParcel(Parcel parcel) {
            // Reading with Bitmap.CREATOR matches the format that Bitmap.writeToParcel produced
            // above.
            return new ImageFrame(Bitmap.CREATOR.createFromParcel(parcel));
        }

        @Override
        public ImageFrame[] newArray(int size) {
            return new ImageFrame[size];
        }
    };
}
