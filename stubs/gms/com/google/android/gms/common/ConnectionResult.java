// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
