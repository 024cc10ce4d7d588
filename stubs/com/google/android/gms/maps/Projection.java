package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps SDK's Projection: places a point on the map view with the Web
 * Mercator projection (256-pixel world at zoom 0), the camera target at the view's centre.
 * Bearing and tilt are not applied.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = worldX(location, world) - worldX(camera.target, world);
        double y = worldY(location, world) - worldY(camera.target, world);
        return new Point((int) Math.round(x + width / 2.0), (int) Math.round(y + height / 2.0));
    }

    private static double worldX(LatLng point, double world) {
        return (point.longitude + 180) / 360 * world;
    }

    private static double worldY(LatLng point, double world) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }
}
