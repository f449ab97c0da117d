// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.model.CameraPosition (not served as a jar).
package com.google.android.gms.maps.model;

/**
 * The real class also holds bearing and tilt.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
