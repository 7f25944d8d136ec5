// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

/** Keeps centre and radius; colours and stroke width are accepted, as the stand-in draws nothing. */
public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions() {}

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    public CircleOptions radius(double radius) { this.radius = radius; return this; }

    public CircleOptions strokeColor(int color) { return this; }

    public CircleOptions strokeWidth(float width) { return this; }

    public CircleOptions fillColor(int color) { return this; }
}
