/*
 * Shows a listing's public service area on a Google map card, with a road/satellite layer toggle
 * and a button that runs the caller's navigation action. create() builds the view only when
 * destination() finds a showable, coarsened point. The map arrives asynchronously: the callback
 * draws a circle and marker, centres the camera and enables the layer buttons through update().
 * The host must forward its lifecycle through start/resume/pause/stop/close/lowMemory, which pass
 * each step to the MapView at most once per state change.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

final class ServiceAreaMap extends LinearLayout {
    /**
     * satellite starts true, so the map opens on the satellite layer; the four lifecycle flags
     * make the forwarding methods idempotent.
     */
    private final Activity activity;
    private final MapView view;
    private final Button road, sky;
    private final QmxTheme theme;
    private GoogleMap map;
    private boolean satellite = true, resumed, started, destroyed;

    private ServiceAreaMap(Activity context, JSONObject listing, JSONObject area, Runnable navigate) {
        super(context);
        activity = context;
        theme = new QmxTheme(context);
        setOrientation(VERTICAL);
        setPadding(dp(10), dp(10), dp(10), dp(10));
        setBackground(theme.shape(context, theme.surface, 14));
        TextView title = new TextView(context);
        title.setText(NativeText.map(context, "服务商公开区域"));
        title.setTextSize(16);
        addView(title);
        theme.style(title);
        LinearLayout layers = new LinearLayout(context);
        layers.setBaselineAligned(false);
        addView(layers);
        road = control(layers, false);
        sky = control(layers, true);
        view = new MapView(MapPresentation.context(context));
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
        // MapView needs onCreate before getMapAsync and the other lifecycle calls; null means
        // there is no saved state to restore.
        view.onCreate(null);
        TextView note = new TextView(context);
        note.setText(NativeText.map(context, "约略服务区域，非精确上车点；请联系服务商确认。"));
        note.setTextSize(12);
        note.setPadding(0, dp(8), 0, 0);
        addView(note);
        theme.style(note);
        LatLng point = destination(listing);
        Button go = new Button(context);
        go.setAllCaps(false);
        go.setText(NativeText.map(context, "导航过去 · 公开区域"));
        go.setTextSize(14);
        go.setMinHeight(dp(48));
        go.setTag("primary");
        theme.style(go);
        addView(go, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        go.setOnClickListener(v -> navigate.run());
        String name = PlaceNameRules.vietnameseFirst(listing.optString("publisherName"));
        view.getMapAsync(googleMap -> {
            // The map can arrive after close() or after the activity has gone; in that case the
            // map is ignored and map stays null.
            if (destroyed || context.isFinishing() || context.isDestroyed()) return;
            map = googleMap;
            MapPresentation.layer(googleMap, satellite);
            // Runs after map is assigned, because update() enables the layer buttons only when map
            // is non-null.
            update();
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            // The radius is in metres, so the circle covers about 2.5 km around the point.
            googleMap.addCircle(new CircleOptions().center(point).radius(2500)
                .strokeColor(theme.accent).strokeWidth(2)
                .fillColor((theme.accent & 0x00ffffff) | 0x22000000));
            Marker marker = googleMap.addMarker(new MarkerOptions().position(point)
                .title(name.isEmpty() ? NativeText.map(context, "服务商公开区域") : name)
                .snippet(NativeText.map(context, "约略服务区域")));
            if (marker != null) marker.showInfoWindow();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 12));
        });
    }

    /**
     * Returns null, which hides the map, when expired or quotaRestricted is present with any value
     * other than Boolean.FALSE, when moderation status is "closed", when serviceArea is missing,
     * or when PublicServiceArea.visible rejects the listing; otherwise both coordinates go through
     * PublicServiceArea.coarse.
     */
    static LatLng destination(JSONObject listing) {
        for (String key : new String[]{"expired", "quotaRestricted"})
            if (listing.has(key) && !Boolean.FALSE.equals(listing.opt(key))) return null;
        JSONObject moderation = listing.optJSONObject("moderation");
        if (moderation != null && "closed".equals(moderation.optString("status"))) return null;
        JSONObject area = listing.optJSONObject("serviceArea");
        return area != null && PublicServiceArea.visible(listing.optString("kind"),
            listing.optString("status"), false, false, area.opt("latitude"), area.opt("longitude"))
            ? new LatLng(PublicServiceArea.coarse(area.optDouble("latitude")),
                PublicServiceArea.coarse(area.optDouble("longitude")))
            : null;
    }

    /**
     * Callers must handle a null result, which is returned whenever destination() yields no point.
     */
    static ServiceAreaMap create(Activity activity, JSONObject listing, Runnable navigate) {
        JSONObject area = listing.optJSONObject("serviceArea");
        return destination(listing) == null ? null
            : new ServiceAreaMap(activity, listing, area, navigate);
    }

    /**
     * Buttons start disabled; only update() enables them once the map is ready, so the click
     * handler does not run before map is set.
     */
    private Button control(LinearLayout row, boolean useSatellite) {
        Button button = new Button(activity);
        button.setText(NativeText.map(activity, useSatellite ? "卫星地图" : "平面地图"));
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setGravity(Gravity.CENTER);
        row.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        theme.style(button);
        button.setTextSize(13);
        button.setMinHeight(dp(48));
        button.setEnabled(false);
        button.setOnClickListener(v -> {
            satellite = useSatellite;
            MapPresentation.layer(map, satellite);
            update();
        });
        return button;
    }

    private void update() {
        Button[] buttons = {road, sky};
        for (Button button : buttons) {
            // The satellite button is selected when satellite is true and the road button when it
            // is false, so exactly one of the two carries the "primary" tag.
            boolean selected = button == sky ? satellite : !satellite;
            button.setEnabled(map != null && !destroyed);
            button.setSelected(selected);
            button.setTag(selected ? "primary" : null);
            theme.style(button);
            // Size 13 is set again after restyling, matching the size control() gives the buttons.
            button.setTextSize(13);
        }
    }

    /**
     * start() runs first so the MapView always gets onStart before onResume.
     */
    void resume() { start(); if (!destroyed && !resumed) { view.onResume(); resumed = true; } }
    void start() { if (!destroyed && !started) { view.onStart(); started = true; } }
    void pause() { if (!destroyed && resumed) { view.onPause(); resumed = false; } }
    /**
     * pause() runs first so onPause always comes before onStop.
     */
    void stop() { pause(); if (!destroyed && started) { view.onStop(); started = false; } }
    /**
     * Stops the map, destroys it once, and clears map; later lifecycle calls and a late map
     * callback then do nothing.
     */
    void close() { if (destroyed) return; stop(); destroyed = true; view.onDestroy(); map = null; }
    void lowMemory() { if (!destroyed) view.onLowMemory(); }
    /**
     * Converts dp to pixels; at density 2.0, dp(10) returns 20.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
