/*
 * Holds one map entry of a name, an id and a public flag, filled from JSON by Jackson and passed
 * between Android components as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and CREATOR exposes that constructor to Android.
 */
package dorlaren.android.customer.map.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON properties without a matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientMap implements Parcelable {

	private String name;
	private Long mapId;
	private boolean publicMap;

	public ClientMap() {}

	/**
	 * Read order must stay name, mapId, publicMap to match writeToParcel.
	 */
	public ClientMap(Parcel in) {
		this.name = in.readString();
		this.mapId = in.readLong();
		this.publicMap = in.readInt() != 0;
	}

	public static final Parcelable.Creator<ClientMap> CREATOR = new Parcelable.Creator<ClientMap>() {
		@Override
		public ClientMap createFromParcel(Parcel source) {
			return new ClientMap(source);
		}

		@Override
		public ClientMap[] newArray(int size) {
			return new ClientMap[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		// A null mapId is written as 0, so it comes back as 0L rather than null after a parcel
		// round trip.
		dest.writeLong(this.mapId != null ? this.mapId : 0L);
		// The boolean travels as an int; the reader treats any non-zero value as true.
		dest.writeInt(this.publicMap ? 1 : 0);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getMapId() {
		return mapId;
	}
	public void setMapId(Long mapId) {
		this.mapId = mapId;
	}
	public boolean isPublicMap() {
		return publicMap;
	}
	public void setPublicMap(boolean publicMap) {
		this.publicMap = publicMap;
	}
}
