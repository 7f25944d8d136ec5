// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A view of one solid colour. getMapAsync hands its GoogleMap over on the main looper, lifecycle
 * calls do nothing, and a click reports onMapClick at the camera target. Its content description reads
 * what the map shows (markers, lines, circles), as the SDK's map offers its markers to screen readers.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFE5E3DF);
        setClickable(true);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override public boolean performClick() {
        super.performClick();
        map.click();
        return true;
    }

    /** Not in the SDK: the host's tap on a labelled place (a point of interest) at the camera target. */
    public void tapPlace(String name) { map.clickPlace(name); }

    @Override public CharSequence getContentDescription() { return map.describe(); }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
}
