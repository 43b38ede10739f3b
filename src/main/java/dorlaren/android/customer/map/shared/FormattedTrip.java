/*
 * JSON-mapped pair of a trip name and its already formatted time text.
 */
package dorlaren.android.customer.map.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormattedTrip {

	private String tripName;
	private String timeFormatted;

	public String getTripName() {
		return tripName;
	}
	public void setTripName(String tripName) {
		this.tripName = tripName;
	}

	public String getTimeFormatted() {
		return timeFormatted;
	}
	public void setTimeFormatted(String timeFormatted) {
		this.timeFormatted = timeFormatted;
	}
}
