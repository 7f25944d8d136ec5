// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// bus host's rewards part (/v1/fleet/points, business-records, rewards, ratings), worked out from the
// bookings that Fleet keeps. A verified completion earns 10 points (the passenger per booking, the driver
// once per departure); a published rating of 4 or 5 stars received for it adds 5. Passenger and driver rate
// each other; a rating is published when both have rated, or 7 days after it was given.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.iso;
import static replacement.ReplacementServer.json;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.Fleet.Booking;
import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class FleetRewards {
    private static final Duration PUBLICATION_DELAY = Duration.ofDays(7);
    private static final int BASE = 10, BONUS = 5;

    private final ReplacementServer server;
    private final Fleet fleet;
    /** Ratings by bookingId + " " + the rater's account id. */
    private final Map<String, Rating> ratings = new HashMap<>();
    /** Answers to rating requests by the rater's account id + " " + requestId, for resends. */
    private final Map<String, JSONObject> receipts = new HashMap<>();

    private static final class Rating {
        final String id = ReplacementServer.newId();
        final Instant given;
        int stars, version;
        String status = "active";
        Rating(Instant given) { this.given = given; }
    }

    /** One completion fact that earns points, and when its bonus was published (null: none). */
    private static final class Event {
        final String key, role, bookingId;
        final Instant verified;
        Instant bonus;
        Event(String key, String role, String bookingId, Instant verified) { this.key = key; this.role = role; this.bookingId = bookingId; this.verified = verified; }
        void bonus(Instant published) { if (published != null && (bonus == null || published.isBefore(bonus))) bonus = published; }
        int total() { return BASE + (bonus == null ? 0 : BONUS); }
    }

    FleetRewards(ReplacementServer server, Fleet fleet) {
        this.server = server;
        this.fleet = fleet;
        server.bus("GET", "/v1/fleet/points", this::points);
        server.bus("GET", "/v1/fleet/business-records", this::records);
        server.bus("GET", "/v1/fleet/rewards", this::rewards);
        server.bus("GET", "/v1/fleet/ratings", this::rating);
        server.bus("POST", "/v1/fleet/ratings", this::rate);
    }

    private static String other(Booking b, String accountId) { return b.userId.equals(accountId) ? b.driverId : b.userId; }

    /** When the rater's rating of this booking was published, or null while it is not. */
    private Instant published(Booking b, String rater) {
        Rating mine = ratings.get(b.id + " " + rater), theirs = ratings.get(b.id + " " + other(b, rater));
        if (mine == null || !"active".equals(mine.status)) return null;
        Instant at = theirs != null ? (mine.given.isAfter(theirs.given) ? mine.given : theirs.given) : mine.given.plus(PUBLICATION_DELAY);
        return at.isAfter(server.now()) ? null : at;
    }

    /** A good rating received, published: when, else null. */
    private Instant goodRating(Booking b, String rater) {
        Rating r = ratings.get(b.id + " " + rater);
        return r == null || r.stars < 4 ? null : published(b, rater);
    }

    private List<Event> events(Account me) {
        Map<String, Event> out = new LinkedHashMap<>();
        for (Booking b : fleet.bookings) {
            if (!"verified".equals(b.completion)) continue;
            if (b.userId.equals(me.id)) {
                Event e = new Event("passenger:" + b.id, "passenger", b.id, b.verifiedAt);
                e.bonus(goodRating(b, b.driverId));
                out.put(e.key, e);
            }
            if (b.driverId.equals(me.id)) {
                // The driver earns once per departure, however many passengers rode and rated.
                Event e = out.computeIfAbsent("driver:" + b.applicationId + ":" + b.date + "T" + b.time, key -> new Event(key, "driver", null, b.verifiedAt));
                e.bonus(goodRating(b, b.userId));
            }
        }
        return new ArrayList<>(out.values());
    }

    private JSONObject points(Call call) {
        long total = 0;
        for (Event e : events(Membership.requireActive(call))) total += e.total();
        return json("enabled", true, "business", json("available", total, "pending", 0, "held", 0),
                "value", json("available", total), "bus", json("earned", total), "nextSettlement", null);
    }

    private JSONObject records(Call call) {
        JSONArray items = new JSONArray();
        for (Event e : events(Membership.requireActive(call)))
            items.put(json("role", e.role, "at", iso(e.verified), "eventKey", e.key, "bookingId", e.bookingId));
        return json("items", items);
    }

    private JSONObject rewards(Call call) {
        JSONArray items = new JSONArray();
        for (Event e : events(Membership.requireActive(call))) {
            int revision = e.bonus == null ? 1 : 2;
            items.put(json("eventKey", e.key, "role", e.role, "status", "confirmed", "revision", revision, "confirmedRevision", revision,
                    "bookingId", e.bookingId, "baseAmount", BASE, "bonusAmount", e.total() - BASE, "totalAmount", e.total(),
                    "availableAt", iso(e.verified), "bonusAvailableAt", e.bonus == null ? null : iso(e.bonus)));
        }
        JSONObject policy = json("policyVersion", "bus-rewards-10-15-v1", "baseAmount", BASE, "goodReviewBonus", BONUS,
                "totalWithGoodReview", BASE + BONUS, "goodReviewStars", new JSONArray(Arrays.asList(4, 5)),
                "publicationRule", "both_or_7_days", "publicationDelayDays", 7, "creditScoreAffected", false, "enabled", true);
        return json("policy", policy, "items", items);
    }

    private Booking party(Account me, String bookingId) {
        Booking b = fleet.booking(bookingId);
        if (b == null || !b.userId.equals(me.id) && !b.driverId.equals(me.id)) throw fail(404, "NOT_FOUND");
        return b;
    }

    private JSONObject rating(Account me, Booking b) {
        Rating own = ratings.get(b.id + " " + me.id), received = ratings.get(b.id + " " + other(b, me.id));
        Instant published = published(b, other(b, me.id));
        return json("bookingId", b.id, "version", own == null ? 0 : own.version, "publicationRule", "both_or_7_days",
                "eligible", fleet.ratable(b),
                "ownRating", own == null ? null : json("id", own.id, "stars", own.stars, "version", own.version, "status", own.status),
                "receivedRating", published == null ? null : json("stars", received.stars, "publishedAt", iso(published)));
    }

    private JSONObject rating(Call call) {
        Account me = Membership.requireActive(call);
        return rating(me, party(me, call.query("bookingId")));
    }

    private JSONObject rate(Call call) {
        Account me = Membership.requireActive(call);
        JSONObject body = call.body();
        String requestId = body.optString("requestId");
        if (!requestId.matches("[a-f0-9-]{36}")) throw fail(400, "INVALID_REQUEST");
        JSONObject done = receipts.get(me.id + " " + requestId);
        if (done != null) return done;
        Booking b = party(me, body.optString("bookingId"));
        Rating own = ratings.get(b.id + " " + me.id);
        if (!fleet.ratable(b) || own != null && !"active".equals(own.status)) throw fail(409, "RATING_NOT_ELIGIBLE");
        int stars = body.optInt("stars");
        if (stars < 1 || stars > 5) throw fail(400, "INVALID_RATING");
        if (body.optInt("version", -1) != (own == null ? 0 : own.version)) throw fail(409, "VERSION_CONFLICT");
        if (own == null) ratings.put(b.id + " " + me.id, own = new Rating(server.now()));
        own.stars = stars;
        own.version++;
        JSONObject out = rating(me, b);
        receipts.put(me.id + " " + requestId, out);
        return out;
    }
}
