// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.UiSettings (not served as a jar):
// the stand-in map takes no gestures, it only keeps the setting.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
