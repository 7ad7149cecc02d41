// Stand-in for Google Maps' Marker (play-services-maps is not served): a pin kept by the GoogleMap stand-in, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;
    private LatLng position;

    /** Made by GoogleMap.addMarker, which passes the list of markers it keeps. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
        this.position = options.getPosition();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return options.getTitle(); }
    public String getSnippet() { return options.getSnippet(); }
    public BitmapDescriptor getIcon() { return options.getIcon(); }

    public void remove() {
        owner.remove(this);
    }
}
