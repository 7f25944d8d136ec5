// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

/** Keeps what a Marker keeps; draggable and icon are accepted, as the stand-in draws no markers. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions() {}

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

    public MarkerOptions draggable(boolean draggable) { return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { return this; }
}
