// Stand-in for Google Play services' maps GoogleMapOptions: the starting camera and map type.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private CameraPosition camera;
    private int mapType = -1;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    /** The camera given, or null if none was. */
    public CameraPosition getCamera() {
        return camera;
    }

    /** The map type given, or -1 if none was. */
    public int getMapType() {
        return mapType;
    }
}
