// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.model.BitmapDescriptorFactory (not served as a jar).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
