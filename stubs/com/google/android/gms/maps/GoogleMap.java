// Stand-in for Google Maps' GoogleMap (play-services-maps is not served). A renderer: it draws no map, but keeps the
// camera, the markers and circles added, the settings and the listeners set, so a test can read them and fire them.
package com.google.android.gms.maps;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MAX_ZOOM = 21;

    public interface OnMyLocationClickListener {
        void onMyLocationClick(@NonNull Location location);
    }

    private final Fragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;
    private float maxZoom = MAX_ZOOM;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private OnMyLocationClickListener onMyLocationClickListener;

    /** Made by SupportMapFragment; the fragment's view gives the map its size. */
    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = update.move.apply(camera, fragment.getView());
        camera = new CameraPosition(to.target, Math.max(0, Math.min(maxZoom, to.zoom)));
    }

    /** No animation here: the camera is at its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    /** Stand-in only: the markers and circles on the map, oldest first. */
    public List<Marker> getMarkers() { return markers; }
    public List<Circle> getCircles() { return circles; }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }
    public boolean isIndoorEnabled() { return indoorEnabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) { onMyLocationClickListener = listener; }
    /** Stand-in only: the listener a tap on the location dot would call. */
    public OnMyLocationClickListener getOnMyLocationClickListener() { return onMyLocationClickListener; }
}
