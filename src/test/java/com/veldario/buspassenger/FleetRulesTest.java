package com.veldario.buspassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import replacement.ReplacementServer;

/** The rules the fleet jobs rest on: the app's own rules, and the bus server's checks as the app's client meets them. */
@RunWith(RobolectricTestRunner.class)
public class FleetRulesTest {
  static final String PASSWORD = "password123", ADMIN = "admin@portal.example";
  static final String[] DOCS = {"portrait", "id_front", "id_back", "license", "vehicle", "registration"};
  static final String[] CHECKS = {"personIdentity", "licenseHolder", "licenseVehicleClass", "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule"};

  static ReplacementServer server() { Phone.network(); return ReplacementServer.start(); }

  static String unique(String name) { return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@fleet.example"; }

  /** Vietnam date this many days from the server's today. */
  static String day(int offset) { return LocalDate.ofInstant(server().now(), ZoneId.of("Asia/Ho_Chi_Minh")).plusDays(offset).toString(); }

  /**
   * A session token of a new account with an active membership, made in the server's store: for the other parties a
   * test needs before its own job (the job's own user signs up through the screens).
   */
  static String member(String name, boolean reviewer) {
    ReplacementServer.Account account = server().createAccount(unique(name), name, PASSWORD);
    account.membership = "active"; account.generation = 1; account.reviewer = reviewer;
    return server().openSession(account);
  }

  static JSONObject call(String token, String path, JSONObject body) throws Exception {
    return new BusApi(RuntimeEnvironment.getApplication()).requestForSession(path, body, token);
  }

  /** The error code the server answers, through the app's client. */
  static String refused(String token, String path, JSONObject body) throws Exception {
    try { call(token, path, body); } catch (BusApi.ApiException e) { return e.code; }
    fail("accepted: " + path + " " + body);
    return null;
  }

  static JSONObject json(Object... pairs) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
    return out;
  }

  /** A vehicle profile with its documents and one route Hà Nội → the given destination, running daily. */
  static JSONObject profile(String driver, String plate, int seats, String to, String... departures) throws Exception {
    JSONObject docs = new JSONObject();
    for (String kind : DOCS) docs.put(kind, call(driver, "/v1/fleet/documents", json("kind", kind, "base64", "/9j/4AAQSkZJRgABAQ==")).getJSONObject("document").getString("id"));
    JSONObject route = json("id", UUID.randomUUID().toString(), "from", "Hà Nội", "to", to, "stops", new JSONArray().put("Bắc Ninh"),
        "departures", new JSONArray(java.util.Arrays.asList(departures)), "fare", 150000, "stationDetails", new JSONArray()
            .put(json("name", "Hà Nội", "address", "Bến xe Mỹ Đình", "arrivalMinutes", 0, "departureMinutes", 0, "lat", 21.028, "lng", 105.778))
            .put(json("name", "Bắc Ninh", "address", "QL1A", "arrivalMinutes", 60, "departureMinutes", 65, "lat", 21.186, "lng", 106.076))
            .put(json("name", to, "address", "", "arrivalMinutes", 180, "departureMinutes", 180, "lat", 21.853, "lng", 106.761)));
    return json("realName", "Dan", "phone", "+84901234567", "plate", plate, "vehicleModel", "Ford Transit", "seats", seats,
        "operatingFrom", day(-1), "operatingUntil", day(60), "weekdays", new JSONArray("[1,2,3,4,5,6,7]"),
        "routes", new JSONArray().put(route), "documents", docs, "managementVersion", 2);
  }

  static JSONObject submit(String driver, JSONObject profile) throws Exception {
    return call(driver, "/v1/fleet/applications", json("id", UUID.randomUUID().toString(), "version", 0, "profile", profile)).getJSONObject("application");
  }

  static JSONObject review(String reviewer, JSONObject application, String decision) throws Exception {
    JSONObject checks = new JSONObject();
    for (String key : CHECKS) checks.put(key, true);
    return call(reviewer, "/v1/fleet/reviews", json("applicationId", application.getString("id"), "version", application.getInt("version"),
        "decision", decision, "note", "checked", "checks", checks)).getJSONObject("application");
  }

