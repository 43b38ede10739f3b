/*
 * Describes a stop at a coordinate together with its map marker, screen point, route lists and a
 * map from Long keys to name and id entries. getKey builds one string key from name and position,
 * and compareTo sorts stops by name.
 */
package dorlaren.android.customer.map.shared;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoLocatedStop implements Comparable<GeoLocatedStop> {

	private double lat;
	private double lon;
	private String name;
	private Marker marker;
	private LatLng mLocation;
	private Point screenCoords;
	/**
	 * The lists and the map are final and handed out directly by their getters, so callers fill
	 * and clear them in place.
	 */
	private final List<Long> routes = new ArrayList<Long>();
	private final List<Long> activeRoutes = new ArrayList<Long>();
	private final Map<Long, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<Long, List<GeoLocatedNameAndExternalSystemId>>();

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

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Marker getMarker() {
		return marker;
	}
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setmLocation(LatLng mLocation) {
		this.mLocation = mLocation;
	}

	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}

	public List<Long> getRoutes() {
		return routes;
	}

	public List<Long> getActiveRoutes() {
		return activeRoutes;
	}

	public Map<Long, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap() {
		return glnsMap;
	}

	/**
	 * One key per stop name and position.
	 */
	public static String getKey(String name, double lat, double lon) {
		// Built with Double's string form, e.g. ("Main St", 1.5, 2.0) gives "Main St|1.5|2.0"; a
		// null name becomes "null". Any change in coordinate precision yields a different key.
		return name + "|" + lat + "|" + lon;
	}

	/**
	 * Orders stops alphabetically by name.
	 */
	@Override
	public int compareTo(GeoLocatedStop other) {
		// A null name counts as the empty string, so unnamed stops sort first.
		String a = name == null ? "" : name;
		String b = other.name == null ? "" : other.name;
		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
		return a.compareTo(b);
	}
}
