// Stand-in for Google Play services' maps CameraUpdateFactory: works out a camera that fits bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 20f;

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the bounds and picks zoom = log2(360 / larger span in degrees), kept within 2..20.
     * There is no screen here, so the padding does not change the result; tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double latSpan = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lonSpan < 0) {
            // The bounds cross the 180th meridian.
            lonSpan += 360.0;
        }
        double span = Math.max(latSpan, lonSpan);
        float zoom;
        if (span <= 0) {
            zoom = MAX_ZOOM;
        } else {
            zoom = (float) (Math.log(360.0 / span) / Math.log(2.0));
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom, 0f, 0f));
    }
}
