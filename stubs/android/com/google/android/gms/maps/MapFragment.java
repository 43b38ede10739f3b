// Stand-in for Google Play services' maps MapFragment: holds one GoogleMap, shows an empty view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    private static final String ARG_CAMERA_LAT = "com.google.android.gms.maps.camera_lat";
    private static final String ARG_CAMERA_LON = "com.google.android.gms.maps.camera_lon";
    private static final String ARG_CAMERA_ZOOM = "com.google.android.gms.maps.camera_zoom";
    private static final String ARG_CAMERA_TILT = "com.google.android.gms.maps.camera_tilt";
    private static final String ARG_CAMERA_BEARING = "com.google.android.gms.maps.camera_bearing";
    private static final String ARG_MAP_TYPE = "com.google.android.gms.maps.map_type";

    private GoogleMap map;

    public MapFragment() {
    }

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        CameraPosition camera = options.getCamera();
        if (camera != null && camera.target != null) {
            args.putDouble(ARG_CAMERA_LAT, camera.target.latitude);
            args.putDouble(ARG_CAMERA_LON, camera.target.longitude);
            args.putFloat(ARG_CAMERA_ZOOM, camera.zoom);
            args.putFloat(ARG_CAMERA_TILT, camera.tilt);
            args.putFloat(ARG_CAMERA_BEARING, camera.bearing);
        }
        if (options.getMapType() != -1) {
            args.putInt(ARG_MAP_TYPE, options.getMapType());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** The same map every time; made on the first call from the options in the arguments. */
    public GoogleMap getMap() {
        // The real getMap could return null while the fragment's view or the map was not ready;
        // this one never returns null.
        if (map == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey(ARG_CAMERA_LAT)) {
                    LatLng target = new LatLng(args.getDouble(ARG_CAMERA_LAT), args.getDouble(ARG_CAMERA_LON));
                    options.camera(new CameraPosition(target, args.getFloat(ARG_CAMERA_ZOOM),
                            args.getFloat(ARG_CAMERA_TILT), args.getFloat(ARG_CAMERA_BEARING)));
                }
                if (args.containsKey(ARG_MAP_TYPE)) {
                    options.mapType(args.getInt(ARG_MAP_TYPE));
                }
            }
            map = new GoogleMap(options);
        }
        return map;
    }

    /** Calls back at once with getMap(). */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The real callback runs on the main thread once the map is ready; here it runs in the
        // caller's thread during this call.
        callback.onMapReady(getMap());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
