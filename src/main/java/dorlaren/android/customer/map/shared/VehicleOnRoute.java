/*
 * Holds one vehicle's reported state as read from JSON: its own id and name, the route and trip it
 * serves, its position, course and speed, its sign text, its next stop, and a time stamp. All
 * fields are independent values with plain accessors.
 */
package dorlaren.android.customer.map.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleOnRoute {

	/**
	 * The ids are boxed Longs and stay null when the JSON lacks them, while the primitive doubles
	 * below fall back to 0.0.
	 */
	private Long vehicleId;
	private String name;
	private Long routeId;
	private String routeName;
	private String tripName;
	private double lat;
	private double lon;
	/**
	 * Course and speed keep whatever units and conventions the JSON supplies; no conversion
	 * happens here.
	 */
	private double course;
	private double speed;
	private String displaySignText;
	private String nextStopName;
	/**
	 * Both times stay raw strings with no parsing or zone handling, so any comparison of them as
	 * times is left to the caller.
	 */
	private String nextStopTime;
	private String asOfTime;

	public Long getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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

	public double getCourse() {
		return course;
	}
	public void setCourse(double course) {
		this.course = course;
	}

	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getDisplaySignText() {
		return displaySignText;
	}
	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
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

	public String getAsOfTime() {
		return asOfTime;
	}
	public void setAsOfTime(String asOfTime) {
		this.asOfTime = asOfTime;
	}
}
