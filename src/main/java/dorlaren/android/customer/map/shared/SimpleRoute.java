/*
 * Carries one route as Jackson reads it from JSON: its identity, a colour split into four channel
 * values, a bounding box, its path as nested number lists and its stop array. The two Bitmap
 * fields are kept out of JSON by @JsonIgnore on their accessors, so they are only ever filled in
 * by code after the object is read.
 */
package dorlaren.android.customer.map.shared;

import android.graphics.Bitmap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleRoute {

	private Long externalSystemId;
	private String name;
	private String routeNumber;
	/**
	 * The channels are boxed Integers, so each stays null when the JSON omits it, and unboxing a
	 * missing one into an int throws a NullPointerException.
	 */
	private Integer red;
	private Integer green;
	private Integer blue;
	private Integer alpha;
	/**
	 * The bounds are primitive doubles and default to 0.0 when absent, so a missing box reads as
	 * the single point 0,0 rather than as null.
	 */
	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;
	/**
	 * Jackson builds this from a JSON array of arrays, and any inner element is null wherever the
	 * JSON holds null.
	 */
	private List<List<Double>> linksList;
	private SimpleRouteStop[] stops;
	private Bitmap directionUp;
	private Bitmap directionDown;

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

	public String getRouteNumber() {
		return routeNumber;
	}
	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public Integer getRed() {
		return red;
	}
	public void setRed(Integer red) {
		this.red = red;
	}

	public Integer getGreen() {
		return green;
	}
	public void setGreen(Integer green) {
		this.green = green;
	}

	public Integer getBlue() {
		return blue;
	}
	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public Integer getAlpha() {
		return alpha;
	}
	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public double getMinLat() {
		return minLat;
	}
	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLon() {
		return minLon;
	}
	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMaxLat() {
		return maxLat;
	}
	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLon() {
		return maxLon;
	}
	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	public List<List<Double>> getLinksList() {
		return linksList;
	}
	public void setLinksList(List<List<Double>> linksList) {
		this.linksList = linksList;
	}

	public SimpleRouteStop[] getStops() {
		return stops;
	}
	public void setStops(SimpleRouteStop[] stops) {
		this.stops = stops;
	}

	@JsonIgnore
	public Bitmap getDirectionUp() {
		return directionUp;
	}
	@JsonIgnore
	public void setDirectionUp(Bitmap directionUp) {
		this.directionUp = directionUp;
	}

	@JsonIgnore
	public Bitmap getDirectionDown() {
		return directionDown;
	}
	@JsonIgnore
	public void setDirectionDown(Bitmap directionDown) {
		this.directionDown = directionDown;
	}
}
