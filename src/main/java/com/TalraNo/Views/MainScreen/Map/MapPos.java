/*
 * Wraps one point of sale on a Google map and keeps its marker in step with the camera zoom. The
 * constructor stores the data and calls zoomUpdated at once, so a marker can appear immediately;
 * callers then call zoomUpdated again as the zoom changes. A marker is shown only when the
 * position's random value is below the visibility factor, drawn small or big around a zoom
 * threshold, and removed otherwise.
 */
package com.TalraNo.Views.MainScreen.Map;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Config;
import com.TalraNo.Model.Pos;
import com.TalraNo.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapPos {
    private Pos.PosForMap posData;
    private GoogleMap map;
    private Marker marker;
    /**
     * True when the current marker uses the small icon; together with marker it decides whether a
     * redraw is needed.
     */
    private boolean small;
    /**
     * Integer zoom from the previous zoomUpdated call; it starts at 0, so the first call draws a
     * marker unless the zoom truncates to 0.
     */
    private int lastZoom;
    private String logo;
    private int brandServerId;
    private String brandName;
    private static final String TAG = MapPos.class.getSimpleName();
    private final static boolean DEBUG = false;

    public MapPos(float randomPosVisibilityFactor, Pos.PosForMap posData, GoogleMap map, String logo, int brandServerId, String brandName) {
        if (posData == null || map == null) {
            throw new IllegalArgumentException("PosData or Map is null");
        }
        this.map = map;
        this.logo = logo;
        this.brandServerId = brandServerId;
        this.brandName = brandName;
        this.posData = posData;
        zoomUpdated(randomPosVisibilityFactor);
    }

    public Pos.PosForMap getPosData() {
        return this.posData;
    }

    public String getBrandName() {
        return brandName;
    }

    /**
     * The zoom is truncated, so 14.2 and 14.9 both give 14 and movement within one level does no
     * work; a new visibility factor likewise takes effect only when the integer zoom changes.
     */
    public void zoomUpdated(float randomPosVisibilityFactor) {
        int currentZoom = (int) this.map.getCameraPosition().zoom;
        // On slow devices markers are hidden below a minimum zoom; lastZoom is still recorded, so
        // zooming back in counts as a change and redraws the marker.
        if (DeviceInfo.getInstance().isSlowDevice()) {
            if (currentZoom < Config.getMinZoomLevelForShowOnSlowDevices()) {
                removeMarker();
                lastZoom = currentZoom;
                return;
            }
        }
        if (lastZoom != currentZoom) {
            // Example: randomEventValue 0.3 with factor 0.5 shows the marker, while factor 0.2
            // removes it.
            if (posData.randomEventValue < randomPosVisibilityFactor) {
                if (currentZoom >= Config.getBigMarkerZoomLevel()) {
                    addBigMarker();
                } else {
                    addSmallMarker();
                }
            } else {
                removeMarker();
            }
        }

        lastZoom = currentZoom;

    }

    public void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    public Marker getMarker() {
        return this.marker;
    }

    public String getLogo() {
        return logo;
    }

    public int getBrandServerId() {
        return brandServerId;
    }

    /**
     * Removing first keeps at most one marker per position on the map.
     */
    private void addMarker(MarkerOptions opt){
        removeMarker();
        marker = this.map.addMarker(opt);
    }

    private void addSmallMarker() {
        // Skips the redraw when a small marker already exists; a null marker after removeMarker
        // forces a new one. The icon is red when offers exist, blue otherwise.
        if (!small || marker == null) {
            addMarker(
                    new MarkerOptions()
                            .position(new LatLng(posData.latitude, posData.longitude))
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(2.5f, 1.0f)
                            .icon(!posData.offersExist ? BitmapDescriptorFactory.fromResource(R.drawable.pos_blue_small) : BitmapDescriptorFactory.fromResource(R.drawable.pos_red_small))
            );
            small = true;
        }

    }

    private void addBigMarker() {
        // Mirror of addSmallMarker: redraws only when switching from small or when no marker
        // exists.
        if (small || marker == null) {
            addMarker(
                    new MarkerOptions()
                            .position(new LatLng(posData.latitude, posData.longitude))
                            .anchor(0.4765625f, 0.4609375f).infoWindowAnchor(0.95f, 0.65f)
                            .icon(!posData.offersExist ? BitmapDescriptorFactory.fromResource(R.drawable.pos_blue) : BitmapDescriptorFactory.fromResource(R.drawable.pos_red))
            );
            small = false;
        }
    }

}
