// Stand-in of Google Play services maps for running the app on Robolectric, with only the members the app calls.
package com.google.android.gms.common;

import android.content.Context;

/** Always reports Play services as available. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
