// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.model.VisibleRegion (not served as a jar).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Only the bounds; the real class also has the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
