// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {}
}
