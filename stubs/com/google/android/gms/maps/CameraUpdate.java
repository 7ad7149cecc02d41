// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served): a camera move the GoogleMap stand-in applies.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        /** The position after the move, from the current one and the map's view (for its size). */
        CameraPosition apply(CameraPosition from, View mapView);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
