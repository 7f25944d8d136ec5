// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the map type, the camera target and zoom, and the added markers, circles and polylines. Camera
 * updates apply at once. Nothing here makes gestures, info-window taps or marker drags, so those
 * listeners are accepted and never called; the events are onMapClick from a MapView click and
 * onPoiClick from the host's tap on a labelled place (MapView.tapPlace).
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mapClickListener;
    private OnPoiClickListener poiClickListener;

    GoogleMap() {}

    /** Reports a click on the MapView at the camera target. */
    void click() {
        if (mapClickListener != null) mapClickListener.onMapClick(target);
    }

    /** Reports a tap on a labelled place of this name at the camera target. */
    void clickPlace(String name) {
        if (poiClickListener != null) poiClickListener.onPoiClick(new PointOfInterest(target, name));
    }

    /** What the map shows, as a screen reader would read it: type, camera, visible markers, lines and circles. */
    String describe() {
        StringBuilder s = new StringBuilder(String.format(Locale.US, "%s map at %.6f, %.6f, zoom %.0f",
                mapType == MAP_TYPE_HYBRID ? "satellite" : "road", target.latitude, target.longitude, zoom));
        for (Marker marker : markers) if (marker.isVisible()) s.append(String.format(Locale.US, "; marker %s at %.6f, %.6f",
                marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude));
        for (Polyline line : polylines) s.append("; ").append(line.getPattern() == null ? "line" : "dashed line")
                .append(" through ").append(line.getPoints().size()).append(" points");
        for (Circle circle : circles) if (circle.isVisible()) s.append(String.format(Locale.US, "; circle of %.0f m at %.6f, %.6f",
                circle.getRadius(), circle.getCenter().latitude, circle.getCenter().longitude));
        return s.toString();
    }

    public void setMapType(int type) { mapType = type; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        zoom = Math.max(2, Math.min(21, zoom + update.zoomBy));
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void stopAnimation() {}

    public boolean setMapStyle(MapStyleOptions style) { return true; }

    public CameraPosition getCameraPosition() { return new CameraPosition(target); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {}

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {}

    public void setOnPoiClickListener(OnPoiClickListener listener) { poiClickListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {}

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
