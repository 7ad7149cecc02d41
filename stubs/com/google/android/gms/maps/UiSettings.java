// Stand-in for Google Maps' UiSettings (play-services-maps is not served): keeps the flags, draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomGestures = true, zoomControls, compass = true, scrollGestures = true, myLocationButton = true;
    private boolean tiltGestures = true, rotateGestures = true, indoorLevelPicker = true, mapToolbar = true;

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
}
