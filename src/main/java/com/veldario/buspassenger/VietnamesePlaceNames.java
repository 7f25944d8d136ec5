/*
 * Reverse-geocodes one coordinate twice, in Vietnamese and then in Simplified Chinese, and returns
 * {vietnamese, chinese, address, city}. The area flag switches both the naming rule
 * (locality-level names versus a point's own name) and the accepted match radius (20 km versus 150
 * m). Each lookup fails on its own: the Vietnamese name keeps the fallback, and the other fields
 * stay empty.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;
import java.util.Locale;

/**
 * Android-specific reverse geocoding of Vietnamese and Chinese place names.
 */
final class VietnamesePlaceNames {
    static String[] lookup(
            Context context, double latitude, double longitude, String fallback, boolean area) {
        // A null fallback becomes "", so the first slot of the result is never null.
        String vietnamese = fallback == null ? "" : fallback;
        String chinese = "";
        String address = "";
        String city = "";
        try {
            Address local = near(
                    context, latitude, longitude, new Locale("vi", "VN"), area);
            if (local != null) {
                vietnamese = name(local, area);
                address = local.getAddressLine(0) == null ? "" : local.getAddressLine(0);
                String name = TravelPlaceActivity.cityName(local);
                city = name == null ? "" : name;
            }
        } catch (Exception ignored) {
            // Keep the fallback name when the Vietnamese lookup fails.
        }
        try {
            Address local = near(
                    context, latitude, longitude, Locale.SIMPLIFIED_CHINESE, area);
            if (local != null) {
                // Receives the Vietnamese name, which is still the fallback when the first lookup
                // found nothing, together with the Chinese-locale name.
                chinese = PlaceNameRules.chinese(vietnamese, name(local, area));
            }
        } catch (Exception ignored) {
            // The Chinese name stays empty when this lookup fails.
        }
        return new String[]{vietnamese, chinese, address, city};
    }

    private static Address near(
            Context context, double latitude, double longitude, Locale locale, boolean area)
            throws Exception {
        // Without a geocoder service this returns null, and the caller keeps its defaults.
        if (!Geocoder.isPresent()) {
            return null;
        }
        // A blocking call that asks for at most five results.
        List<Address> matches = new Geocoder(context, locale)
                .getFromLocation(latitude, longitude, 5);
        if (matches == null) {
            return null;
        }
        // Takes the first qualifying result in the order returned, not the nearest one.
        for (Address candidate : matches) {
            if (candidate.hasLatitude() && candidate.hasLongitude()
                    && !name(candidate, area).isEmpty()) {
                float[] meters = new float[1];
                Location.distanceBetween(latitude, longitude, candidate.getLatitude(),
                        candidate.getLongitude(), meters);
                // 20,000 m for areas and 150 m for points.
                if (meters[0] <= (area ? 20_000 : 150)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static String name(Address address, boolean area) {
        if (area) {
            // Locality first, then sub-admin area, then admin area.
            for (String candidate : new String[]{
                    address.getLocality(), address.getSubAdminArea(), address.getAdminArea()}) {
                if (candidate != null && !candidate.trim().isEmpty()) {
                    return candidate.trim();
                }
            }
            return "";
        }
        String feature = address.getFeatureName();
        String street = address.getThoroughfare();
        // A feature made only of digits, spaces and hyphens, such as a house number, is skipped in
        // favour of the street. A feature of 45 with thoroughfare T gives "45 T".
        if (feature != null && !feature.trim().isEmpty()
                && !feature.matches("[0-9\\s-]+")) {
            return feature.trim();
        }
        if (street != null && !street.trim().isEmpty()) {
            return ((feature == null ? "" : feature + ' ') + street).trim();
        }
        // Last resort is the first address line, or "".
        String line = address.getAddressLine(0);
        return line == null ? "" : line.trim();
    }
}
