// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.model.BitmapDescriptor (not served as a jar).
// It only names the drawable; getResourceId is a stand-in accessor (not in the real API) for tests.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
