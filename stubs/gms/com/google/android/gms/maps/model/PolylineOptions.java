// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Keeps the added points and the pattern; colour and width are accepted, as the stand-in draws nothing. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private List<PatternItem> pattern;

    public PolylineOptions() {}

    public PolylineOptions color(int color) { return this; }

    public PolylineOptions width(float width) { return this; }

    public PolylineOptions pattern(List<PatternItem> pattern) { this.pattern = pattern; return this; }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    public List<LatLng> getPoints() { return points; }

    public List<PatternItem> getPattern() { return pattern; }
}