  /** An approved vehicle with one route to this destination; returns its published trip. */
  static JSONObject trip(String driver, int seats, String to, String... departures) throws Exception {
    JSONObject application = review(member("Ada", true), submit(driver, profile(driver, "P-" + UUID.randomUUID().toString().substring(0, 6), seats, to, departures)), "approve");
    JSONArray trips = call(null, "/v1/fleet/trips", null).getJSONArray("items");
    for (int i = 0; i < trips.length(); i++) if (trips.getJSONObject(i).getString("applicationId").equals(application.getString("id"))) return trips.getJSONObject(i);
    throw new AssertionError("not published");
  }

  static JSONObject booking(JSONObject trip, String date, String time, int seats) throws Exception {
    return json("applicationId", trip.getString("applicationId"), "routeId", trip.getString("routeId"), "revision", trip.getInt("revision"),
        "date", date, "time", time, "seats", seats, "name", "Lan", "phone", "+84912345678");
  }

  /** Quotes and books, as the booking form does; returns the booking. */
  static JSONObject book(String passenger, JSONObject request) throws Exception {
    JSONObject quote = call(passenger, "/v1/fleet/quote", request).getJSONObject("quote");
    request.put("fareVersion", quote.getInt("fareVersion")).put("quotedFare", quote.getLong("fare")).put("requestId", UUID.randomUUID().toString());
    return call(passenger, "/v1/fleet/bookings", request).getJSONObject("booking");
  }

  @Test public void passengerRulesMatchSearchWordsAndOfferOnlyUpcomingScheduledDepartures() {
    assertTrue(PassengerRules.matches("Đà Nẵng Huế", "da nang  HUE"));
    assertTrue(PassengerRules.matches("Hà Nội", ""));
    assertFalse(PassengerRules.matches("Hà Nội Lạng Sơn", "hanoi"));
    assertTrue(PassengerRules.validPhone("+84 (90) 123-4567"));
    assertFalse(PassengerRules.validPhone("1234567"));
    assertFalse(PassengerRules.validPhone("+1234567890123456"));
    long now = PassengerRules.departure("2026-03-02", "08:00");  // a Monday, Vietnam time
    assertEquals(java.time.Instant.parse("2026-03-02T01:00:00Z").toEpochMilli(), now);
    java.util.Set<Integer> monday = java.util.Collections.singleton(1);
    assertTrue(PassengerRules.scheduled("2026-03-02", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-03-02", "08:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-03-03", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-04-06", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertTrue(PassengerRules.scheduled("2026-05-25", "09:00", "2026-03-01", "2026-12-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-06-01", "09:00", "2026-03-01", "2026-12-31", monday, now));
    assertEquals(-1, PassengerRules.departure("2026-02-30", "09:00"));
  }

  @Test public void roleRulesKeepReviewersOffTheirOwnRecordsAndFilterByStatus() {
    assertTrue(RoleRules.reviewOther(true, "a", "b"));
    assertFalse(RoleRules.reviewOther(true, "a", "a"));
    assertFalse(RoleRules.reviewOther(false, "a", "b"));
    assertFalse(RoleRules.reviewOther(true, null, "b"));
    assertFalse(RoleRules.reviewOther(true, "a", ""));
    assertTrue(RoleRules.matches("rejected", 1) && RoleRules.matches("draft", 1) && !RoleRules.matches("pending", 1));
    assertTrue(RoleRules.matches("pending", 2) && !RoleRules.matches("approved", 2) && RoleRules.matches("suspended", 4));
    assertTrue(RoleRules.matches("draft", 0) && RoleRules.matches("draft", 9));
    assertFalse(RoleRules.submitted("draft") || RoleRules.submitted(null));
    assertTrue(RoleRules.submitted("rejected") && RoleRules.submitted("suspended"));
  }

  @Test public void routeTemplateReversesACopyAndItsPlaceholdersStayUnfinished() {
    String[] outbound = RouteTemplate.stops(false), back = RouteTemplate.stops(true);
    assertEquals("河内 xx地点", outbound[0]);
    assertEquals(outbound[6], back[0]);
    assertEquals(outbound[3], back[3]);
    assertEquals("河内 xx地点", RouteTemplate.stops(false)[0]);
    assertTrue(RouteTemplate.unfinished("Hà Nội", "谅山 XX地点"));
    assertTrue(RouteTemplate.unfinished("站点待填写"));
    assertFalse(RouteTemplate.unfinished("Hà Nội", null));
    assertFalse(RouteTemplate.unfinished());
  }
}
