// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.Projection (not served as a jar):
// the visible region of a camera on a view of the given size in dp, by the app's MercatorProjection
// (a world of 256 dp at zoom 0, doubled per zoom level).
package com.google.android.gms.maps;

import com.TalraNo.Common.MercatorProjection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        // MercatorProjection takes whole zoom levels; a fractional rest scales the result.
        int wholeZoom = (int) Math.floor(camera.zoom);
        double scale = Math.pow(2, camera.zoom - wholeZoom);
        double worldDp = 256.0 * Math.pow(2, camera.zoom);
        double x = MercatorProjection.longitudeToDp(camera.target.longitude, wholeZoom) * scale;
        double y = MercatorProjection.latitudeToDp(camera.target.latitude, wholeZoom) * scale;
        LatLng southwest = new LatLng(latitude(y + heightDp / 2, worldDp), longitude(x - widthDp / 2, worldDp));
        LatLng northeast = new LatLng(latitude(y - heightDp / 2, worldDp), longitude(x + widthDp / 2, worldDp));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double longitude(double x, double worldDp) {
        // Longitudes are clamped to ±180, so a view crossing the antimeridian is cut off at the
        // edge, whereas real bounds may cross it with the southwest longitude above the northeast
        // one.
        return Math.max(-180, Math.min(180, x / worldDp * 360 - 180));
    }

    // Inverse of MercatorProjection.latitudeToDp; y is kept on the world, so latitudes stay within the map's +-85.05.
    private static double latitude(double y, double worldDp) {
        double mercN = Math.PI * (1 - 2 * Math.max(0, Math.min(worldDp, y)) / worldDp);
        return Math.toDegrees(Math.atan(Math.sinh(mercN)));
    }
}
