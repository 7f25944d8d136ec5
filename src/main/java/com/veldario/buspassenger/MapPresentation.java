/*
 * Gives map code a Vietnamese-locale context and switches a Google map between its plain and
 * satellite layers.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.maps.GoogleMap;

import java.util.Locale;

final class MapPresentation {
    static Context context(Context source) {
        // Works on a copy, so the source context's configuration is left as it was.
        Configuration configuration = new Configuration(source.getResources().getConfiguration());
        configuration.setLocale(new Locale("vi", "VN"));
        return source.createConfigurationContext(configuration);
    }

    static void layer(GoogleMap map, boolean satellite) {
        // Satellite means the hybrid type, satellite imagery with labels; a null map is ignored.
        if (map != null) map.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }
}
