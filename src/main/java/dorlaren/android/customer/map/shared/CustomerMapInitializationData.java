/*
 * Carries a public key and a list of ClientMap entries, filled from JSON by Jackson and passed
 * between components as a Parcelable. writeToParcel writes the key and then the typed list, and
 * the Parcel constructor reads them back in the same order, rebuilding each entry through
 * ClientMap.CREATOR.
 */
package dorlaren.android.customer.map.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerMapInitializationData implements Parcelable {

	private String publicKey;
	/**
	 * Starts as an empty list, so a freshly constructed instance has no null list; setClientMaps
	 * can still replace it with null.
	 */
	private ArrayList<ClientMap> clientMaps = new ArrayList<ClientMap>();

	public CustomerMapInitializationData() {}

	public CustomerMapInitializationData(Parcel in) {
		this.publicKey = in.readString();
		// Each element is rebuilt through ClientMap's own Parcel constructor, so ClientMap's field
		// order also governs this format.
		this.clientMaps = in.createTypedArrayList(ClientMap.CREATOR);
	}

	public static final Parcelable.Creator<CustomerMapInitializationData> CREATOR = new Parcelable.Creator<CustomerMapInitializationData>() {
		@Override
		public CustomerMapInitializationData createFromParcel(Parcel source) {
			return new CustomerMapInitializationData(source);
		}

		@Override
		public CustomerMapInitializationData[] newArray(int size) {
			return new CustomerMapInitializationData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.publicKey);
		dest.writeTypedList(this.clientMaps);
	}

	public String getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public ArrayList<ClientMap> getClientMaps() {
		// Returns the live list, so changes made by callers show up in this object.
		return clientMaps;
	}
	public void setClientMaps(ArrayList<ClientMap> clientMaps) {
		this.clientMaps = clientMaps;
	}
}
