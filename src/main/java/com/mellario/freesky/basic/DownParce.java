/*
 * Carries a download's URL, file name and notification index between components as a Parcelable.
 */
package com.mellario.freesky.basic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>下载参数, 作为Intent的附加数据传给下载服务</p>
 */
public class DownParce implements Parcelable {
	public String downURL;
	public String downName;
	/** notification id of the download, 0 until the service gives one */
	public int downIndex;

	public static final Parcelable.Creator<DownParce> CREATOR = new Parcelable.Creator<DownParce>() {
		// Reads fields in the order writeToParcel writes them (URL, name, index); changing one
		// order without the other corrupts every field that follows.
		public DownParce createFromParcel(Parcel in) {
			DownParce dp = new DownParce();
			dp.downURL = in.readString();
			dp.downName = in.readString();
			dp.downIndex = in.readInt();
			return dp;
		}

		public DownParce[] newArray(int size) {
			return new DownParce[size];
		}
	};

	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(downURL);
		out.writeString(downName);
		out.writeInt(downIndex);
	}
}
