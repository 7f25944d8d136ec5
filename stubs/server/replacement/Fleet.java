// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// bus host's fleet part (/v1/fleet/...): driver applications with versions and their documents, admin
// reviews, approved routes published as trips, quotes and bookings with seats, fares with their
// adjustments, rest / suspension / resumption that pause trips, completions and their verification, and
// the admin list. Dates and departure times are Vietnam time (UTC+7); "now" is the server's clock. Points,
// business records, rewards and ratings are in FleetRewards, which this part starts.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.iso;
import static replacement.ReplacementServer.json;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class Fleet {
    static final ZoneId ZONE = ZoneId.of("Asia/Ho_Chi_Minh");
    private static final String ID = "[a-f0-9-]{36}";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT);
    private static final List<String> DOCS = Arrays.asList("portrait", "id_front", "id_back", "license", "vehicle",
            "registration", "insurance", "permit");
    /** Documents an application must carry when submitted (the others are optional). */
    private static final List<String> VEHICLE_DOCS = Arrays.asList("portrait", "id_front", "id_back", "license", "vehicle", "registration");
    private static final List<String> IDENTITY_DOCS = Arrays.asList("id_front", "id_back", "license");
    private static final List<String> VEHICLE_CHECKS = Arrays.asList("personIdentity", "licenseHolder", "licenseVehicleClass",
            "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule");
    private static final List<String> IDENTITY_CHECKS = Arrays.asList("personIdentity", "licenseHolder");
    private static final int MAX_DOCUMENT = 2_000_000, MAX_ROUTES = 10;

    final ReplacementServer server;
    final Map<String, Application> applications = new LinkedHashMap<>();
    final List<Booking> bookings = new ArrayList<>();
    /** Uploaded documents by id: {id, owner, kind, base64}. */
    private final Map<String, JSONObject> documents = new HashMap<>();
    /** Fares by applicationId + " " + routeId. */
    private final Map<String, Fares> fares = new HashMap<>();
    private final List<Operation> operations = new ArrayList<>();
    /** Admin assignments by userId: {userId, displayName, email, enabled, version}. */
    private final Map<String, JSONObject> admins = new LinkedHashMap<>();

    static final class Application {
        final String id, owner;
        int version;
        String status;
        JSONObject profile, review;
        Application(String id, String owner) { this.id = id; this.owner = owner; }
        boolean identity() { return "driver_identity".equals(profile.optString("applicationType")); }
    }

    static final class Booking {
        String id, requestId, userId, driverId, applicationId, routeId, date, time, from, to, name, phone, plate;
        int seats;
        long fare;
        JSONArray stationSchedule;
        Instant departure, passengerDone, driverDone, verifiedAt;
        /** null until a party confirms; then awaiting_other_party, pending_review, verified or rejected. */
        String completion, reviewNote;
    }

    private static final class Operation {
        final String id, owner, applicationId, kind, note;
        final Instant start, announcedEnd;
        Instant end, resumedAt;
        int version = 1;
        boolean cancelled;
        String resumeNote = "", resumeRequest;
        Operation(String id, String owner, String applicationId, String kind, Instant start, Instant end, String note) {
            this.id = id; this.owner = owner; this.applicationId = applicationId; this.kind = kind;
            this.start = start; this.end = end; this.announcedEnd = end; this.note = note;
        }
        boolean covers(Application app) { return "rest".equals(kind) ? owner.equals(app.owner) : applicationId.equals(app.id); }
        boolean pauses(Instant at) { return !cancelled && !at.isBefore(start) && at.isBefore(end); }
    }

    private static final class Fares {
        Long defaultFare, reviewedFare;
        JSONArray adjustments = new JSONArray();
        int version = 1;
        String lastRequest;
    }

    Fleet(ReplacementServer server) {
        this.server = server;
        server.bus("GET", "/v1/fleet/access", this::access);
        server.bus("GET", "/v1/fleet/applications", this::applications);
        server.bus("POST", "/v1/fleet/drafts", call -> save(call, false));
        server.bus("POST", "/v1/fleet/applications", call -> save(call, true));
        server.bus("POST", "/v1/fleet/documents", this::upload);
        server.bus("GET", "/v1/fleet/documents/(" + ID + ")", this::document);
        server.bus("POST", "/v1/fleet/reviews", this::review);
        server.bus("GET", "/v1/fleet/trips", this::trips);
        server.bus("POST", "/v1/fleet/quote", this::quote);
        server.bus("POST", "/v1/fleet/bookings", this::book);
        server.bus("GET", "/v1/fleet/bookings", this::bookings);
        server.bus("POST", "/v1/fleet/completions", this::complete);
        server.bus("POST", "/v1/fleet/completions/review", this::verify);
        server.bus("GET", "/v1/fleet/fares", this::fares);
        server.bus("POST", "/v1/fleet/fares", this::saveFares);
        server.bus("GET", "/v1/fleet/operations", this::operations);
        server.bus("POST", "/v1/fleet/operations/preview", call -> json("affectedBookings", affected(operation(call))));
        server.bus("POST", "/v1/fleet/operations", this::publish);
        server.bus("POST", "/v1/fleet/operations/resume", this::resume);
        server.bus("GET", "/v1/fleet/admin/candidates", this::candidates);
        server.bus("GET", "/v1/fleet/admins", this::admins);
        server.bus("POST", "/v1/fleet/admins", this::assign);
        new FleetRewards(server, this);
        // A route's chat company is bus:<applicationId>:<routeId>; its driver answers, under "name · from → to".
        server.companies.add(companyId -> {
            String[] part = companyId.split(":", -1);
            Application app = part.length == 3 && "bus".equals(part[0]) ? applications.get(part[1]) : null;
            JSONObject route = app == null || app.identity() ? null : route(app, part[2]);
            return route == null ? null : new Conversations.Company(app.owner,
                    displayName(app.owner) + " · " + route.optString("from") + " → " + route.optString("to"), null);
        });
    }

    // Shared rules.
    private static void requireReviewer(Account account) {
        if (!account.reviewer && !account.platformAdmin) throw fail(403, "BUS_PERMISSION_REQUIRED");
    }

    private static void requirePlatformAdmin(Account account) {
        if (!account.platformAdmin) throw fail(403, "PLATFORM_ADMIN_REQUIRED");
    }

    private static String requestId(JSONObject body, String key) {
        String id = body.optString(key);
        if (!id.matches(ID)) throw fail(400, "INVALID_REQUEST");
        return id;
    }

    private static String note(JSONObject body) {
        String note = body.optString("note").trim();
        if (note.isEmpty()) throw fail(400, "NOTE_REQUIRED");
        return note;
    }

    static LocalDate date(String text) {
        try { return LocalDate.parse(text, DATE); } catch (Exception e) { return null; }
    }

    private static boolean clock(String text) { return text.matches("([01][0-9]|2[0-3]):[0-5][0-9]"); }

    /** A Vietnam wall-clock time yyyy-MM-dd'T'HH:mm, or null. */
    private static Instant local(String text) {
        try { return LocalDateTime.parse(text, LOCAL).atZone(ZONE).toInstant(); } catch (Exception e) { return null; }
    }

    static Instant departure(String date, String time) {
        return date(date) == null || !clock(time) ? null : local(date + "T" + time);
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(value)) return true;
        return false;
    }

    private static String plate(String value) { return value.replaceAll("[\\s.\\-]", "").toUpperCase(Locale.ROOT); }

    private String displayName(String accountId) {
        Account account = server.accounts.get(accountId);
        return account == null ? "" : account.displayName;
    }

    private static JSONObject route(Application app, String routeId) {
        JSONArray routes = array(app.profile, "routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route != null && route.optString("id").equals(routeId)) return route;
        }
        return null;
    }

    private Fares fares(Application app, JSONObject route) {
        return fares.computeIfAbsent(app.id + " " + route.optString("id"), key -> {
            Fares created = new Fares();
            created.defaultFare = created.reviewedFare = route.isNull("fare") ? null : route.optLong("fare");
            return created;
        });
    }

    private boolean paused(Application app, Instant at) {
        for (Operation op : operations) if (op.covers(app) && op.pauses(at)) return true;
        return false;
    }

    /** Rests and suspensions of this vehicle that have not ended (or were announced to end later). */
    private JSONArray notices(Application app, Instant now) {
        JSONArray out = new JSONArray();
        for (Operation op : operations) if (op.covers(app) && (op.end.isAfter(now) || op.announcedEnd.isAfter(now))) out.put(shown(op));
        return out;
    }

    private static JSONObject shown(Operation op) {
        return json("id", op.id, "version", op.version, "kind", op.kind, "applicationId", op.applicationId,
                "start", iso(op.start), "end", iso(op.end), "note", op.note, "cancelled", op.cancelled,
                "resumedAt", op.resumedAt == null ? null : iso(op.resumedAt), "resumeNote", op.resumeNote);
    }

    private JSONObject shown(Application app) {
        return json("id", app.id, "version", app.version, "status", app.status, "owner", app.owner,
                "displayName", displayName(app.owner), "review", app.review, "profile", app.profile);
    }

    /** Seats taken on one departure of a vehicle. */
    private int booked(String applicationId, String date, String time) {
        int seats = 0;
        for (Booking b : bookings) if (b.applicationId.equals(applicationId) && b.date.equals(date) && b.time.equals(time)) seats += b.seats;
        return seats;
    }

    // Access.
    private JSONObject access(Call call) {
        Account me = Membership.requireActive(call);
        return json("userId", me.id, "review", me.reviewer || me.platformAdmin, "platformAdmin", me.platformAdmin,
                "driverIdentityApplicationVersion", 1, "fleetManagementVersion", 2);
    }

    // Applications and documents.
    private JSONObject applications(Call call) {
        Account me = Membership.requireActive(call);
        boolean review = "1".equals(call.query("review"));
        if (review) requireReviewer(me);
        JSONArray items = new JSONArray();
        for (Application app : applications.values())
            if (review ? !"draft".equals(app.status) : app.owner.equals(me.id)) items.put(shown(app));
        return json("items", items);
    }

    private JSONObject save(Call call, boolean submit) throws JSONException {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body(), profile = body.optJSONObject("profile");
        String id = requestId(body, "id");
        if (profile == null) throw fail(400, "INVALID_REQUEST");
        Application app = applications.get(id);
        if (app != null && !app.owner.equals(me.id)) throw fail(404, "NOT_FOUND");
        if (body.optInt("version", -1) != (app == null ? 0 : app.version)) throw fail(409, "VERSION_CONFLICT");
        if (submit) check(me, id, profile);
        if (app == null) applications.put(id, app = new Application(id, me.id));
        app.profile = new JSONObject(profile.toString());
        app.status = submit ? "pending" : "draft";
        app.version++;
        return json("application", shown(app));
    }

    /** What a submitted application must hold; the codes are the ones the app explains. */
    private void check(Account me, String id, JSONObject p) {
        boolean identity = "driver_identity".equals(p.optString("applicationType"));
        JSONObject docs = p.optJSONObject("documents");
        for (String kind : identity ? IDENTITY_DOCS : VEHICLE_DOCS) {
            JSONObject doc = docs == null ? null : documents.get(docs.optString(kind));
            if (doc == null || !doc.optString("owner").equals(me.id) || !doc.optString("kind").equals(kind)) throw fail(400, "DOCUMENTS_REQUIRED");
        }
        if (p.optString("realName").trim().isEmpty()) throw fail(400, "PROFILE_INCOMPLETE");
        if (identity) return;
        if (p.optString("phone").trim().isEmpty() || p.optString("plate").trim().isEmpty()
                || p.optString("vehicleModel").trim().isEmpty() || p.optInt("seats") < 1) throw fail(400, "PROFILE_INCOMPLETE");
        for (String key : new String[]{"licenseExpiry", "registrationExpiry"})
            if (!p.optString(key).isEmpty() && date(p.optString(key)) == null) throw fail(400, "INVALID_DATE");
        for (Application other : applications.values())
            if (!other.id.equals(id) && !other.identity() && ("pending".equals(other.status) || "approved".equals(other.status))
                    && plate(other.profile.optString("plate")).equals(plate(p.optString("plate")))) throw fail(409, "PLATE_ALREADY_SUBMITTED");
        JSONArray routes = array(p, "routes"), weekdays = array(p, "weekdays");
        if (routes.length() > MAX_ROUTES) throw fail(400, "TOO_MANY_ROUTES");
        boolean departures = false;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            departures |= route != null && array(route, "departures").length() > 0;
        }
        String from = p.optString("operatingFrom"), until = p.optString("operatingUntil");
        // A schedule is all or nothing: dates and weekdays come together, and departures need them.
        if ((departures || !from.isEmpty() || !until.isEmpty() || weekdays.length() > 0)
                && (from.isEmpty() || until.isEmpty() || weekdays.length() == 0)) throw fail(400, "SCHEDULE_REQUIRED");
        if (!from.isEmpty() && (date(from) == null || date(until) == null || date(until).isBefore(date(from)))) throw fail(400, "INVALID_DATE");
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < weekdays.length(); i++) {
            int day = weekdays.optInt(i);
            if (day < 1 || day > 7 || days.contains(day)) throw fail(400, "INVALID_WEEKDAYS");
            days.add(day);
        }
        for (int i = 0; i < routes.length(); i++) checkRoute(routes.optJSONObject(i));
    }

    private static void checkRoute(JSONObject route) {
        if (route == null || route.optString("id").isEmpty() || route.optString("from").trim().isEmpty()
                || route.optString("to").trim().isEmpty() || route.optString("from").trim().equals(route.optString("to").trim()))
            throw fail(400, "INVALID_ROUTE");
        JSONArray departures = array(route, "departures");
        for (int i = 0; i < departures.length(); i++) if (!clock(departures.optString(i))) throw fail(400, "INVALID_DEPARTURES");
        // A fare is needed once there are departures, and is never negative.
        if ((!route.isNull("fare") && route.optLong("fare", -1) < 0) || (departures.length() > 0 && route.optLong("fare") <= 0)) throw fail(400, "INVALID_FARE");
        JSONArray stations = route.optJSONArray("stationDetails");
        if (stations == null) return;
        List<String> names = new ArrayList<>();
        names.add(route.optString("from"));
        for (int i = 0; i < array(route, "stops").length(); i++) names.add(array(route, "stops").optString(i));
        names.add(route.optString("to"));
        if (stations.length() != names.size()) throw fail(400, "STATIONS_MUST_MATCH_ROUTE");
        int timed = 0, last = 0;
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.optJSONObject(i);
            if (station == null || !station.optString("name").equals(names.get(i))) throw fail(400, "STATIONS_MUST_MATCH_ROUTE");
            if (station.isNull("arrivalMinutes") && station.isNull("departureMinutes")) continue;
            int arrival = station.optInt("arrivalMinutes", -1), leave = station.optInt("departureMinutes", -1);
            // Minutes after the origin departure: the origin is 0, and every stop comes after the one before.
            if (arrival < last || leave < arrival || i == 0 && arrival != 0) throw fail(400, "INVALID_STATION_TIMES");
            last = leave;
            timed++;
        }
        if (timed != 0 && timed != stations.length()) throw fail(400, "INVALID_STATION_TIMES");
    }

    private JSONObject upload(Call call) {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        String kind = body.optString("kind");
        if (!DOCS.contains(kind)) throw fail(400, "INVALID_DOCUMENT");
        byte[] image;
        try { image = Base64.getMimeDecoder().decode(body.optString("base64")); } catch (IllegalArgumentException e) { throw fail(400, "INVALID_DOCUMENT"); }
        if (image.length > MAX_DOCUMENT) throw fail(413, "DOCUMENT_TOO_LARGE");
        // The app sends JPEG only.
        if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) throw fail(400, "INVALID_DOCUMENT");
        String id = ReplacementServer.newId();
        documents.put(id, json("id", id, "owner", me.id, "kind", kind, "base64", Base64.getEncoder().encodeToString(image)));
        return json("document", json("id", id, "kind", kind));
    }

    private JSONObject document(Call call) {
        Account me = Membership.requireActive(call);
        JSONObject doc = documents.get(call.group(1));
        if (doc == null || !doc.optString("owner").equals(me.id) && !me.reviewer && !me.platformAdmin) throw fail(404, "NOT_FOUND");
        return json("document", json("id", doc.optString("id"), "kind", doc.optString("kind"), "base64", doc.optString("base64")));
    }

    // Reviews.
    private JSONObject review(Call call) {
        Account me = Membership.requireActive(call);
        requireReviewer(me);
        JSONObject body = call.body();
        Application app = applications.get(body.optString("applicationId"));
        if (app == null || "draft".equals(app.status)) throw fail(404, "NOT_FOUND");
        if (app.owner.equals(me.id)) throw fail(403, "SELF_REVIEW_FORBIDDEN");
        if (body.optInt("version", -1) != app.version) throw fail(409, "VERSION_CONFLICT");
        String decision = body.optString("decision");
        if (!Arrays.asList("approve", "reject", "suspend").contains(decision)) throw fail(400, "INVALID_REQUEST");
        if (!app.status.equals("suspend".equals(decision) ? "approved" : "pending")) throw fail(409, "VERSION_CONFLICT");
        if ("approve".equals(decision)) {
            JSONObject checks = body.optJSONObject("checks");
            for (String key : app.identity() ? IDENTITY_CHECKS : VEHICLE_CHECKS)
                if (checks == null || !checks.optBoolean(key)) throw fail(400, "ALL_CHECKS_REQUIRED");
        }
        String note = note(body);
        if ("approve".equals(decision) && !app.identity()) {
            Instant now = server.now();
            for (Booking b : bookings)
                if (b.applicationId.equals(app.id) && b.departure.isAfter(now) && booked(app.id, b.date, b.time) > app.profile.optInt("seats"))
                    throw fail(409, "CAPACITY_BELOW_BOOKINGS");
            // The reviewed route fare becomes the default fare, unless the driver's fare settings took over since.
            JSONArray routes = array(app.profile, "routes");
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.optJSONObject(i);
                Fares f = fares(app, route);
                Long reviewed = route.isNull("fare") ? null : route.optLong("fare");
                if (reviewed != null && !reviewed.equals(f.reviewedFare)) { f.defaultFare = f.reviewedFare = reviewed; f.version++; }
            }
        }
        app.status = "approve".equals(decision) ? "approved" : "reject".equals(decision) ? "rejected" : "suspended";
        app.version++;
        app.review = json("note", note, "decision", decision, "reviewerId", me.id, "at", iso(server.now()));
        return json("application", shown(app));
    }

    // Trips, quotes and bookings.
    private JSONObject trips(Call call) {
        Instant now = server.now();
        JSONArray items = new JSONArray();
        for (Application app : applications.values()) {
            if (!"approved".equals(app.status) || app.identity()) continue;
            JSONObject p = app.profile;
            JSONArray routes = array(p, "routes");
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.optJSONObject(i);
                Fares f = fares(app, route);
                boolean adjusted = false;
                for (int j = 0; j < f.adjustments.length(); j++)
                    adjusted |= !date(f.adjustments.optJSONObject(j).optString("until")).isBefore(LocalDate.ofInstant(now, ZONE));
                items.put(json("applicationId", app.id, "routeId", route.optString("id"), "revision", app.version,
                        "from", route.optString("from"), "to", route.optString("to"), "stops", array(route, "stops"),
                        "departures", array(route, "departures"), "weekdays", array(p, "weekdays"),
                        "operatingFrom", p.optString("operatingFrom"), "operatingUntil", p.optString("operatingUntil"),
                        "vehicleModel", p.optString("vehicleModel"), "plate", p.optString("plate"), "seats", p.optInt("seats"),
                        "defaultFare", f.defaultFare, "fare", f.defaultFare, "hasAdjustments", adjusted,
                        "operations", notices(app, now), "serviceStatus", paused(app, now) ? "paused" : "operating",
                        "stationDetails", route.optJSONArray("stationDetails"), "driverName", displayName(app.owner)));
            }
        }
        return json("items", items);
    }

    /** A departure the passenger may book, worked out from the request; fails with the app's codes. */
    private final class Offer {
        final Application app;
        final JSONObject route;
        final Fares fares;
        final Instant departure;
        final long fare;
        final String fareNote;
        final int seatsLeft;

        Offer(JSONObject body) throws JSONException {
            app = applications.get(body.optString("applicationId"));
            route = app == null || !"approved".equals(app.status) || app.identity() ? null : route(app, body.optString("routeId"));
            if (route == null || body.optInt("revision", -1) != app.version) throw fail(409, "TRIP_CHANGED");
            JSONObject p = app.profile;
            String date = body.optString("date"), time = body.optString("time");
            departure = departure(date, time);
            Instant now = server.now();
            if (departure == null || !contains(array(route, "departures"), time) || !departure.isAfter(now)
                    || departure.isAfter(now.plus(Duration.ofDays(91))) || !operates(p, date)) throw fail(409, "TRIP_NOT_OPERATING");
            if (paused(app, now) || paused(app, departure)) throw fail(409, "TRIP_PAUSED");
            int seats = body.optInt("seats");
            String name = body.optString("name").trim();
            if (seats < 1 || seats > 10 || name.isEmpty() || name.length() > 80 || !body.optString("phone").matches("\\+?[0-9]{8,15}"))
                throw fail(400, "INVALID_BOOKING");
            seatsLeft = p.optInt("seats") - booked(app.id, date, time);
            if (seats > seatsLeft) throw fail(409, "NOT_ENOUGH_SEATS");
            fares = fares(app, route);
            // A fare for this departure comes before a fare for the whole day, then the default fare.
            JSONObject rule = null;
            for (int i = 0; i < fares.adjustments.length(); i++) {
                JSONObject r = fares.adjustments.getJSONObject(i);
                if (date.compareTo(r.optString("from")) >= 0 && date.compareTo(r.optString("until")) <= 0
                        && (r.optString("time").equals(time) || r.optString("time").isEmpty() && rule == null)) rule = r;
            }
            Long chosen = rule != null ? Long.valueOf(rule.optLong("fare")) : fares.defaultFare;
            if (chosen == null || chosen <= 0) throw fail(409, "TRIP_NOT_OPERATING");
            fare = chosen;
            fareNote = rule == null ? "" : rule.optString("note");
        }

        /** Arrival and departure at each stop, when the driver gave the minutes of every stop. */
        JSONArray schedule() {
            JSONArray stations = route.optJSONArray("stationDetails");
            if (stations == null || stations.length() == 0) return null;
            JSONArray out = new JSONArray();
            for (int i = 0; i < stations.length(); i++) {
                JSONObject s = stations.optJSONObject(i);
                if (s.isNull("arrivalMinutes") || s.isNull("departureMinutes")) return null;
                out.put(json("name", s.optString("name"), "arrival", iso(departure.plus(Duration.ofMinutes(s.optInt("arrivalMinutes")))),
                        "departure", iso(departure.plus(Duration.ofMinutes(s.optInt("departureMinutes"))))));
            }
            return out;
        }
    }

    /** The vehicle runs on that date: inside the operating dates, on a weekday, with documents still valid. */
    private static boolean operates(JSONObject p, String date) {
        LocalDate day = date(date);
        if (day == null || p.optString("operatingFrom").isEmpty() || date.compareTo(p.optString("operatingFrom")) < 0
                || date.compareTo(p.optString("operatingUntil")) > 0 || !contains(array(p, "weekdays"), String.valueOf(day.getDayOfWeek().getValue())))
            return false;
        for (String key : new String[]{"licenseExpiry", "registrationExpiry"}) {
            LocalDate expiry = date(p.optString(key));
            if (expiry != null && expiry.isBefore(day)) return false;
        }
        return true;
    }

    private JSONObject quote(Call call) throws JSONException {
        Membership.requireActive(call);
        Offer offer = new Offer(call.body());
        return json("quote", json("fareVersion", offer.fares.version, "fare", offer.fare, "fareNote", offer.fareNote,
                "stationSchedule", offer.schedule(), "seatsLeft", offer.seatsLeft));
    }

    private JSONObject book(Call call) throws JSONException {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        String requestId = requestId(body, "requestId");
        for (Booking b : bookings) if (b.userId.equals(me.id) && b.requestId.equals(requestId)) return json("booking", shown(b, "user"));
        Offer offer = new Offer(body);
        if (body.optInt("fareVersion", -1) != offer.fares.version || body.optLong("quotedFare", -1) != offer.fare) throw fail(409, "FARE_CHANGED");
        Booking b = new Booking();
        b.id = ReplacementServer.newId(); b.requestId = requestId; b.userId = me.id; b.driverId = offer.app.owner;
        b.applicationId = offer.app.id; b.routeId = offer.route.optString("id");
        b.date = body.optString("date"); b.time = body.optString("time"); b.departure = offer.departure;
        b.from = offer.route.optString("from"); b.to = offer.route.optString("to"); b.plate = offer.app.profile.optString("plate");
        b.name = body.optString("name").trim(); b.phone = body.optString("phone"); b.seats = body.optInt("seats");
        b.fare = offer.fare; b.stationSchedule = offer.schedule();
        bookings.add(b);
        return json("booking", shown(b, "user"));
    }

    private JSONObject shown(Booking b, String scope) {
        Application app = applications.get(b.applicationId);
        Instant now = server.now();
        JSONObject completion = null;
        if (b.completion != null) {
            completion = json("status", b.completion);
            try {
                if (b.passengerDone != null) completion.put("passenger", iso(b.passengerDone));
                if (b.driverDone != null) completion.put("driver", iso(b.driverDone));
                if (b.reviewNote != null) completion.put("review", json("note", b.reviewNote));
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return json("id", b.id, "status", "registered", "date", b.date, "time", b.time, "from", b.from, "to", b.to,
                "name", b.name, "phone", b.phone, "seats", b.seats, "fare", b.fare, "total", b.fare * b.seats,
                "stationSchedule", b.stationSchedule, "plate", b.plate, "userId", b.userId, "driverId", b.driverId,
                "applicationId", b.applicationId, "routeId", b.routeId,
                "serviceStatus", paused(app, now) ? "paused" : "operating", "operations", notices(app, now),
                "completion", completion, "ratingEligible", !"admin".equals(scope) && ratable(b));
    }

    /** Verified, and both parties still have an active bus membership. */
    boolean ratable(Booking b) {
        Account passenger = server.accounts.get(b.userId), driver = server.accounts.get(b.driverId);
        return "verified".equals(b.completion) && passenger != null && driver != null
                && "active".equals(passenger.membership) && "active".equals(driver.membership);
    }

    Booking booking(String id) {
        for (Booking b : bookings) if (b.id.equals(id)) return b;
        return null;
    }

    private JSONObject bookings(Call call) {
        Account me = Membership.requireActive(call);
        String scope = call.query("scope");
        if ("admin".equals(scope)) requireReviewer(me);
        else if (!"driver".equals(scope)) scope = "user";
        JSONArray items = new JSONArray();
        for (Booking b : bookings)
            if ("admin".equals(scope) || ("driver".equals(scope) ? b.driverId : b.userId).equals(me.id)) items.put(shown(b, scope));
        return json("items", items);
    }

    private JSONObject complete(Call call) {
        Account me = Membership.requireActive(call);
        Booking b = booking(call.body().optString("bookingId"));
        if (b == null || !b.userId.equals(me.id) && !b.driverId.equals(me.id)) throw fail(404, "NOT_FOUND");
        Instant now = server.now();
        if (b.departure.isAfter(now)) throw fail(409, "DEPARTURE_NOT_REACHED");
        if (b.completion == null || "awaiting_other_party".equals(b.completion)) {
            if (b.userId.equals(me.id) && b.passengerDone == null) b.passengerDone = now;
            if (b.driverId.equals(me.id) && b.driverDone == null) b.driverDone = now;
            b.completion = b.passengerDone != null && b.driverDone != null ? "pending_review" : "awaiting_other_party";
        }
        return json("booking", shown(b, b.userId.equals(me.id) ? "user" : "driver"));
    }

    private JSONObject verify(Call call) {
        Account me = Membership.requireActive(call);
        requireReviewer(me);
        JSONObject body = call.body();
        Booking b = booking(body.optString("bookingId"));
        if (b == null) throw fail(404, "NOT_FOUND");
        if (b.userId.equals(me.id) || b.driverId.equals(me.id)) throw fail(403, "SELF_REVIEW_FORBIDDEN");
        if (!"pending_review".equals(b.completion)) throw fail(409, "VERSION_CONFLICT");
        String decision = body.optString("decision");
        if (!"verify".equals(decision) && !"reject".equals(decision)) throw fail(400, "INVALID_REQUEST");
        b.reviewNote = note(body);
        b.completion = "verify".equals(decision) ? "verified" : "rejected";
        if ("verify".equals(decision)) b.verifiedAt = server.now();
        return json("booking", shown(b, "admin"));
    }

    // Fares.
    private Application own(Account me, String applicationId) {
        Application app = applications.get(applicationId);
        if (app == null || !app.owner.equals(me.id) || app.identity()) throw fail(404, "NOT_FOUND");
        return app;
    }

    private JSONObject fares(Call call) {
        Application app = own(Membership.requireActive(call), call.query("applicationId"));
        JSONArray items = new JSONArray(), routes = array(app.profile, "routes");
        for (int i = 0; i < routes.length(); i++) items.put(policy(app, routes.optJSONObject(i), i));
        return json("items", items);
    }

    private JSONObject policy(Application app, JSONObject route, int index) {
        Fares f = fares(app, route);
        return json("applicationId", app.id, "routeId", route.optString("id"), "routeIndex", index, "from", route.optString("from"),
                "to", route.optString("to"), "defaultFare", f.defaultFare, "adjustments", f.adjustments, "fareVersion", f.version);
    }

    private JSONObject saveFares(Call call) throws JSONException {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        Application app = own(me, body.optString("applicationId"));
        JSONObject route = "approved".equals(app.status) ? route(app, body.optString("routeId")) : null;
        if (route == null) throw fail(404, "NOT_FOUND");
        Fares f = fares(app, route);
        String requestId = requestId(body, "requestId");
        if (requestId.equals(f.lastRequest)) return json("policy", policy(app, route, 0), "pending", false);
        if (body.optInt("version", -1) != f.version) throw fail(409, "VERSION_CONFLICT");
        long base = body.optLong("defaultFare", -1);
        if (base <= 0) throw fail(400, "INVALID_FARE");
        JSONArray rules = array(body, "adjustments"), kept = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (r == null) throw fail(400, "INVALID_REQUEST");
            LocalDate from = date(r.optString("from")), until = date(r.optString("until"));
            if (from == null || until == null || until.isBefore(from)) throw fail(400, "INVALID_DATE");
            if (!r.optString("time").isEmpty() && !clock(r.optString("time"))) throw fail(400, "INVALID_DEPARTURES");
            if (r.optLong("fare", -1) <= 0) throw fail(400, "INVALID_FARE");
            // Rules for the same departure (or both for the whole day) may not share a date.
            for (int j = 0; j < kept.length(); j++) {
                JSONObject other = kept.getJSONObject(j);
                if (other.optString("time").equals(r.optString("time")) && r.optString("from").compareTo(other.optString("until")) <= 0
                        && other.optString("from").compareTo(r.optString("until")) <= 0) throw fail(409, "OVERLAPPING_FARE_RULES");
            }
            kept.put(json("id", r.optString("id").isEmpty() ? ReplacementServer.newId() : r.optString("id"), "from", r.optString("from"),
                    "until", r.optString("until"), "time", r.optString("time"), "fare", r.optLong("fare"), "note", r.optString("note")));
        }
        note(body);
        f.defaultFare = base;
        f.adjustments = kept;
        f.version++;
        f.lastRequest = requestId;
        return json("policy", policy(app, route, 0), "pending", false);
    }

    // Rest, suspension and resumption.
    private JSONObject operations(Call call) {
        Account me = Membership.requireActive(call);
        JSONArray items = new JSONArray();
        for (Operation op : operations) if (op.owner.equals(me.id)) items.put(shown(op));
        return json("items", items, "serverTime", iso(server.now()));
    }

    /** The rest or suspension that a preview or publish body describes. */
    private Operation operation(Call call) {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        String id = requestId(body, "id"), kind = body.optString("kind");
        Application app = own(me, body.optString("applicationId"));
        if (!"approved".equals(app.status)) throw fail(404, "NOT_FOUND");
        if (!"rest".equals(kind) && !"suspend".equals(kind)) throw fail(400, "INVALID_REQUEST");
        Instant now = server.now(), start = body.optBoolean("immediate") ? now : local(body.optString("start")), end = local(body.optString("end"));
        // Future times within a year, the end after the start (a minute's grace for the form's clock).
        if (start == null || end == null || !end.isAfter(start) || start.isBefore(now.minus(Duration.ofMinutes(1)))
                || end.isAfter(now.plus(Duration.ofDays(366)))) throw fail(400, "INVALID_OPERATION_TIME");
        return new Operation(id, me.id, app.id, kind, start, end, body.optString("note").trim());
    }

    /** Registrations whose departure falls in the pause. */
    private int affected(Operation op) {
        int count = 0;
        for (Booking b : bookings)
            if (("rest".equals(op.kind) ? b.driverId.equals(op.owner) : b.applicationId.equals(op.applicationId)) && op.pauses(b.departure)) count++;
        return count;
    }

    private JSONObject publish(Call call) {
        Operation op = operation(call);
        for (Operation done : operations) if (done.id.equals(op.id)) {
            if (!done.owner.equals(op.owner)) throw fail(409, "VERSION_CONFLICT");
            return json("operation", shown(done));
        }
        if (call.body().optInt("confirmAffected", -1) != affected(op)) throw fail(409, "AFFECTED_BOOKINGS_CONFIRM_REQUIRED");
        operations.add(op);
        return json("operation", shown(op));
    }

    private JSONObject resume(Call call) {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        Operation op = null;
        for (Operation o : operations) if (o.id.equals(body.optString("id")) && o.owner.equals(me.id)) op = o;
        if (op == null) throw fail(404, "NOT_FOUND");
        String requestId = requestId(body, "requestId");
        if (requestId.equals(op.resumeRequest)) return json("operation", shown(op));
        if (body.optInt("version", -1) != op.version) throw fail(409, "VERSION_CONFLICT");
        Instant now = server.now(), at = body.optBoolean("immediate", true) ? now : local(body.optString("at"));
        // Resuming must come before the pause's end; at or before its start it cancels the pause.
        if (at == null || op.cancelled || at.isBefore(now.minus(Duration.ofMinutes(1))) || !at.isBefore(op.end)) throw fail(400, "INVALID_OPERATION_TIME");
        op.cancelled = !at.isAfter(op.start);
        op.end = at;
        op.resumedAt = at;
        op.resumeNote = body.optString("note").trim();
        op.resumeRequest = requestId;
        op.version++;
        return json("operation", shown(op));
    }

    // Admins.
    private JSONObject candidates(Call call) {
        requirePlatformAdmin(Membership.requireActive(call));
        String q = call.query("q") == null ? "" : call.query("q").trim().toLowerCase(Locale.ROOT);
        JSONArray items = new JSONArray();
        if (!q.isEmpty()) for (Account a : server.accounts.values())
            if (a.email.contains(q) && items.length() < 20) items.put(json("id", a.id, "displayName", a.displayName, "email", a.email));
        return json("items", items);
    }

    private JSONObject admins(Call call) {
        requirePlatformAdmin(Membership.requireActive(call));
        return json("items", new JSONArray(admins.values()));
    }

    private JSONObject assign(Call call) {
        Account me = Membership.requireActive(call);
        requirePlatformAdmin(me);
        JSONObject body = call.body();
        Account target = server.accounts.get(body.optString("userId"));
        if (target == null || !target.email.equals(body.optString("email").trim().toLowerCase(Locale.ROOT))) throw fail(404, "NOT_FOUND");
        // Platform admins come from the stub.admins setting and stay reviewers.
        if (target.platformAdmin) throw fail(409, "PLATFORM_ADMIN_FIXED");
        JSONObject row = admins.get(target.id);
        int version = row == null ? 0 : row.optInt("version");
        if (body.optInt("version", -1) != version) throw fail(409, "VERSION_CONFLICT");
        String note = note(body);
        target.reviewer = body.optBoolean("enabled");
        row = json("userId", target.id, "displayName", target.displayName, "email", target.email, "enabled", target.reviewer,
                "version", version + 1, "note", note, "changedBy", me.id, "changedAt", iso(server.now()));
        admins.put(target.id, row);
        return json("admin", row);
    }
}
