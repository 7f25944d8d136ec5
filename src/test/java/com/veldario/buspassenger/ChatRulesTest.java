// The rules chat and its location cards rest on: the route label of a bus contact, the one map link a
// message may carry as a location, and the links handed to navigation apps and the browser.
package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class ChatRulesTest {
  /**
   * The prefix of the link shape the location tests build on; each test appends only the query
   * value.
   */
  private static final String SEARCH = "https://www.google.com/maps/search/?api=1&query=";

  /**
   * Passes only when the action throws IllegalArgumentException. Any other exception propagates
   * and fails the test, and a normal return fails with "accepted".
   */
  private static void rejected(Runnable action) {
    try { action.run(); } catch (IllegalArgumentException expected) { return; }
    fail("accepted");
  }

  private static String repeat(String text, int times) { return String.join("", Collections.nCopies(times, text)); }

  @Test public void routeLabelIsTheTextAfterTheFirstDotOfABusContactWithAnArrow() {
    // The label is what follows the first " · " of the contact name, kept only when the id starts
    // "bus:" and the rest holds an arrow.
    assertEquals("Hà Nội → Huế", ChatRouteLabel.route("bus:a:r", "Dũng · Hà Nội → Huế"));
    // Surrounding spaces are trimmed, while a later " · " stays inside the label.
    assertEquals("Hà Nội → Huế · đêm", ChatRouteLabel.route("bus:a:r", "Dũng ·  Hà Nội → Huế · đêm "));
    assertEquals("", ChatRouteLabel.route("travel:x", "Dũng · Hà Nội → Huế"));
    assertEquals("", ChatRouteLabel.route("bus:a:r", "Dũng · Hà Nội - Huế"));
    // Without spaces around the dot there is no separator, so there is no label.
    assertEquals("", ChatRouteLabel.route("bus:a:r", "Dũng·Hà Nội → Huế"));
    assertEquals("", ChatRouteLabel.route("bus:a:r", null));
    // A label of 239 letters plus the arrow is 240 characters and is accepted; one more letter,
    // 241, gives "".
    String longest = repeat("a", 239) + "→";
    assertEquals(longest, ChatRouteLabel.route("bus:a:r", "D · " + longest));
    assertEquals("", ChatRouteLabel.route("bus:a:r", "D · " + longest + "a"));
  }

  @Test public void locationMessageRoundTripsAndItsCaptionIsTheRestOfTheText() {
    // The caption is trimmed, and both url and coordinates print six decimals.
    ChatLocationPoint sent = new ChatLocationPoint(21.0285, 105.8542, "  还剑湖 ");
    assertEquals("还剑湖", sent.caption);
    assertEquals(SEARCH + "21.028500,105.854200", sent.url());
    assertEquals("21.028500, 105.854200", sent.coordinates());
    // A caption and link joined by a newline parse back to the same point and caption.
    ChatLocationPoint read = ChatLocationPoint.parse(sent.caption + "\n" + sent.url());
    assertEquals(Arrays.asList(21.0285, 105.8542, "还剑湖"), Arrays.asList(read.latitude, read.longitude, read.caption));
    // The first valid link is the location and -1.5e1 reads as -15. Only that link is cut out,
    // leaving two spaces in the caption; the second link stays in the caption as plain text.
    read = ChatLocationPoint.parse("在这 " + SEARCH + "-1.5e1,2 等 " + SEARCH + "3,4");
    assertEquals(Arrays.asList(-15.0, 2.0, "在这  等 " + SEARCH + "3,4"), Arrays.asList(read.latitude, read.longitude, read.caption));
    // "9,9,9" has three values, so that link is passed over and the next one, "10,11", gives
    // latitude 10.
    assertEquals(10.0, ChatLocationPoint.parse("x " + SEARCH + "9,9,9 " + SEARCH + "10,11").latitude, 0);
  }

  @Test public void onlyTheExactSearchLinkWithTwoParametersIsALocation() {
    // Refused in turn: the wrong scheme, the wrong host, an explicit port, user info, a missing
    // slash, a fragment, an extra or repeated parameter, the wrong or missing api value, an
    // encoded space, latitude 91, longitude 181, a single number, text with no link, null, and a
    // valid link inside 10,000 more characters.
    for (String text : new String[]{
        "http://www.google.com/maps/search/?api=1&query=1,2", "https://maps.google.com/maps/search/?api=1&query=1,2",
        "https://www.google.com:443/maps/search/?api=1&query=1,2", "https://u@www.google.com/maps/search/?api=1&query=1,2",
        "https://www.google.com/maps/search?api=1&query=1,2", SEARCH + "1,2#x", SEARCH + "1,2&z=3", SEARCH + "1,2&query=3,4",
        "https://www.google.com/maps/search/?api=2&query=1,2", "https://www.google.com/maps/search/?query=1,2",
        SEARCH + "1,%202", SEARCH + "91,2", SEARCH + "1,181", SEARCH + "1", "no link", null,
        SEARCH + "1,2 " + repeat("x", 10_000)})
      assertNull(text, ChatLocationPoint.parse(text));
    // The constructor refuses a NaN latitude and a longitude below -180.
    rejected(() -> new ChatLocationPoint(Double.NaN, 0, ""));
    rejected(() -> new ChatLocationPoint(0, -180.5, ""));
  }

  @Test public void directionsLinkGoesToCoordinatesOrElseToNameAndAddress() {
    String dir = "https://www.google.com/maps/dir/?api=1&destination=";
    // Coordinates win over name and address and are joined with an encoded comma (%2C).
    assertEquals(dir + "21.0285%2C105.8542&travelmode=driving&dir_action=navigate",
        NavigationTarget.url(21.0285, 105.8542, "Bến xe", "1 Lê Lợi", "driving"));
    // Without coordinates, the trimmed name and address are joined with ", " and form-encoded, so
    // spaces become "+" and the accented letters become UTF-8 escapes.
    assertEquals(dir + "B%E1%BA%BFn+xe%2C+1+L%C3%AA+L%E1%BB%A3i&travelmode=walking&dir_action=navigate",
        NavigationTarget.url(null, null, " Bến xe ", " 1 Lê Lợi ", "walking"));
    // Only one coordinate, latitude 91 and the "transit" mode are each refused.
    rejected(() -> NavigationTarget.url(21.0, null, "a", "b", "driving"));
    rejected(() -> NavigationTarget.url(91.0, 0.0, "a", "b", "driving"));
    rejected(() -> NavigationTarget.url(1.0, 2.0, "a", "b", "transit"));
    // A blank address, an address of 181 characters and a name of 101 characters are each refused.
    rejected(() -> NavigationTarget.url(null, null, "a", " ", "driving"));
    rejected(() -> NavigationTarget.url(null, null, "a", repeat("b", 181), "driving"));
    rejected(() -> NavigationTarget.url(null, null, repeat("a", 101), "b", "driving"));
    // Each "ệ" is nine characters once encoded: 100 + 180 of them pass the field limits but not the URL's.
    rejected(() -> NavigationTarget.url(null, null, repeat("ệ", 100), repeat("ệ", 180), "driving"));
  }

  @Test public void navigationAppsGetTheLinksDestination() {
    NavigationAppsTarget point = new NavigationAppsTarget(SEARCH + "21.028500,105.854200");
    // For a search link, the destination text is the six-decimal query and the coordinates are
    // passed separately in shorter form.
    assertEquals("androidamap://navi?sourceApplication=QMXTravel&poiname=21.028500%2C105.854200&lat=21.0285&lon=105.8542&dev=1&style=0", point.uri("amap"));
    assertEquals("baidumap://map/navi?src=andr.qmx.travel&coord_type=wgs84&query=21.028500%2C105.854200&location=21.0285%2C105.8542", point.uri("baidu"));
    assertEquals("https://www.google.com/maps/dir/?api=1&destination=21.028500%2C105.854200&travelmode=walking&dir_action=navigate", point.uri("google-walk"));
    // From a directions link, the destination is read URL-decoded ("%20" becomes a space) and
    // split into coordinates; the extra query parameter is ignored.
    NavigationAppsTarget dir = new NavigationAppsTarget("https://www.google.com/maps/dir/?api=1&destination=21.03,%20105.85&query=1,2&travelmode=driving");
    assertEquals(Arrays.asList("21.03, 105.85", 21.03, 105.85), Arrays.asList(dir.destination, dir.latitude, dir.longitude));
    // A place name gives a destination with no coordinates.
    NavigationAppsTarget named = new NavigationAppsTarget(MapsBrowserTarget.search("Bến xe Mỹ Đình"));
    assertEquals(Arrays.asList("Bến xe Mỹ Đình", null), Arrays.asList(named.destination, named.latitude));
    assertEquals("baidumap://map/navi?src=andr.qmx.travel&coord_type=wgs84&query=B%E1%BA%BFn+xe+M%E1%BB%B9+%C4%90%C3%ACnh", named.uri("baidu"));
    // That place name can still be sent to the app whose link takes a plain query, but not to the
    // app whose link needs coordinates. An unknown app name is refused as well.
    rejected(() -> named.uri("amap"));
    rejected(() -> point.uri("waze"));
    // The constructor refuses the same link shapes that ChatLocationPoint.parse refuses, plus an
    // empty query.
    rejected(() -> new NavigationAppsTarget("https://www.google.com/maps/search/?query=1,2"));
    rejected(() -> new NavigationAppsTarget("https://maps.google.com/maps/search/?api=1&query=1,2"));
    rejected(() -> new NavigationAppsTarget(SEARCH + "91,2"));
    rejected(() -> new NavigationAppsTarget(SEARCH + "%20"));
    // Both Google modes open the same package.
    assertEquals(Arrays.asList("com.google.android.apps.maps", "com.google.android.apps.maps", "com.autonavi.minimap", "com.baidu.BaiduMap"),
        Arrays.asList(NavigationAppsTarget.packageName("google"), NavigationAppsTarget.packageName("google-walk"),
            NavigationAppsTarget.packageName("amap"), NavigationAppsTarget.packageName("baidu")));
  }

  @Test public void browserOpensOnlyGoogleMapsPagesAndEmbedsOnlyCheckedMaps() {
    // The scheme and host are compared without regard to case.
    assertTrue(MapsBrowserTarget.allowed("HTTPS://WWW.GOOGLE.COM/maps"));
    assertTrue(MapsBrowserTarget.allowed(SEARCH + "1,2"));
    // Refused: plain http, a port, user info, "/mapsx", a ".." segment, another host, text that is
    // not a URL, and a URL of 2,049 characters (28 for the prefix plus 2,021 letters).
    for (String url : new String[]{"http://www.google.com/maps/", "https://www.google.com:8443/maps/", "https://a@www.google.com/maps/",
        "https://www.google.com/mapsx", "https://www.google.com/maps/../search", "https://maps.google.com/maps/", "not a url",
        "https://www.google.com/maps/" + repeat("a", 2021)})
      assertFalse(url, MapsBrowserTarget.allowed(url));
    // Embedded navigation accepts the maps.google.com host but not a longer host that merely
    // starts with it.
    assertTrue(MapsBrowserTarget.embeddedNavigation("https://maps.google.com/maps?q=1,2"));
    assertFalse(MapsBrowserTarget.embeddedNavigation("https://maps.google.com.evil/maps"));
    // A blank search falls back to a fixed default query instead of an empty one.
    assertEquals(SEARCH + "Vi%E1%BB%87t+Nam", MapsBrowserTarget.search("  "));
    // Refused: 230 letters that each take nine characters once encoded, 2,070 in all.
    rejected(() -> MapsBrowserTarget.search(repeat("ệ", 230)));
    // layer accepts zoom 21 with the satellite basemap.
    assertEquals("https://www.google.com/maps/@?api=1&map_action=map&center=21.0,105.8&zoom=21&basemap=satellite",
        MapsBrowserTarget.layer(21.0, 105.8, true, 21));
    // embedded refuses zoom 21 and the "zh" language, and layer refuses an infinite longitude.
    rejected(() -> MapsBrowserTarget.embedded(21.0, 105.8, true, 21, "vi"));
    rejected(() -> MapsBrowserTarget.embedded(21.0, 105.8, true, 15, "zh"));
    rejected(() -> MapsBrowserTarget.layer(21.0, Double.POSITIVE_INFINITY, true, 15));
    // The document escapes each "&" of the frame's link as "&amp;", and a non-satellite map uses
    // t=m.
    assertTrue(MapsBrowserTarget.embeddedDocument(21.0, 105.8, false, 15, "vi")
        .contains("src=\"https://maps.google.com/maps?q=21.0,105.8&amp;t=m&amp;z=15&amp;hl=vi&amp;output=embed\""));
  }
}
