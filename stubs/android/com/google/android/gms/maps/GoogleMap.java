// Stand-in for Google Play services' maps GoogleMap: keeps what the app puts on the map, no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(GoogleMapOptions options) {
        if (options != null) {
            if (options.getCamera() != null) {
                cameraPosition = options.getCamera();
            }
            if (options.getMapType() != -1) {
                mapType = options.getMapType();
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        synchronized (polylines) {
            polylines.add(polyline);
        }
        return polyline;
    }

    /** The markers on the map that have not been removed (a copy). */
    public List<Marker> getMarkers() {
        // The real GoogleMap has no way to list its markers; this method exists only in the stub,
        // so tests can read the map.
        synchronized (markers) {
            return new ArrayList<Marker>(markers);
        }
    }

    /** The polylines on the map that have not been removed (a copy). */
    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return new ArrayList<Polyline>(polylines);
        }
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        this.trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /** Hands the marker to the click listener as a tap would; false if there is no listener. */
    public boolean clickMarker(Marker marker) {
        if (onMarkerClickListener == null) {
            return false;
        }
        return onMarkerClickListener.onMarkerClick(marker);
    }
}
