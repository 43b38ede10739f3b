// Stand-in for Google Play services' maps LatLngBounds: a south-west and north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (east < west) {
            // The bounds cross the 180th meridian.
            east += 360.0;
        }
        double lng = (west + east) / 2.0;
        if (lng >= 180.0) {
            lng -= 360.0;
        }
        return new LatLng(lat, lng);
    }
}
