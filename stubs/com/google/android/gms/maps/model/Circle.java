// Stand-in for Google Maps' Circle (play-services-maps is not served): a circle kept by the GoogleMap stand-in, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle, which passes the list of circles it keeps. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    /** In metres. */
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public float getStrokeWidth() { return options.getStrokeWidth(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public int getFillColor() { return options.getFillColor(); }

    public void remove() {
        owner.remove(this);
    }
}
