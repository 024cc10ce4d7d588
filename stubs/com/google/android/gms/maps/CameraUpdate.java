package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate: a change of the camera, made by
 * CameraUpdateFactory.
 */
public final class CameraUpdate {

    private final CameraPosition target;
    private final float zoom;

    CameraUpdate(CameraPosition target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (target != null) {
            return target;
        }
        return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
    }
}
