/*
 * Carries one byte array through an Android Parcel. writeToParcel writes the array length as an
 * int and then the array, and readFromParcel reads that int first to size the array before filling
 * it. Both sides must keep this order. writeToParcel needs jpgBuffer set, since it reads its
 * length.
 */
package com.quavirix.hudservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteFrame implements Parcelable {

	//Written to the parcel prefixed by its length.
	public byte[] jpgBuffer;
	
	
	public void  readFromParcel(Parcel parcel)
	{
		int len  = parcel.readInt();
		// The array is sized from the leading int so readByteArray fills a buffer of the written
		// size.
		jpgBuffer = new byte[len];
		parcel.readByteArray(jpgBuffer);
		
		
	}

	
	
	public ByteFrame(){
		
	}
	
	public ByteFrame(Parcel parcel){
		this.readFromParcel(parcel);
	}
	
	public byte[] get_byte() {
		return jpgBuffer;
	}

	public void set_byte(byte[] jpgBuffer) {
		this.jpgBuffer = jpgBuffer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.jpgBuffer.length);
		parcel.writeByteArray(this.jpgBuffer);
		
	}
	
	/**
	 * Parcel rebuilds instances through CREATOR, which runs readFromParcel via the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ByteFrame> CREATOR = new Parcelable.Creator<ByteFrame>() {
		
		@Override
		public ByteFrame createFromParcel(Parcel parcel) {
			return new ByteFrame(parcel);
		}

		@Override
		public ByteFrame[] newArray(int size) {
			return new ByteFrame[size];
		}
	};
	


	
	
	
	
}
