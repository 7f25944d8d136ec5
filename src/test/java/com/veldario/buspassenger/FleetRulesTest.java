/*
 * Tests the app's fleet and passenger rules in two ways: directly on PassengerRules, RoleRules and
 * RouteTemplate, and against a ReplacementServer started under Robolectric and reached only
 * through the app's BusApi client. The helpers build on one another in the order a real job needs.
 * member puts an account with an active membership straight into the server's store. profile
 * uploads documents and builds a vehicle profile. submit files it, and review approves it with
 * every check ticked. published finds the public trip, and book quotes and then books. Fragments
 * of random UUIDs keep emails, plates, ids and request ids distinct between calls.
 */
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
  /**
   * The document kinds that profile uploads, one upload each, keyed by kind under "documents"; the
   * submission test removes "vehicle" to get DOCUMENTS_REQUIRED.
   */
  static final String[] DOCS = {"portrait", "id_front", "id_back", "license", "vehicle", "registration"};
  /**
   * The keys verdict sets to true; the review test turns seatCapacity false and gets
   * ALL_CHECKS_REQUIRED.
   */
  static final String[] CHECKS = {"personIdentity", "licenseHolder", "licenseVehicleClass", "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule"};

  /**
   * Runs Phone.network() before starting the server on every use; no helper keeps the result in a
   * field.
   */
  static ReplacementServer server() { Phone.network(); return ReplacementServer.start(); }

  static String unique(String name) { return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@fleet.example"; }

  /** Vietnam date this many days from the server's today. */
  static String day(int offset) { return LocalDate.ofInstant(server().now(), ZoneId.of("Asia/Ho_Chi_Minh")).plusDays(offset).toString(); }

  /**
   * A session token of a new account with an active membership, made in the server's store: for the other parties a
   * test needs before its own job (the job's own user signs up through the screens).
   */
  static String member(String name, boolean reviewer) {
    // The name serves as both the email prefix and the display name; every such account shares
    // PASSWORD.
    ReplacementServer.Account account = server().createAccount(unique(name), name, PASSWORD);
    // Sets the account fields directly rather than through the membership screens; with reviewer
    // false, the review test gets BUS_PERMISSION_REQUIRED.
    account.membership = "active"; account.generation = 1; account.reviewer = reviewer;
    // The returned token is what call sends as the session of this party.
    return server().openSession(account);
  }

  static JSONObject call(String token, String path, JSONObject body) throws Exception {
    // Builds a new client on the Robolectric application for each call; published passes a null
    // token, and GET-style paths such as fares and admins pass a null body.
    return new BusApi(RuntimeEnvironment.getApplication()).requestForSession(path, body, token);
  }

  /** The error code the server answers, through the app's client. */
  static String refused(String token, String path, JSONObject body) throws Exception {
    // Only ApiException is caught and turned into its code; any other exception propagates to the
    // test.
    try { call(token, path, body); } catch (BusApi.ApiException e) { return e.code; }
    // An accepted request fails the test; the return after fail only satisfies the compiler.
    fail("accepted: " + path + " " + body);
    return null;
  }

  /**
   * Arguments alternate key and value, and each key is cast to String, so json("a", 1, "b", 2)
   * gives {"a":1,"b":2}; an odd count runs past the array on the last key.
   */
  static JSONObject json(Object... pairs) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
    return out;
  }

  /** A vehicle profile with its documents and one route Hà Nội → the given destination, running daily. */
  static JSONObject profile(String driver, String plate, int seats, String to, String... departures) throws Exception {
    JSONObject docs = new JSONObject();
    // Uploads every kind with the same small base64 payload under the driver's token and keeps the
    // server's document id; these ids belong to the uploader, which is why another driver who
    // reuses them is refused.
    for (String kind : DOCS) docs.put(kind, call(driver, "/v1/fleet/documents", json("kind", kind, "base64", "/9j/4AAQSkZJRgABAQ==")).getJSONObject("document").getString("id"));
    // stationDetails lists the origin, each stop and the destination in order, three entries for
    // one stop. Minutes rise from 0 to 60/65 to 180; the submission test breaks both the matching
    // and the ordering.
    JSONObject route = json("id", UUID.randomUUID().toString(), "from", "Hà Nội", "to", to, "stops", new JSONArray().put("Bắc Ninh"),
        "departures", new JSONArray(java.util.Arrays.asList(departures)), "fare", 150000, "stationDetails", new JSONArray()
            .put(json("name", "Hà Nội", "address", "Bến xe Mỹ Đình", "arrivalMinutes", 0, "departureMinutes", 0, "lat", 21.028, "lng", 105.778))
            .put(json("name", "Bắc Ninh", "address", "QL1A", "arrivalMinutes", 60, "departureMinutes", 65, "lat", 21.186, "lng", 106.076))
            .put(json("name", to, "address", "", "arrivalMinutes", 180, "departureMinutes", 180, "lat", 21.853, "lng", 106.761)));
    // The service runs from yesterday to 60 days ahead on the server's date and on all seven
    // weekdays, so the booking test finds day(61) outside it.
    return json("realName", "Dan", "phone", "+84901234567", "plate", plate, "vehicleModel", "Ford Transit", "seats", seats,
        "operatingFrom", day(-1), "operatingUntil", day(60), "weekdays", new JSONArray("[1,2,3,4,5,6,7]"),
        "routes", new JSONArray().put(route), "documents", docs, "managementVersion", 2);
  }

  static JSONObject submit(String driver, JSONObject profile) throws Exception {
    // Version 0 files a new application; the returned application's id and version feed verdict.
    return call(driver, "/v1/fleet/applications", json("id", UUID.randomUUID().toString(), "version", 0, "profile", profile)).getJSONObject("application");
  }

  /** A review decision with every check ticked. */
  static JSONObject verdict(JSONObject application, String decision) throws Exception {
    JSONObject checks = new JSONObject();
    for (String key : CHECKS) checks.put(key, true);
    // The version must be the application's current one; a stale copy gets VERSION_CONFLICT.
    return json("applicationId", application.getString("id"), "version", application.getInt("version"), "decision", decision, "note", "checked", "checks", checks);
  }

  static JSONObject review(String reviewer, JSONObject application, String decision) throws Exception {
    // Returns the application as updated by the decision, with its new version.
    return call(reviewer, "/v1/fleet/reviews", verdict(application, decision)).getJSONObject("application");
  }

  /** The published trip of this application. */
  static JSONObject published(String applicationId) throws Exception {
    // The trip list is fetched without a session and scanned in order; the first trip with a
    // matching applicationId is returned.
    JSONArray trips = call(null, "/v1/fleet/trips", null).getJSONArray("items");
    for (int i = 0; i < trips.length(); i++) if (trips.getJSONObject(i).getString("applicationId").equals(applicationId)) return trips.getJSONObject(i);
    throw new AssertionError("not published");
  }

  /** An approved vehicle with one route to this destination; returns its published trip. */
  static JSONObject trip(String driver, int seats, String to, String... departures) throws Exception {
    // A new reviewer account approves it, so the self-review rule never applies; the plate is
    // random so that PLATE_ALREADY_SUBMITTED is not hit.
    return published(review(member("Ada", true), submit(driver, profile(driver, "P-" + UUID.randomUUID().toString().substring(0, 6), seats, to, departures)), "approve").getString("id"));
  }

  static JSONObject booking(JSONObject trip, String date, String time, int seats) throws Exception {
    // applicationId, routeId and revision name the trip as the passenger saw it; a revision one
    // lower gets TRIP_CHANGED.
    return json("applicationId", trip.getString("applicationId"), "routeId", trip.getString("routeId"), "revision", trip.getInt("revision"),
        "date", date, "time", time, "seats", seats, "name", "Lan", "phone", "+84912345678");
  }

  /** Quotes and books, as the booking form does; returns the booking. */
  static JSONObject book(String passenger, JSONObject request) throws Exception {
    JSONObject quote = call(passenger, "/v1/fleet/quote", request).getJSONObject("quote");
    // The booking repeats the quoted fareVersion and fare, plus a fresh requestId; if the fare
    // changes between the two calls, the server answers FARE_CHANGED.
    request.put("fareVersion", quote.getInt("fareVersion")).put("quotedFare", quote.getLong("fare")).put("requestId", UUID.randomUUID().toString());
    return call(passenger, "/v1/fleet/bookings", request).getJSONObject("booking");
  }

  @Test public void passengerRulesMatchSearchWordsAndOfferOnlyUpcomingScheduledDepartures() {
    // Matching ignores case, diacritics and extra spaces, word by word; an empty query matches
    // everything, but "hanoi" does not match the two words "Hà Nội".
    assertTrue(PassengerRules.matches("Đà Nẵng Huế", "da nang  HUE"));
    assertTrue(PassengerRules.matches("Hà Nội", ""));
    assertFalse(PassengerRules.matches("Hà Nội Lạng Sơn", "hanoi"));
    // Formatting characters are accepted; too few or too many digits are refused.
    assertTrue(PassengerRules.validPhone("+84 (90) 123-4567"));
    assertFalse(PassengerRules.validPhone("1234567"));
    assertFalse(PassengerRules.validPhone("+1234567890123456"));
    long now = PassengerRules.departure("2026-03-02", "08:00");  // a Monday, Vietnam time
    // 08:00 in Vietnam (UTC+7) is 01:00 UTC, returned as epoch milliseconds.
    assertEquals(java.time.Instant.parse("2026-03-02T01:00:00Z").toEpochMilli(), now);
    java.util.Set<Integer> monday = java.util.Collections.singleton(1);
    // 09:00 on the same Monday is after now and is offered. 08:00 equals now and is refused, and
    // so are a Tuesday and a date past the range. A Monday 84 days ahead is offered, while one 91
    // days ahead is not.
    assertTrue(PassengerRules.scheduled("2026-03-02", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-03-02", "08:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-03-03", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-04-06", "09:00", "2026-03-01", "2026-03-31", monday, now));
    assertTrue(PassengerRules.scheduled("2026-05-25", "09:00", "2026-03-01", "2026-12-31", monday, now));
    assertFalse(PassengerRules.scheduled("2026-06-01", "09:00", "2026-03-01", "2026-12-31", monday, now));
    // An impossible date gives -1 instead of throwing.
    assertEquals(-1, PassengerRules.departure("2026-02-30", "09:00"));
  }

  @Test public void roleRulesKeepReviewersOffTheirOwnRecordsAndFilterByStatus() {
    // A review needs the reviewer flag and two different non-empty ids; null or empty on either
    // side is refused.
    assertTrue(RoleRules.reviewOther(true, "a", "b"));
    assertFalse(RoleRules.reviewOther(true, "a", "a"));
    assertFalse(RoleRules.reviewOther(false, "a", "b"));
    assertFalse(RoleRules.reviewOther(true, null, "b"));
    assertFalse(RoleRules.reviewOther(true, "a", ""));
    // Tab 1 accepts rejected and draft, tab 2 pending and tab 4 suspended, while tabs 0 and 9 both
    // accept draft.
    assertTrue(RoleRules.matches("rejected", 1) && RoleRules.matches("draft", 1) && !RoleRules.matches("pending", 1));
    assertTrue(RoleRules.matches("pending", 2) && !RoleRules.matches("approved", 2) && RoleRules.matches("suspended", 4));
    assertTrue(RoleRules.matches("draft", 0) && RoleRules.matches("draft", 9));
    assertFalse(RoleRules.submitted("draft") || RoleRules.submitted(null));
    assertTrue(RoleRules.submitted("rejected") && RoleRules.submitted("suspended"));
  }

  @Test public void routeTemplateReversesACopyAndItsPlaceholdersStayUnfinished() {
    // The outbound template has seven stops: back[0] is outbound[6], and index 3 is the middle
    // one, unchanged when reversed.
    String[] outbound = RouteTemplate.stops(false), back = RouteTemplate.stops(true);
    assertEquals("河内 xx地点", outbound[0]);
    assertEquals(outbound[6], back[0]);
    assertEquals(outbound[3], back[3]);
    // The second call still gives the same first stop, so reversing did not touch the array that
    // stops(false) returns.
    assertEquals("河内 xx地点", RouteTemplate.stops(false)[0]);
    // unfinished is true if any argument holds placeholder text, whatever the case of "XX"; a null
    // argument or no arguments at all gives false.
    assertTrue(RouteTemplate.unfinished("Hà Nội", "谅山 XX地点"));
    assertTrue(RouteTemplate.unfinished("站点待填写"));
    assertFalse(RouteTemplate.unfinished("Hà Nội", null));
    assertFalse(RouteTemplate.unfinished());
  }
  private static JSONObject draft(JSONObject profile) throws Exception {
    // The JSON round trip copies the profile, so each case can edit its own draft and leave
    // profile intact.
    return json("id", UUID.randomUUID().toString(), "version", 0, "profile", new JSONObject(profile.toString()));
  }

  private static JSONObject route(JSONObject application) throws Exception {
    return application.getJSONObject("profile").getJSONArray("routes").getJSONObject(0);
  }

  @Test public void submittedApplicationsAreCheckedWithTheCodesTheAppExplains() throws Exception {
    String driver = member("Dan", false), plate = "P-" + UUID.randomUUID().toString().substring(0, 6);
    JSONObject profile = profile(driver, plate, 3, "Huế", "07:30"), body = draft(profile);
    // Saves the draft once; sending the same body again at version 0 is refused as a version
    // conflict.
    call(driver, "/v1/fleet/drafts", body);
    assertEquals("VERSION_CONFLICT", refused(driver, "/v1/fleet/drafts", body));
    String[][] faults = {{"weekdays", "[]", "SCHEDULE_REQUIRED"}, {"operatingUntil", "\"2020-01-01\"", "INVALID_DATE"},
        {"operatingFrom", "\"2026-02-30\"", "INVALID_DATE"}, {"weekdays", "[1,8]", "INVALID_WEEKDAYS"}, {"weekdays", "[2,2]", "INVALID_WEEKDAYS"}};
    for (String[] fault : faults) {
      JSONObject wrong = draft(profile);
      // Parsing {"v":...} turns each literal into its JSON type ("[]" into an array, quoted text
      // into a string) before it replaces the field. Empty weekdays with dates still set give
      // SCHEDULE_REQUIRED, and repeated weekdays or a weekday of 8 give INVALID_WEEKDAYS.
      wrong.getJSONObject("profile").put(fault[0], new JSONObject("{\"v\":" + fault[1] + "}").get("v"));
      assertEquals(fault[0] + " " + fault[1], fault[2], refused(driver, "/v1/fleet/applications", wrong));
    }
    // "7:30" lacks the two-digit hour, a null fare is refused, and emptying stops leaves three
    // station rows for a two-point route.
    Object[][] routeFaults = {{"departures", new JSONArray().put("7:30"), "INVALID_DEPARTURES"}, {"fare", JSONObject.NULL, "INVALID_FARE"},
        {"stops", new JSONArray(), "STATIONS_MUST_MATCH_ROUTE"}};
    for (Object[] fault : routeFaults) {
      JSONObject wrong = draft(profile);
      route(wrong).put((String) fault[0], fault[1]);
      assertEquals((String) fault[0], fault[2], refused(driver, "/v1/fleet/applications", wrong));
    }
    // Each row holds arrival and departure for the three stations. The first row starts the origin
    // at 5 instead of 0. The second leaves Bắc Ninh at 50, before it arrives at 60. The third
    // reaches the end at 30, before the previous station.
    for (int[] minutes : new int[][]{{5, 5, 60, 65, 180, 180}, {0, 0, 60, 50, 180, 180}, {0, 0, 60, 65, 30, 30}}) {
      JSONObject wrong = draft(profile);
      JSONArray stations = route(wrong).getJSONArray("stationDetails");
      for (int i = 0; i < 3; i++) stations.getJSONObject(i).put("arrivalMinutes", minutes[2 * i]).put("departureMinutes", minutes[2 * i + 1]);
      assertEquals("INVALID_STATION_TIMES", refused(driver, "/v1/fleet/applications", wrong));
    }
    JSONObject missing = draft(profile);
    missing.getJSONObject("profile").getJSONObject("documents").remove("vehicle");
    assertEquals("DOCUMENTS_REQUIRED", refused(driver, "/v1/fleet/applications", missing));
    String other = member("Other", false);
    // The other driver has documents of their own, but swapping in the first driver's ids is
    // refused.
    JSONObject borrowed = draft(profile(other, "Q-" + plate, 3, "Huế"));
    borrowed.getJSONObject("profile").put("documents", profile.getJSONObject("documents"));
    assertEquals("DOCUMENTS_REQUIRED", refused(other, "/v1/fleet/applications", borrowed));
    JSONObject unscheduled = draft(profile);
    // Clearing weekdays, both dates and every departure together files the application as pending,
    // unlike empty weekdays alone.
    unscheduled.getJSONObject("profile").put("weekdays", new JSONArray()).put("operatingFrom", "").put("operatingUntil", "");
    route(unscheduled).put("departures", new JSONArray());
    assertEquals("pending", call(driver, "/v1/fleet/applications", unscheduled).getJSONObject("application").getString("status"));
    // A padded, lower-case copy of the first driver's plate still collides, so plates are compared
    // after trimming and without regard to case.
    assertEquals("PLATE_ALREADY_SUBMITTED", refused(other, "/v1/fleet/applications", draft(profile(other, " " + plate.toLowerCase() + " ", 3, "Huế"))));
  }

  @Test public void reviewsNeedAnotherReviewerEveryCheckTheCurrentVersionAndRoomForBookings() throws Exception {
    String reviewer = member("Ada", true), driver = member("Dan", false);
    // The reviewer files an application of their own, which they then may not review.
    JSONObject own = submit(reviewer, profile(reviewer, "R-" + UUID.randomUUID().toString().substring(0, 6), 3, "Vinh", "10:00"));
    assertEquals("SELF_REVIEW_FORBIDDEN", refused(reviewer, "/v1/fleet/reviews", verdict(own, "approve")));
    JSONObject application = submit(driver, profile(driver, "R-" + UUID.randomUUID().toString().substring(0, 6), 3, "Vinh", "10:00"));
    JSONObject unchecked = verdict(application, "approve");
    unchecked.getJSONObject("checks").put("seatCapacity", false);
    assertEquals("ALL_CHECKS_REQUIRED", refused(reviewer, "/v1/fleet/reviews", unchecked));
    assertEquals("BUS_PERMISSION_REQUIRED", refused(member("Lan", false), "/v1/fleet/reviews", verdict(application, "approve")));
    // A suspend decision on the pending application is refused with VERSION_CONFLICT.
    assertEquals("VERSION_CONFLICT", refused(reviewer, "/v1/fleet/reviews", verdict(application, "suspend")));
    JSONObject approved = review(reviewer, application, "approve");
    // Approval raised the version, so the old copy is now stale.
    assertEquals("VERSION_CONFLICT", refused(reviewer, "/v1/fleet/reviews", verdict(application, "approve")));
    // Books 2 of the 3 seats for tomorrow at 10:00.
    book(member("Lan", false), booking(published(approved.getString("id")), day(1), "10:00", 2));
    // The driver refiles the approved application at its current version with 1 seat, below the 2
    // already booked.
    JSONObject smaller = call(driver, "/v1/fleet/applications", json("id", approved.getString("id"), "version", approved.getInt("version"),
        "profile", approved.getJSONObject("profile").put("seats", 1))).getJSONObject("application");
    assertEquals("CAPACITY_BELOW_BOOKINGS", refused(reviewer, "/v1/fleet/reviews", verdict(smaller, "approve")));
  }
  @Test public void bookingsNeedAnOperatingUnpausedDepartureWithSeatsAtTheQuotedFare() throws Exception {
    String driver = member("Dan", false), lan = member("Lan", false), mai = member("Mai", false);
    JSONObject trip = trip(driver, 3, "Ninh Bình", "10:00"), second = trip(driver, 3, "Ninh Bình", "10:00");
    JSONObject request = booking(trip, day(1), "10:00", 2), done = book(lan, request);
    // Sending the same request, with the same requestId, returns the first booking instead of
    // making a second one.
    assertEquals(done.getString("id"), call(lan, "/v1/fleet/bookings", request).getJSONObject("booking").getString("id"));
    // With 2 of 3 seats taken, another 2 cannot be quoted.
    assertEquals("NOT_ENOUGH_SEATS", refused(mai, "/v1/fleet/quote", booking(trip, day(1), "10:00", 2)));
    JSONObject quoted = booking(trip, day(1), "10:00", 1), quote = call(mai, "/v1/fleet/quote", quoted).getJSONObject("quote");
    JSONArray stops = quote.getJSONArray("stationSchedule");
    assertEquals(day(1) + "T03:00:00.000Z", stops.getJSONObject(0).getString("departure"));  // 10:00 in Vietnam
    // The destination is 180 minutes after departure: 13:00 in Vietnam is 06:00 UTC.
    assertEquals(day(1) + "T06:00:00.000Z", stops.getJSONObject(2).getString("arrival"));
    JSONObject fares = call(driver, "/v1/fleet/fares?applicationId=" + trip.getString("applicationId"), null).getJSONArray("items").getJSONObject(0);
    // Raises the default fare to 170000 after Mai's quote, using the current fareVersion as the
    // version.
    call(driver, "/v1/fleet/fares", json("applicationId", trip.getString("applicationId"), "routeId", trip.getString("routeId"), "version", fares.getInt("fareVersion"),
        "requestId", UUID.randomUUID().toString(), "defaultFare", 170000, "adjustments", new JSONArray(), "note", "fuel"));
    quoted.put("fareVersion", quote.getInt("fareVersion")).put("quotedFare", quote.getLong("fare")).put("requestId", UUID.randomUUID().toString());
    // Booking with the earlier quote now fails.
    assertEquals("FARE_CHANGED", refused(mai, "/v1/fleet/bookings", quoted));
    assertEquals("TRIP_CHANGED", refused(mai, "/v1/fleet/quote", booking(trip, day(1), "10:00", 1).put("revision", trip.getInt("revision") - 1)));
    // 11:00 is not a departure, yesterday has passed, and day 61 is past operatingUntil.
    for (String[] when : new String[][]{{day(1), "11:00"}, {day(-1), "10:00"}, {day(61), "10:00"}})
      assertEquals(when[0] + " " + when[1], "TRIP_NOT_OPERATING", refused(mai, "/v1/fleet/quote", booking(trip, when[0], when[1], 1)));
    String at = day(3) + "T";
    JSONObject suspension = json("id", UUID.randomUUID().toString(), "applicationId", trip.getString("applicationId"), "kind", "suspend",
        "start", at + "08:00", "end", at + "12:00", "immediate", false, "note", "");
    // Nothing is booked on day 3, so the preview counts 0 affected, and the operation then
    // confirms that same count.
    assertEquals(0, call(driver, "/v1/fleet/operations/preview", suspension).getInt("affectedBookings"));
    call(driver, "/v1/fleet/operations", suspension.put("confirmAffected", 0));
    assertEquals("TRIP_PAUSED", refused(mai, "/v1/fleet/quote", booking(trip, day(3), "10:00", 1)));
    call(mai, "/v1/fleet/quote", booking(second, day(3), "10:00", 1));  // a suspension stops one vehicle, a rest all of the driver's
    // A rest on the second vehicle covers 09:00 to 11:00 tomorrow, which holds Lan's 10:00 booking
    // on the first vehicle. A confirmAffected of 0 is therefore refused, and 1 is accepted.
    JSONObject rest = json("id", UUID.randomUUID().toString(), "applicationId", second.getString("applicationId"), "kind", "rest",
        "start", day(1) + "T09:00", "end", day(1) + "T11:00", "immediate", false, "note", "", "confirmAffected", 0);
    assertEquals("AFFECTED_BOOKINGS_CONFIRM_REQUIRED", refused(driver, "/v1/fleet/operations", rest));
    // An end before the start, or a start in the past, is refused by the preview as well.
    assertEquals("INVALID_OPERATION_TIME", refused(driver, "/v1/fleet/operations/preview", new JSONObject(rest.toString()).put("end", day(1) + "T08:00")));
    assertEquals("INVALID_OPERATION_TIME", refused(driver, "/v1/fleet/operations/preview", new JSONObject(rest.toString()).put("start", day(-1) + "T09:00")));
    JSONObject op = call(driver, "/v1/fleet/operations", rest.put("confirmAffected", 1)).getJSONObject("operation");
    // 12:00 is after the rest's 11:00 end, so resuming then is refused; 10:30 falls inside it.
    JSONObject resume = json("id", op.getString("id"), "version", op.getInt("version"), "requestId", UUID.randomUUID().toString(), "at", day(1) + "T12:00", "immediate", false, "note", "");
    assertEquals("INVALID_OPERATION_TIME", refused(driver, "/v1/fleet/operations/resume", resume));
    call(driver, "/v1/fleet/operations/resume", resume.put("at", day(1) + "T10:30"));
    // The new requestId makes this a new request at a version the resume has already used.
    assertEquals("VERSION_CONFLICT", refused(driver, "/v1/fleet/operations/resume", resume.put("requestId", UUID.randomUUID().toString())));
    // 10:00 tomorrow is still paused, because the rest ran from 09:00 until the resume at 10:30.
    assertEquals("TRIP_PAUSED", refused(mai, "/v1/fleet/quote", booking(trip, day(1), "10:00", 1)));
  }

  @Test public void fareRulesMayNotOverlapAndADepartureRuleComesFirst() throws Exception {
    String driver = member("Dan", false);
    JSONObject trip = trip(driver, 3, "Hải Phòng", "10:00", "15:00");
    // A new trip's fares are at version 1. Both all-day rules cover day 4, so they overlap.
    JSONObject body = json("applicationId", trip.getString("applicationId"), "routeId", trip.getString("routeId"), "version", 1,
        "requestId", UUID.randomUUID().toString(), "defaultFare", 100000, "note", "holiday", "adjustments", new JSONArray()
            .put(json("from", day(2), "until", day(4), "time", "", "fare", 120000, "note", "day"))
            .put(json("from", day(4), "until", day(5), "time", "", "fare", 130000, "note", "overlap")));
    assertEquals("OVERLAPPING_FARE_RULES", refused(driver, "/v1/fleet/fares", body));
    // Limiting the second rule to the 10:00 departure lets it share day 4 with the all-day rule.
    body.getJSONArray("adjustments").getJSONObject(1).put("time", "10:00");
    call(driver, "/v1/fleet/fares", body);
    call(driver, "/v1/fleet/fares", body);  // the same request again is the same update
    // Version 1 is now stale, so a new requestId with it is refused.
    assertEquals("VERSION_CONFLICT", refused(driver, "/v1/fleet/fares", body.put("requestId", UUID.randomUUID().toString())));
    String lan = member("Lan", false);
    // Each row is day offset, hour and expected fare. On day 4 at 10:00 the departure rule wins
    // with 130000. Day 4 at 15:00 falls back to the day rule at 120000. Day 5 at 15:00 lies
    // outside the 10:00-only rule and gets the 100000 default, as does day 1.
    long[][] expected = {{4, 10, 130000}, {4, 15, 120000}, {5, 15, 100000}, {1, 10, 100000}};
    for (long[] row : expected)
      assertEquals(row[2], call(lan, "/v1/fleet/quote", booking(trip, day((int) row[0]), row[1] + ":00", 1)).getJSONObject("quote").getLong("fare"));
    // The reviewer flag does not grant platform admin rights.
    assertEquals("PLATFORM_ADMIN_REQUIRED", refused(member("Ada", true), "/v1/fleet/admins", null));
  }
}
