/*
 * Holds the four strings of one app entry and carries them through a Parcel. writeToParcel writes
 * id, short name, URL and image URL in that order. createFromParcel reads them back in the same
 * order into the constructor, so both must change together.
 */
package jp.valdefen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the apps list: the app picker shows it, the sorting screen reorders it.
 */
public class ValdefenApp implements Parcelable {
	private String id;
	private String shortName;
	private String url;
	private String imageUrl;

	public ValdefenApp(String id, String shortName, String url, String imageUrl) {
		this.id = id;
		this.shortName = shortName;
		this.url = url;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the short name given to the constructor.
	 */
	public String getName() {
		return shortName;
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return imageUrl;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(shortName);
		dest.writeString(url);
		dest.writeString(imageUrl);
	}

	public static final Parcelable.Creator<ValdefenApp> CREATOR = new Parcelable.Creator<ValdefenApp>() {
		public ValdefenApp createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four reads match the order
			// writeToParcel wrote.
			return new ValdefenApp(in.readString(), in.readString(), in.readString(), in.readString());
		}

		public ValdefenApp[] newArray(int size) {
			return new ValdefenApp[size];
		}
	};
}
