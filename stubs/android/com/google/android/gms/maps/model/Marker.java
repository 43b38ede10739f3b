// Stand-in for Google Play services' maps Marker: keeps the marker's state, no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private LatLng position;
    private float rotation;
    private boolean visible;
    private String snippet;
    private boolean removed;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.flat = options.isFlat();
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        this.visible = options.isVisible();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * The real Marker has no getIcon; only this stub lets a marker's icon be read back.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isFlat() {
        return flat;
    }

    public void remove() {
        removed = true;
        if (owner != null) {
            synchronized (owner) {
                owner.remove(this);
            }
        }
    }

    /**
     * The real Marker has no isRemoved method.
     */
    public boolean isRemoved() {
        return removed;
    }
}
