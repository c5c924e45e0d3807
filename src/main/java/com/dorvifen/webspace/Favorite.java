package com.dorvifen.webspace;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One downloaded favorite: its folder title, saved position and group, and the thumbnail and
 * video or slide files found in its folder. Parcelable so the edit screen keeps pending edits
 * across a rotation.
 */
public class Favorite implements Parcelable {
	public String title;
	public int index;
	public String group;
	public Bitmap thumbnail;
	public String videoPath;
	public String[] slidePaths;

	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		public Favorite createFromParcel(Parcel in) {
			Favorite f = new Favorite();
			f.title = in.readString();
			f.index = in.readInt();
			f.group = in.readString();
			f.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
			f.videoPath = in.readString();
			f.slidePaths = in.createStringArray();
			return f;
		}

		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeInt(index);
		out.writeString(group);
		out.writeParcelable(thumbnail, flags);
		out.writeString(videoPath);
		out.writeStringArray(slidePaths);
	}
}
