/*
 * Holds an external system id, a name and a headsign, plus a link to a GeoLocatedStop.
 */
package dorlaren.android.customer.map.shared;

public class GeoLocatedNameAndExternalSystemId {

	private Long externalSystemId;
	private String name;
	private String headsign;
	/**
	 * Set through setGeoLocatedStop; this class offers no getter for it.
	 */
	private GeoLocatedStop geoLocatedStop;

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

	public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
		this.geoLocatedStop = geoLocatedStop;
	}
}
