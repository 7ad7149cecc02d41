package jp.valdefen.util;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

public class MapUtil {
    /**
     * Highest zoom the map allows; applied as the max zoom preference below.
     */
    private static final int ZOOMELEVEL_THRESHOLD = 18;

    public static void setupDefaultMapUiConfig(UiSettings uiSettings) {
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        // The default my-location button is hidden, though a click listener is still set on the
        // location dot.
        uiSettings.setMyLocationButtonEnabled(false);

        // regulate the effect of tilt and rotate gestures
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }

    public static void setupDefaultMapConfig(GoogleMap googleMap) {
        // Set GoogleMap type
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Set max Zoom Level
        googleMap.setMaxZoomPreference(ZOOMELEVEL_THRESHOLD);

        // enable/disable the overlay Indoor Level Picker
        googleMap.setIndoorEnabled(true);

        // enable/disable 3D building
        googleMap.setBuildingsEnabled(false);

        // MyLocation icon Click Event Listener (does nothing)
        googleMap.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
            // An empty listener still replaces any earlier one, so a tap on the dot does nothing.
            @Override
            public void onMyLocationClick(@NonNull Location location) {
            }
        });

    }
}
