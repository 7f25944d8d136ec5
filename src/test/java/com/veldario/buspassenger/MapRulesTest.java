/*
 * Pins down, with hand-picked numbers, the pure rules behind place picking and the route map:
 * which location fixes count, which place-name queries may be sent, reviewed Chinese-to-Vietnamese
 * names, bilingual name joining, reading geocoding feedback, phone-geocoder lookups, marquee
 * motion and coarse service areas. PhoneGeocoder is installed as a Robolectric shadow, so lookups
 * answer from the entries each test adds. The last test drives ForegroundLocation on a Robolectric
 * activity, granting permissions, enabling providers and advancing the main looper's clock so that
 * timeouts fire in order.
 */
package com.veldario.buspassenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.maps.model.LatLng;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the place picker and the route map rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class MapRulesTest {
  @Test public void locationQualityBoundsAgeAndAccuracy() {
    // Coordinates reject NaN, infinities and a latitude past 90; the bounds themselves, -90 and
    // 180, still pass.
    assertFalse(LocationQuality.coordinates(Double.NaN, 0));
    assertFalse(LocationQuality.coordinates(0, Double.POSITIVE_INFINITY));
    assertFalse(LocationQuality.coordinates(90.0001, 0));
    assertTrue(LocationQuality.coordinates(-90, 180));
    // valid takes latitude, longitude, accuracy, fix time and now: 16,000 - 1,000 = 15,000 ms
    // passes and 15,001 ms fails, so the age limit is inclusive; a zero accuracy, a zero time or a
    // time after now each fail.
    assertTrue(LocationQuality.valid(21, 105, 10, 1_000, 16_000));  // exactly 15 s old
    assertFalse(LocationQuality.valid(21, 105, 10, 1_000, 16_001));
    assertFalse(LocationQuality.valid(21, 105, 10, 2_000, 1_999));  // from the future
    assertFalse(LocationQuality.valid(21, 105, 0, 1_000, 1_000));
    assertFalse(LocationQuality.valid(21, 105, 10, 0, 1_000));  // no time
    // better weighs a candidate's accuracy and time against the best's at now: any candidate beats
    // no best, or a best 19 s old (20,000 - 1,000), and an older one never wins.
    assertTrue(LocationQuality.better(99, 1_000, 10, 0, 1_000));  // no best yet
    assertTrue(LocationQuality.better(99, 20_000, 10, 1_000, 20_000));  // best too old
    assertFalse(LocationQuality.better(5, 9_000, 10, 10_000, 10_000));  // older than the best
    // A candidate as new as the best must not be coarser: 11 m against 10 m loses.
    assertFalse(LocationQuality.better(11, 10_000, 10, 10_000, 10_000));
    // A candidate at least 5 s newer may be up to 1.5 times coarser: 15 ≤ 10 × 1.5 wins, 16 loses,
    // and at 4.999 s newer even 12 m loses.
    assertTrue(LocationQuality.better(15, 15_000, 10, 10_000, 15_000));  // 5 s newer, 1.5 times coarser
    assertFalse(LocationQuality.better(16, 15_000, 10, 10_000, 15_000));
    assertFalse(LocationQuality.better(12, 14_999, 10, 10_000, 15_000));
    // canPick takes accuracy, time, now, precise permission and mock: only a real fix of at most
    // 50 m, under precise permission and at most 15 s old (15,001 ms fails) may be picked.
    assertTrue(LocationQuality.canPick(50, 1_000, 2_000, true, false));
    assertFalse(LocationQuality.canPick(51, 1_000, 2_000, true, false));
    assertFalse(LocationQuality.canPick(5, 1_000, 2_000, false, false));  // approximate permission
    assertFalse(LocationQuality.canPick(5, 1_000, 2_000, true, true));  // mock
    assertFalse(LocationQuality.canPick(5, 1_000, 16_001, true, false));
  }

  @Test public void placeNameQueryMapsReviewedNamesAndRejectsWhatMustNotBeSent() {
    // Whitespace inside the name is ignored before the table lookup, so " 北 宁 省 " still matches; a
    // name not in the table, or null, gives null.
    assertEquals("Bắc Ninh", PlaceNameQuery.reviewed(" 北 宁 省 "));
    assertEquals("My Điền 2, Bắc Giang", PlaceNameQuery.reviewed("北江美田2"));
    assertNull(PlaceNameQuery.reviewed("还剑湖"));
    assertNull(PlaceNameQuery.reviewed(null));
    // Refused: null, blank, over 200 characters, links, an e-mail sign, a geo URI, coordinate
    // labels or pairs, a degree sign, phone numbers, password words, key-like text, a
    // bidirectional override and a line break.
    for (String bad : new String[] {null, " ", "x".repeat(201), "Hà Nội https://x.example", "www.x.vn", "a@b", "geo:21,105",
        "lat: 21", "经度", "21.03, 105.85", "21°", "+84 912 345 678", "0912 345 678", "my password", "mật khẩu",
        "-----BEGIN KEY", "sk-abcdefghijklmnopqrstuvwx", "Hà\u202eNội", "Hà\nNội"})
      assertFalse(bad, PlaceNameQuery.safe(bad));
    // Digits alone do not make text unsafe: a district number, a named-point phrase with decimals
    // and exactly 200 characters all pass.
    for (String good : new String[] {"Hồ Hoàn Kiếm", "Quận 1", "My Điền 2", "Điểm 21.03 Bắc 105.85 Đông", "x".repeat(200)})
      assertTrue(good, PlaceNameQuery.safe(good));
    // vietnamese wants Latin-script words: any Han character, digits only or an embedded
    // coordinate pair fails.
    assertTrue(PlaceNameQuery.vietnamese("Hà Nội"));
    assertFalse(PlaceNameQuery.vietnamese("Hà Nội 河内"));
    assertFalse(PlaceNameQuery.vietnamese("123"));
    assertFalse(PlaceNameQuery.vietnamese("Hà Nội 21.03, 105.85"));
  }

  @Test public void placeNameRulesJoinVietnameseAndChineseNames() {
    // chinese returns the trimmed Chinese name, or "" when it is null, has no Han character, or
    // equals the source once trimmed.
    assertEquals("河内", PlaceNameRules.chinese("Hà Nội", " 河内 "));
    assertEquals("", PlaceNameRules.chinese(" 河内", "河内"));  // the same as the source
    assertEquals("", PlaceNameRules.chinese("Hà Nội", "Hanoi"));  // no Han character
    assertEquals("", PlaceNameRules.chinese("Hà Nội", null));
    // Vietnamese and Chinese are joined by " / ", and commas (full-width too), line breaks and
    // runs of spaces become single spaces.
    assertEquals("Hà Nội Hoàn Kiếm / 河内 还剑", PlaceNameRules.routeName("Hà Nội,\nHoàn  Kiếm", "河内，还剑"));
    String long95 = "a".repeat(95);
    // The limit is 100 characters: 95 + 3 for " / " + 3 = 101, so the Chinese part is dropped
    // before the Vietnamese one is cut.
    assertEquals(long95, PlaceNameRules.routeName(long95, "河内市"));  // the Chinese part goes first
    assertEquals("a".repeat(100), PlaceNameRules.routeName("a".repeat(120), ""));
    // Cutting at 100 would split the surrogate pair at indexes 99 and 100, so the cut moves back
    // to 99.
    assertEquals("a".repeat(99), PlaceNameRules.routeName("a".repeat(99) + "\uD83D\uDE8C" + "a", ""));  // a pair is not split
    // A two-part "Chinese / Vietnamese" name is trimmed and swapped; two Chinese parts, or more
    // than two parts, stay as they are.
    assertEquals("Hà Nội / 河内", PlaceNameRules.vietnameseFirst(" 河内 / Hà Nội "));
    assertEquals("Hà Nội / 河内", PlaceNameRules.vietnameseFirst("Hà Nội / 河内"));
    assertEquals("河内 / 北宁", PlaceNameRules.vietnameseFirst("河内 / 北宁"));
    assertEquals("河内 / Hà / Nội", PlaceNameRules.vietnameseFirst("河内 / Hà / Nội"));
    // A non-blank override wins, trimmed; a blank one falls back to vietnameseFirst of the stored
    // name.
    assertEquals("Hà Nội / 河内", PlaceNameRules.primary("河内 / Hà Nội", " "));
    assertEquals("Hồ Gươm", PlaceNameRules.primary("河内 / Hà Nội", " Hồ Gươm "));
  }

  private static JSONObject item(double lat, double lng, String name, String city) throws Exception {
    // The address is always "Addr " plus the name, so the expected arrays tell which item was
    // taken.
    return new JSONObject().put("latitude", lat).put("longitude", lng).put("name", name).put("address", "Addr " + name).put("city", city);
  }

  private static JSONObject places(JSONObject... items) throws Exception {
    // These provider and language values are the ones read accepts; the tests overwrite either to
    // see it refused.
    return new JSONObject().put("provider", "google_geocoding").put("language", "vi").put("items", new JSONArray(items));
  }

  @Test public void googlePlaceFeedbackTakesTheFirstFittingNearbyVietnameseItem() throws Exception {
    // Only latitude differs from the reference 21.0278: the near item is 0.001°, about 111 m, off,
    // and the far one lies farther and is skipped when no area is wanted.
    JSONObject far = item(21.0300, 105.8500, "Xa", "Hà Nội"), near = item(21.0288, 105.8500, "Gần", "Hà Nội");  // 220 m, 110 m
    assertArrayEquals(new String[] {"Gần", "", "Addr Gần", "Hà Nội", "Google Maps"},
        GooglePlaceFeedback.read(places(far, near), 21.0278, 105.85, false));
    // With the area flag the first item is taken whatever its distance, and its city replaces the
    // name.
    assertArrayEquals(new String[] {"Hà Nội", "", "Addr Xa", "Hà Nội", "Google Maps"},
        GooglePlaceFeedback.read(places(far, near), 21.0278, 105.85, true));  // a city may lie far off
    assertNull(GooglePlaceFeedback.read(places(near).put("language", "en"), 21.0278, 105.85, false));
    assertNull(GooglePlaceFeedback.read(places(near).put("provider", "device"), 21.0278, 105.85, false));
    // Skipped items: a Han-character name, a name over 160 or a city over 100 characters, a
    // latitude of 95; with none left, read answers null.
    assertNull(GooglePlaceFeedback.read(places(item(21.0288, 105.85, "河内", "Hà Nội"), item(21.0288, 105.85, "a".repeat(161), ""),
        item(21.0288, 105.85, "Dài", "c".repeat(101)), item(95, 105.85, "Sai", "")), 21.0278, 105.85, false));
    JSONObject[] nine = new JSONObject[9];
    for (int i = 0; i < 8; i++) nine[i] = far;
    nine[8] = near;  // only the first eight are read
    assertNull(GooglePlaceFeedback.read(places(nine), 21.0278, 105.85, false));
    // One degree of latitude gives 111,195 m, matching a sphere of 6,371 km: 2π × 6,371,000 / 360
    // ≈ 111,195.
    assertEquals(111_195, GooglePlaceFeedback.distance(21, 105, 22, 105), 1);
  }

  @Test public void vietnamesePlaceNamesAskThePhoneGeocoderInBothLanguages() {
    Context context = RuntimeEnvironment.getApplication();
    PhoneGeocoder.add("vi", "Xa", "Đường Xa", "Hà Nội", 21.0300, 105.85);  // 240 m
    PhoneGeocoder.add("vi", "12", "12 Phố Huế, Hà Nội", "Hà Nội", 21.0288, 105.85).setThoroughfare("Phố Huế");
    PhoneGeocoder.add("zh", "12", "河内市顺化街12号", "河内市", 21.0288, 105.85);
    // The answer is Vietnamese name, Chinese name, address and city: the nearby vi entry is named
    // from its feature and thoroughfare, the zh entry's address gives the Chinese name, and the
    // farther entry is passed over.
    assertArrayEquals(new String[] {"12 Phố Huế", "河内市顺化街12号", "12 Phố Huế, Hà Nội", "Hà Nội"},
        VietnamesePlaceNames.lookup(context, 21.0279, 105.85, "Điểm", false));
    // About 0.12° (13 km) away, the area flag still yields the city as name, its Chinese city and
    // the first entry's address.
    assertArrayEquals(new String[] {"Hà Nội", "河内市", "Đường Xa", "Hà Nội"},
        VietnamesePlaceNames.lookup(context, 21.15, 105.85, "Điểm", true));  // 13 km off: still the area
    // Without the flag the far point keeps the given name and empty fields.
    assertArrayEquals(new String[] {"Điểm", "", "", ""}, VietnamesePlaceNames.lookup(context, 21.15, 105.85, "Điểm", false));
  }

  @Test public void marqueeHoldsScrollsHoldsAndReturns() {
    // offset takes elapsed milliseconds, distance in pixels and speed in pixels per second; zero
    // distance or zero speed never moves.
    assertEquals(0, MarqueeMotion.offset(2_600, 0, 24), 0);
    assertEquals(0, MarqueeMotion.offset(2_600, 48, 0), 0);
    assertEquals(0, MarqueeMotion.offset(1_000, 48, 24), 0);  // 48 px at 24 px/s: hold 1.6 s, travel 2 s
    // Forward travel runs from 1.6 s to 3.6 s, so 2.6 s is halfway, 24 px.
    assertEquals(24, MarqueeMotion.offset(2_600, 48, 24), 1e-3);
    // The far hold lasts from 3.6 to 5.2 s; the return from 5.2 to 7.2 s passes 24 px at 6.2 s and
    // reaches 0 as the 7.2 s cycle restarts.
    assertEquals(48, MarqueeMotion.offset(4_000, 48, 24), 1e-3);
    assertEquals(24, MarqueeMotion.offset(6_200, 48, 24), 1e-3);
    assertEquals(0, MarqueeMotion.offset(7_200, 48, 24), 1e-3);  // a new cycle
  }

  @Test public void serviceAreaShowsOnlyForAPublishedOfferAndOnlyCoarsely() throws Exception {
    // Only an offer that is published and has expired exactly false is shown.
    JSONObject listing = new JSONObject().put("kind", "offer").put("status", "published").put("expired", false)
        .put("serviceArea", new JSONObject().put("latitude", 21.0287).put("longitude", 105.8342));
    LatLng area = ServiceAreaMap.destination(listing);
    // The point is snapped to a 0.05° grid: 21.0287 becomes 21.05 and 105.8342 becomes 105.85.
    assertEquals(21.05, area.latitude, 1e-9);
    assertEquals(105.85, area.longitude, 1e-9);
    // Each copy changes one field and must yield null: a JSON null for expired, a quotaRestricted
    // entry even of "no", a closed moderation, a request, a latitude given as a string.
    assertNull(ServiceAreaMap.destination(new JSONObject(listing.toString()).put("expired", JSONObject.NULL)));
    assertNull(ServiceAreaMap.destination(new JSONObject(listing.toString()).put("quotaRestricted", "no")));
    assertNull(ServiceAreaMap.destination(new JSONObject(listing.toString()).put("moderation", new JSONObject().put("status", "closed"))));
    assertNull(ServiceAreaMap.destination(new JSONObject(listing.toString()).put("kind", "request")));
    assertNull(ServiceAreaMap.destination(new JSONObject(listing.toString()).put("serviceArea", new JSONObject().put("latitude", "21").put("longitude", 105))));
  }

  private static Location fix(String provider, float accuracy, boolean mock) {
    Location location = new Location(provider);
    location.setLatitude(21); location.setLongitude(105.8); location.setAccuracy(accuracy); location.setMock(mock);
    // Both clocks are stamped now, so the fix counts as fresh when simulated at once.
    location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  private static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  @Test public void foregroundLocationTakesFreshRealFixesAndEndsAtTheTargetOrTheTimeout() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<String> heard = new ArrayList<>();
    ForegroundLocation.Result result = new ForegroundLocation.Result() {
      // Each callback is recorded as the rounded accuracy, plus " final" when complete, or as the
      // failure reason.
      @Override public void located(Location location, boolean complete) { heard.add(Math.round(location.getAccuracy()) + (complete ? " final" : "")); }
      @Override public void unavailable(String reason) { heard.add(reason); }
    };
    ForegroundLocation location = new ForegroundLocation(activity);
    // With no location permission granted the lookup fails with "permission".
    location.locate(result);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertTrue(ForegroundLocation.permitted(activity) && !ForegroundLocation.precise(activity));
    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    location.locate(result);  // approximate permission uses the network provider alone, which is off
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Location cached = fix(LocationManager.NETWORK_PROVIDER, 5, false);
    // The cached fix is stamped a second before the lookup starts, so it is ignored, as is the
    // mock one.
    wait(1);
    location.locate(result);
    shadowOf(manager).simulateLocation(cached);  // taken before the lookup began
    shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5, true));  // a mock location
    wait(11);
    // The 40 m fix is the first accepted and is reported at once, not yet final.
    shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40, false));
    wait(1);
    // 60 m is within 1.5 × 40 m, so only the 1 s gap keeps it from replacing the best, and 40 is
    // reported again.
    shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 60, false));  // coarser, not 5 s newer
    wait(13);  // approximate fixes wait for the timeout, which takes the best one still fresh
    // When the timeout fires, at most 25 s after the start, the 40 m fix taken at 11 s is at most
    // 14 s old and still fresh.
    assertEquals(List.of("permission", "disabled", "40", "40", "40 final"), heard);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    location.locate(result);
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 25, false));  // precise at the target ends at once
    wait(0);
    // A precise 25 m fix ends at once while a 30 m one does not, so the target lies from 25 m up
    // to under 30 m.
    assertEquals("25 final", heard.get(heard.size() - 1));
    location.locate(result);
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30, false));
    wait(25);  // the only fix is 25 s old by then
    // A best fix older than 15 s is not delivered as final at the timeout; "timeout" is reported
    // instead.
    assertEquals(List.of("30", "timeout"), heard.subList(heard.size() - 2, heard.size()));
    Location noAccuracy = fix(LocationManager.GPS_PROVIDER, 5, false);
    noAccuracy.removeAccuracy();
    // A Location without accuracy is refused just as null is.
    assertFalse(ForegroundLocation.valid(noAccuracy) || ForegroundLocation.valid(null));
  }
}
