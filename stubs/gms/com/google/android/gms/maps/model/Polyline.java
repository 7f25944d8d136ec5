// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Keeps a copy of the points, and the pattern, its options had when it was added. */
public final class Polyline {
    private final List<LatLng> points;
    private final List<PatternItem> pattern;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        pattern = options.getPattern();
    }

    public List<LatLng> getPoints() { return points; }

    public List<PatternItem> getPattern() { return pattern; }
}
