// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.model.LatLng (not served as a jar).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given, unlike the real LatLng, which clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
