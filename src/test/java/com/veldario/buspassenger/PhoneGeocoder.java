// PhoneGeocoder: the phone's geocoder, part of the host (see Phone). It knows only the addresses that a test or the start
// command's place: step adds; Robolectric's own answers per Geocoder instance, which the app creates anew each time.
package com.veldario.buspassenger;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class PhoneGeocoder {
  /**
   * Shared by every geocoder instance and by the static add, so an address added once is seen by
   * each Geocoder the app creates later; reset empties it between tests.
   */
  static final List<Address> places = new ArrayList<>();
  private Locale locale;

  @Implementation protected void __constructor__(Context context, Locale locale) { this.locale = locale; }
  @Implementation protected static boolean isPresent() { return true; }

  @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
    List<Address> out = mine();
    // Nearest first by straight-line distance in degrees: from (21.0, 105.8), an address at (21.1,
    // 105.8) lies 0.1 away and sorts ahead of one at (21.0, 106.0), which lies 0.2 away.
    out.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)));
    // Returns everything when max exceeds the number of addresses, and nothing when max is 0.
    return out.subList(0, Math.min(max, out.size()));
  }

  @Implementation protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
    List<Address> out = new ArrayList<>();
    // Keeps an address only if the name, ignoring case, occurs in its feature name joined by a
    // space to its first address line, and its point lies inside the box with the edges counted as
    // inside; matching stops at max addresses.
    for (Address a : mine()) if (out.size() < max && (a.getFeatureName() + " " + a.getAddressLine(0)).toLowerCase().contains(name.toLowerCase())
        && a.getLatitude() >= south && a.getLatitude() <= north && a.getLongitude() >= west && a.getLongitude() <= east) out.add(a);
    return out;
  }

  private List<Address> mine() {
    List<Address> out = new ArrayList<>();
    // Only the language is compared, so an address added with "vi" reaches only a geocoder built
    // with a Vietnamese locale.
    for (Address a : places) if (a.getLocale().getLanguage().equals(locale.getLanguage())) out.add(a);
    return out;
  }

  static Address add(String language, String feature, String line, String city, double lat, double lng) {
    Address a = new Address(new Locale(language)); a.setFeatureName(feature); a.setAddressLine(0, line);
    a.setLocality(city); a.setLatitude(lat); a.setLongitude(lng); places.add(a);
    return a;
  }

  @Resetter public static void reset() { places.clear(); }
}
