// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

/** The stand-in draws no map, so the style JSON is not used. */
public final class MapStyleOptions {
    public MapStyleOptions(String json) {}
}
