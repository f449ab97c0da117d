// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.GoogleMap (not served as a jar).
// It draws nothing: it keeps its markers, camera and listeners (the camera is reported again when the
// view's size changes), and shows a marker's info window as a
// child of the map's plain view. getMarkers, getInfoWindowMarker, clickMarker and clickInfoWindow are
// stand-in helpers (not in the real API) so that a test can see the markers and play a tap.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // The whole world, as a new map opens.
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        // A new view size changes the visible region: as the real map, report the camera again.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if ((r - l != or - ol || b - t != ob - ot) && onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    /** Nothing is drawn, so the camera is moved at once and the callback told it finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        return new Projection(camera, view.getWidth() / density, view.getHeight() / density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; the real map needs a location permission and throws
        // SecurityException without one.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on the marker: the listener, or when it does not consume it, centre and open the info window. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Called by Marker.showInfoWindow: the adapter's view, shown over the map; a tap on it plays clickInfoWindow. */
    public void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // With no adapter, or with both adapter methods giving null, no view is added, yet the
        // marker still counts as shown; the real map draws its default window instead.
        infoWindowMarker = marker;
        if (window != null) {
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickInfoWindow(marker);
                }
            });
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            infoWindow = window;
        }
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        infoWindowMarker = null;
    }
}
