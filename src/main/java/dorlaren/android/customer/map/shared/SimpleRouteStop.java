/*
 * Describes one stop on a route as read from JSON: a nullable external id, its name and headsign,
 * and its position.
 */
package dorlaren.android.customer.map.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleRouteStop {

	private Long externalSystemId;
	private String name;
	private String headsign;
	/**
	 * These are primitive doubles, so a stop whose JSON lacks a position reads as 0.0, 0.0 and
	 * can't be told apart from one really placed there.
	 */
	private double lat;
	private double lon;

	public Long getExternalSystemId() {
		return externalSystemId;
	}
	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getHeadsign() {
		return headsign;
	}
	public void setHeadsign(String headsign) {
		this.headsign = headsign;
	}

	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
}
