/*
 * Holds one vehicle's position, heading, speed, route, trip and next-stop details as shown on the
 * map, together with two map markers.
 */
package dorlaren.android.customer.map.shared;

import com.google.android.gms.maps.model.Marker;

public class MapDisplayVehicle {

	/**
	 * The boxed ids and locTime may be null, while the double fields default to 0.
	 */
	private Long vehicleId;
	private String assetName;
	private double course;
	private String displaySignText;
	private double lat;
	private double lon;
	private Long locTime;
	private Long routeId;
	private String routeName;
	private String tripName;
	private String nextStopName;
	private String nextStopTime;
	private double speed;
	private String asOfTime;
	/**
	 * The two markers are stored apart from the position fields, so setting lat, lon or course
	 * does not move them.
	 */
	private Marker upMarker;
	private Marker downMarker;

	public Long getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getAssetName() {
		return assetName;
	}
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public double getCourse() {
		return course;
	}
	public void setCourse(double course) {
		this.course = course;
	}

	public String getDisplaySignText() {
		return displaySignText;
	}
	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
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

	public Long getLocTime() {
		return locTime;
	}
	public void setLocTime(Long locTime) {
		this.locTime = locTime;
	}

	public Long getRouteId() {
		return routeId;
	}
	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public String getRouteName() {
		return routeName;
	}
	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getTripName() {
		return tripName;
	}
	public void setTripName(String tripName) {
		this.tripName = tripName;
	}

	public String getNextStopName() {
		return nextStopName;
	}
	public void setNextStopName(String nextStopName) {
		this.nextStopName = nextStopName;
	}

	public String getNextStopTime() {
		return nextStopTime;
	}
	public void setNextStopTime(String nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getAsOfTime() {
		return asOfTime;
	}
	public void setAsOfTime(String asOfTime) {
		this.asOfTime = asOfTime;
	}

	public Marker getUpMarker() {
		return upMarker;
	}
	public void setUpMarker(Marker upMarker) {
		this.upMarker = upMarker;
	}

	public Marker getDownMarker() {
		return downMarker;
	}
	public void setDownMarker(Marker downMarker) {
		this.downMarker = downMarker;
	}
}
