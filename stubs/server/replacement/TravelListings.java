// The in-memory replacement of the app's servers, for running and testing the app here: this file is the bus
// host's travel market (/v1/travel/listings…): listings with versions and owners, the newest for the home card
// with the editor's capabilities, search (kind, category, text and its adopted translation, area, sort, near,
// cursor paging), my listings with the offer quota, the detail, publishing (create, update, republish) with the
// checks whose codes the app maps (and a pause before a listing's content is edited again), hiding, deleting,
// and contacts that name the chat to open. Changes are idempotent on requestId. It also starts the travel terms, translation and report parts it works with.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.math.BigDecimal;
import java.net.URI;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;
import replacement.ReplacementServer.Handler;

final class TravelListings {
    /** Active offers an account may hold; hidden ones count, expired and closed ones do not. */
    static final int OFFER_LIMIT = 2;
    /** A listing may be edited (update) only this long after its last content change. */
    static final Duration EDIT_PAUSE = Duration.ofSeconds(30);
    private static final String ID = "([a-f0-9-]{36})";
    private static final ZoneId VIETNAM = ZoneId.of("Asia/Ho_Chi_Minh");
    private static final List<String> KINDS = List.of("offer", "request"), CATEGORIES = List.of("motorcycle", "taxi", "private_car"),
            CURRENCIES = List.of("VND", "CNY", "USD"), UNITS = List.of("trip", "day", "hour"),
            SORTS = List.of("newest", "nearest", "soonest", "recommended");

    private final ReplacementServer server;
    private final TravelTerms terms;
    private final Translation translation;
    /** Listings by id; deleted ones are removed. */
    final Map<String, Listing> listings = new LinkedHashMap<>();
    /** accountId + " " + requestId -> {the request, the answer given}. */
    private final Map<String, String[]> done = new HashMap<>();

    static final class Listing {
        final String id, ownerId; final Instant createdAt;
        int version = 1;
        /** published, hidden or closed (closed by a report decision). */
        String status = "published";
        /** Last shown anew (created, republished), last changed in any way, last changed in content. */
        Instant publishedAt, updatedAt, editedAt;
        /** The checked ListingInput as sent. */
        JSONObject input;
        Listing(String id, String ownerId, Instant createdAt) { this.id = id; this.ownerId = ownerId; this.createdAt = createdAt; }
    }

    TravelListings(ReplacementServer server) {
        this.server = server;
        terms = new TravelTerms(server);
        translation = new Translation(server);
        new TravelReports(server, this);
        server.bus("GET", "/v1/travel/listings", this::newest);
        server.bus("POST", "/v1/travel/listings", this::create);
        server.bus("POST", "/v1/travel/listings/search", this::search);
        server.bus("GET", "/v1/travel/listings/mine", this::mine);
        server.bus("GET", "/v1/travel/listings/" + ID, this::detail);
        server.bus("POST", "/v1/travel/listings/" + ID + "/update", call -> owned(call, (c, owner, listing) -> change(c, owner, listing, false)));
        server.bus("POST", "/v1/travel/listings/" + ID + "/republish", call -> owned(call, (c, owner, listing) -> change(c, owner, listing, true)));
        server.bus("POST", "/v1/travel/listings/" + ID + "/visibility", call -> owned(call, this::hide));
        // POST /v1/travel/listings/{id}/delete {requestId, version}
        server.bus("POST", "/v1/travel/listings/" + ID + "/delete", call -> owned(call, (c, owner, listing) -> {
            listings.remove(listing.id);
            return json("deleted", true, "id", listing.id);
        }));
        server.bus("POST", "/v1/travel/listings/" + ID + "/contact", this::contact);
        server.companies.add(id -> { JSONObject p = publisher(id); return p == null ? null
                : new Conversations.Company(p.optString("ownerId"), p.optString("name"), p.optJSONObject("travelSource")); });
    }

    // Idempotency.
    /** Runs a change once per account and requestId: a resend of the same request gets the first answer again. */
    JSONObject once(Call call, Account account, Handler change) throws Exception {
        String requestId = call.body().optString("requestId"), key = account.id + " " + requestId, request = call.path + "\n" + call.body();
        if (!requestId.matches("[a-f0-9-]{36}")) throw fail(400, "INVALID_REQUEST");
        String[] earlier = done.get(key);
        if (earlier != null) {
            if (!earlier[0].equals(request)) throw fail(409, "REQUEST_ID_REUSED");
            return new JSONObject(earlier[1]);
        }
        JSONObject answer = change.handle(call);
        done.put(key, new String[]{request, answer.toString()});
        return answer;
    }

    // State.
    private LocalDate today() { return LocalDate.ofInstant(server.now(), VIETNAM); }

    /** Past its display expiry, or its service dates are over. */
    private boolean expired(JSONObject input) {
        JSONObject availability = input.optJSONObject("availability");
        if (!input.optBoolean("neverExpires") && !OffsetDateTime.parse(input.optString("expiresAt")).toInstant().isAfter(server.now())) return true;
        return !availability.optBoolean("longTerm") && LocalDate.parse(availability.optString("endDate")).isBefore(today());
    }

    boolean expired(Listing listing) { return expired(listing.input); }

    /** Seen by others: published and not closed (expired ones still open, but are left out of lists). */
    boolean visible(Listing listing) { return listing.status.equals("published"); }

    private static boolean counts(JSONObject input, String status, boolean expired) {
        return input.optString("kind").equals("offer") && (status.equals("published") || status.equals("hidden")) && !expired;
    }

    /** The owner's offers that take a place in the quota, leaving one listing out (or none). */
    private int activeOffers(String ownerId, Listing except) {
        int count = 0;
        for (Listing listing : listings.values())
            if (listing != except && listing.ownerId.equals(ownerId) && counts(listing.input, listing.status, expired(listing))) count++;
        return count;
    }

    private Listing own(Call call, Account account) {
        Listing listing = listings.get(call.group(1));
        if (listing == null || !listing.ownerId.equals(account.id)) throw fail(404, "TRAVEL_LISTING_NOT_FOUND");
        return listing;
    }

    // Views.
    /** A listing as the viewer sees it: in full (detail, receipts) or as a list row. */
    JSONObject view(Listing listing, Account viewer, boolean full) throws Exception {
        boolean mine = listing.ownerId.equals(viewer.id), expired = expired(listing);
        boolean canContact = !mine && visible(listing) && !expired;
        JSONObject in = listing.input, out;
        if (full) {
            out = new JSONObject(in.toString());
            if (!mine) out.remove("location");
            if (!mine && !canContact) out.remove("externalContact");
            Account owner = server.accounts.get(listing.ownerId);
            out.put("quotaRestricted", false).put("canContact", canContact).put("publisherName", owner == null ? "" : owner.displayName)
                    .put("moderation", json("status", listing.status.equals("closed") ? "closed" : "active"));
        } else {
            JSONObject availability = in.getJSONObject("availability");
            out = json("title", in.opt("title"), "description", in.opt("description"), "area", in.opt("area"), "travelRoute", in.opt("travelRoute"),
                    "kind", in.opt("kind"), "category", in.opt("category"), "priceAmount", in.opt("priceAmount"), "currency", in.opt("currency"),
                    "priceUnit", in.opt("priceUnit"), "translation", in.opt("translation"), "availability", json("startDate", availability.opt("startDate"),
                            "endDate", availability.opt("endDate"), "longTerm", availability.opt("longTerm")));
        }
        return out.put("id", listing.id).put("version", listing.version).put("status", listing.status).put("expired", expired)
                .put("isMine", mine).put("createdAt", ReplacementServer.iso(listing.createdAt)).put("updatedAt", ReplacementServer.iso(listing.updatedAt));
    }

    private JSONArray rows(List<Listing> page, Account viewer) throws Exception {
        JSONArray items = new JSONArray();
        for (Listing listing : page) items.put(view(listing, viewer, false));
        return items;
    }

    private static JSONObject capabilities() {
        return json("listingImages", json("maxCount", 9, "mimeTypes", new JSONArray().put("image/jpeg")), "externalContacts", true,
                "listingTravelPlan", json("version", 1, "maxStops", 20));
    }

    // Reading.
    /** GET /v1/travel/listings?limit=&kind=&category=: the newest open listings, with the editor's capabilities. */
    private JSONObject newest(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        String kind = call.query("kind"), category = call.query("category");
        int limit = Math.max(1, Math.min(20, parse(call.query("limit"), 20)));
        List<Listing> found = new ArrayList<>();
        for (Listing listing : listings.values())
            if (visible(listing) && !expired(listing) && (kind == null || kind.equals(listing.input.optString("kind")))
                    && (category == null || category.equals(listing.input.optString("category")))) found.add(listing);
        found.sort(Comparator.comparing((Listing listing) -> listing.publishedAt).reversed());
        return json("items", rows(found.subList(0, Math.min(limit, found.size())), account), "capabilities", capabilities());
    }

    private static int parse(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value); } catch (NumberFormatException e) { throw fail(400, "INVALID_REQUEST"); }
    }

    /** GET /v1/travel/listings/mine?offset=&limit=: the account's listings, newest first, and its offer quota. */
    private JSONObject mine(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        int offset = Math.max(0, parse(call.query("offset"), 0)), limit = Math.max(1, Math.min(50, parse(call.query("limit"), 20)));
        List<Listing> own = new ArrayList<>();
        for (Listing listing : listings.values()) if (listing.ownerId.equals(account.id)) own.add(listing);
        own.sort(Comparator.comparing((Listing listing) -> listing.createdAt).reversed());
        List<Listing> page = own.subList(Math.min(offset, own.size()), Math.min(offset + limit, own.size()));
        return json("items", rows(page, account), "hasMore", offset + limit < own.size(),
                "offerQuota", json("activeCount", activeOffers(account.id, null), "limit", OFFER_LIMIT));
    }

    /** GET /v1/travel/listings/{id}[?mine=1]: the owner sees any own listing; others only open ones. */
    private JSONObject detail(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        Listing listing = listings.get(call.group(1));
        boolean mine = listing != null && listing.ownerId.equals(account.id);
        if (listing == null || "1".equals(call.query("mine")) && !mine || !mine && !visible(listing)) throw fail(404, "TRAVEL_LISTING_NOT_FOUND");
        return json("listing", view(listing, account, true));
    }

    /** POST /v1/travel/listings/search: open, unexpired listings that match, sorted, a page at a time. */
    private JSONObject search(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        JSONObject body = call.body(), near = body.optJSONObject("near");
        String sort = body.optString("sort", "newest"), kind = body.optString("kind"), category = body.optString("category");
        String query = body.optString("query"), adopted = body.optString("translatedQuery"), area = fold(body.optString("area"));
        int limit = Math.max(1, Math.min(50, body.optInt("limit", 20)));
        if (!SORTS.contains(sort) || query.length() > 240 || !kind.isEmpty() && !KINDS.contains(kind)
                || !category.isEmpty() && !CATEGORIES.contains(category) || near != null && !point(near)) throw fail(400, "INVALID_SEARCH");
        String[] terms = words(query), translated = words(adopted);
        Map<Listing, Integer> score = new HashMap<>();
        for (Listing listing : listings.values()) {
            JSONObject in = listing.input;
            if (!visible(listing) || expired(listing) || !kind.isEmpty() && !kind.equals(in.optString("kind"))
                    || !category.isEmpty() && !category.equals(in.optString("category"))) continue;
            if (!area.isEmpty() && !fold(in.optString("area") + " " + cities(in)).contains(area)) continue;
            String title = fold(in.optString("title") + " " + translatedText(in, "title")), all = fold(searchable(in));
            int direct = matches(terms, title, all), other = matches(translated, title, all);
            if (terms.length > 0 && direct < 0 && (translated.length == 0 || other < 0)) continue;
            score.put(listing, Math.max(direct, other));
        }
        List<Listing> found = new ArrayList<>(score.keySet());
        Comparator<Listing> newest = Comparator.comparing((Listing listing) -> listing.publishedAt).reversed();
        if (sort.equals("recommended")) found.sort(Comparator.comparing((Listing listing) -> -score.get(listing)).thenComparing(newest));
        else if (sort.equals("soonest")) found.sort(Comparator.comparing(this::nextService).thenComparing(newest));
        else if (sort.equals("nearest") && near != null) found.sort(Comparator.comparing((Listing listing) -> distance(near, listing)).thenComparing(newest));
        else found.sort(newest);
        String filters = String.join("\n", sort, query, adopted, area, kind, category, String.valueOf(near));
        int offset = 0;
        if (body.has("cursor")) {
            String[] cursor = new String(Base64.getUrlDecoder().decode(body.optString("cursor")), java.nio.charset.StandardCharsets.UTF_8).split(":", 2);
            if (cursor.length != 2 || !cursor[1].equals(Integer.toHexString(filters.hashCode()))) throw fail(400, "INVALID_CURSOR");
            offset = parse(cursor[0], 0);
        }
        List<Listing> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        boolean more = offset + limit < found.size();
        JSONObject out = json("items", rows(page, account), "hasMore", more);
        if (more) out.put("nextCursor", Base64.getUrlEncoder().withoutPadding().encodeToString(
                ((offset + limit) + ":" + Integer.toHexString(filters.hashCode())).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return out;
    }

    /** Lower case, without accents (đ as d), whitespace collapsed: "Hà Nội" and "ha noi" meet. */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D')
                .toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static String[] words(String text) { String folded = fold(text); return folded.isEmpty() ? new String[0] : folded.split(" "); }

    /** -1 unless every term is found; else the terms found in the title count three, elsewhere one. */
    private static int matches(String[] terms, String title, String all) {
        if (terms.length == 0) return -1;
        int score = 0;
        for (String term : terms) {
            if (!all.contains(term)) return -1;
            score += title.contains(term) ? 3 : 1;
        }
        return score;
    }

    private static String searchable(JSONObject in) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "description", "area", "travelRoute", "extraFees"}) text.append(in.optString(key)).append(' ').append(translatedText(in, key)).append(' ');
        return text.append(cities(in)).toString();
    }

    private static String cities(JSONObject in) {
        JSONArray cities = in.optJSONArray("destinationCities");
        StringBuilder text = new StringBuilder();
        for (int i = 0; cities != null && i < cities.length(); i++) text.append(cities.optString(i)).append(' ');
        return text.toString();
    }

    /** The listing's confirmed translation of one field ("" without one). */
    private static String translatedText(JSONObject in, String key) {
        JSONObject saved = in.optJSONObject("translation"), fields = saved == null ? null : saved.optJSONObject("fields");
        return fields == null ? "" : fields.optString(key);
    }

    /** The first service day from today on. */
    private LocalDate nextService(Listing listing) {
        LocalDate start = LocalDate.parse(listing.input.optJSONObject("availability").optString("startDate"));
        return start.isBefore(today()) ? today() : start;
    }

    /** Metres from the search point to the listing's public area or its plan's origin; unknown ones last. */
    private static double distance(JSONObject near, Listing listing) {
        JSONObject at = listing.input.optJSONObject("serviceArea"), plan = listing.input.optJSONObject("travelPlan");
        if (at == null && plan != null) at = plan.optJSONObject("origin");
        if (at == null) return Double.MAX_VALUE;
        double lat1 = Math.toRadians(near.optDouble("latitude")), lat2 = Math.toRadians(at.optDouble("latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(at.optDouble("longitude") - near.optDouble("longitude"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    // Publishing.
    /** POST /v1/travel/listings {requestId, listing}: a new listing, version 1. */
    private JSONObject create(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        return once(call, account, c -> {
            terms.require(account);
            JSONObject input = checked(account, c.body().optJSONObject("listing"), null);
            if (counts(input, "published", false) && activeOffers(account.id, null) >= OFFER_LIMIT) throw fail(409, "TRAVEL_OFFER_LIMIT_REACHED");
            Instant now = server.now();
            Listing listing = new Listing(ReplacementServer.newId(), account.id, now);
            listing.input = input; listing.publishedAt = now; listing.updatedAt = now; listing.editedAt = now;
            listings.put(listing.id, listing);
            return json("listing", view(listing, account, true));
        });
    }

    private interface Change { JSONObject apply(Call call, Account owner, Listing listing) throws Exception; }

    /** A change of the caller's own listing, at the version it names, once per requestId. */
    private JSONObject owned(Call call, Change change) throws Exception {
        Account account = Membership.requireActive(call);
        return once(call, account, c -> {
            Listing listing = own(c, account);
            if (c.body().optInt("version", -1) != listing.version) throw fail(409, "TRAVEL_LISTING_CHANGED");
            return change.apply(c, account, listing);
        });
    }

    /**
     * POST /v1/travel/listings/{id}/update {requestId, listing, version} keeps the state; …/republish (with
     * scheduleConfirmed) puts a hidden or expired listing back on show with its new schedule.
     */
    private JSONObject change(Call call, Account account, Listing listing, boolean republish) throws Exception {
        JSONObject body = call.body();
        if (listing.status.equals("closed")) throw fail(409, "TRAVEL_LISTING_CLOSED");
        if (republish && !listing.status.equals("hidden") && !expired(listing)) throw fail(409, "TRAVEL_LISTING_STATE_CONFLICT");
        if (republish && !body.optBoolean("scheduleConfirmed")) throw fail(400, "INVALID_SERVICE_AVAILABILITY");
        if (!republish && server.now().isBefore(listing.editedAt.plus(EDIT_PAUSE))) throw fail(429, "TRAVEL_LISTING_CHANGED_TOO_OFTEN");
        terms.require(account);
        JSONObject input = checked(account, body.optJSONObject("listing"), listing);
        String status = republish ? "published" : listing.status;
        if (counts(input, status, false) && !counts(listing.input, listing.status, expired(listing))
                && activeOffers(account.id, listing) >= OFFER_LIMIT) throw fail(409, "TRAVEL_OFFER_LIMIT_REACHED");
        listing.input = input; listing.status = status; listing.version++; listing.updatedAt = listing.editedAt = server.now();
        if (republish) listing.publishedAt = listing.updatedAt;
        return json("listing", view(listing, account, true));
    }

    /** POST /v1/travel/listings/{id}/visibility {requestId, version, visible:false}: takes a published listing off show. */
    private JSONObject hide(Call call, Account account, Listing listing) throws Exception {
        if (call.body().optBoolean("visible", true)) throw fail(400, "INVALID_REQUEST");
        if (!listing.status.equals("published")) throw fail(409, "TRAVEL_LISTING_STATE_CONFLICT");
        listing.status = "hidden"; listing.version++; listing.updatedAt = server.now();
        return json("listing", view(listing, account, true));
    }

    /** POST /v1/travel/listings/{id}/contact {requestId}: the chat to open with the publisher, and the listing as its source. */
    private JSONObject contact(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        return once(call, account, c -> {
            Listing listing = listings.get(c.group(1));
            if (listing == null || !visible(listing) && !listing.ownerId.equals(account.id)) throw fail(404, "TRAVEL_LISTING_NOT_FOUND");
            if (listing.ownerId.equals(account.id) || !visible(listing) || expired(listing)) throw fail(409, "TRAVEL_CONTACT_UNAVAILABLE");
            terms.require(account);
            JSONObject publisher = publisher("travel:" + listing.id);
            return json("contact", json("companyId", "travel:" + listing.id, "displayName", publisher.opt("name"),
                    "source", publisher.getJSONObject("travelSource"), "externalContact", listing.input.opt("externalContact")));
        });
    }

    /**
     * For the chat: who answers a companyId "travel:<listingId>": {ownerId, name, travelSource {listingId,
     * listingVersion, title, priceAmount, currency}}, or null for other ids.
     */
    JSONObject publisher(String companyId) {
        Listing listing = companyId.startsWith("travel:") ? listings.get(companyId.substring(7)) : null;
        Account owner = listing == null ? null : server.accounts.get(listing.ownerId);
        if (owner == null) return null;
        return json("ownerId", owner.id, "name", owner.displayName, "travelSource", json("listingId", listing.id, "listingVersion", listing.version,
                "title", listing.input.opt("title"), "priceAmount", listing.input.opt("priceAmount"), "currency", listing.input.opt("currency")));
    }

    // The checks of a ListingInput; each failure carries the code the app maps (TravelPublishFailure).
    /** The input as it will be kept: checked, with images, contacts and plan kept from the listing when not sent. */
    private JSONObject checked(Account account, JSONObject sent, Listing existing) throws Exception {
        if (sent == null) throw fail(400, "INVALID_TRAVEL_MARKET_TEXT");
        JSONObject in = new JSONObject(sent.toString());
        text(in, "title", 100, true); text(in, "description", 2000, true);
        text(in, "area", 100, false); text(in, "extraFees", 600, false); text(in, "travelRoute", 600, false);
        if (!KINDS.contains(in.optString("kind")) || !CATEGORIES.contains(in.optString("category"))) throw fail(400, "INVALID_TRAVEL_MARKET_CATEGORY");
        availability(in.optJSONObject("availability"));
        price(in);
        expiry(in);
        destinations(in.optJSONArray("destinationCities"));
        place(in, "serviceArea", "INVALID_TRAVEL_SERVICE_AREA");
        for (String key : new String[]{"location", "origin", "destination"}) place(in, key, "INVALID_TRAVEL_LOCATION");
        for (String key : new String[]{"images", "externalContact", "travelPlan"})
            if (!in.has(key) && existing != null && existing.input.has(key)) in.put(key, existing.input.get(key));
        if (in.has("images")) images(in.optJSONArray("images"));
        if (in.has("externalContact")) contacts(in.optJSONObject("externalContact"));
        if (in.has("travelPlan") && !in.isNull("travelPlan")) plan(in.optJSONObject("travelPlan"));
        if (!in.isNull("translation")) {
            JSONObject fields = json("title", in.optString("title"), "description", in.optString("description"), "area", in.optString("area"),
                    "extraFees", in.optString("extraFees"));
            if (!in.optString("travelRoute").isEmpty()) fields.put("travelRoute", in.optString("travelRoute"));
            if (in.optJSONObject("translation") == null || !translation.confirmed(account, "listing", in.getJSONObject("translation"), fields))
                throw fail(400, "INVALID_TRAVEL_MARKET_TEXT");
        }
        return in;
    }

    private static void text(JSONObject in, String key, int max, boolean required) {
        Object value = in.opt(key);
        if (value == null && !required) return;
        if (!(value instanceof String) || ((String) value).length() > max || required && ((String) value).trim().isEmpty())
            throw fail(400, "INVALID_TRAVEL_MARKET_TEXT");
    }

    private void availability(JSONObject availability) {
        if (availability == null || !"Asia/Ho_Chi_Minh".equals(availability.optString("timeZone"))
                || !(availability.opt("longTerm") instanceof Boolean) || !(availability.opt("allDay") instanceof Boolean))
            throw fail(400, "INVALID_SERVICE_AVAILABILITY");
        boolean longTerm = availability.optBoolean("longTerm");
        LocalDate start = date(availability.opt("startDate")), end = longTerm ? null : date(availability.opt("endDate"));
        if (longTerm && !availability.isNull("endDate")) throw fail(400, "INVALID_SERVICE_AVAILABILITY");
        if (start.isAfter(today().plusYears(1))) throw fail(400, "INVALID_SERVICE_DATE");
        if (end != null && end.isBefore(start)) throw fail(400, "EMPTY_SERVICE_DATE_RANGE");
        if (end != null && end.isBefore(today())) throw fail(400, "SERVICE_ALREADY_EXPIRED");
        JSONArray weekdays = availability.optJSONArray("weekdays");
        Set<Integer> days = new HashSet<>();
        for (int i = 0; weekdays != null && i < weekdays.length(); i++) {
            Object day = weekdays.opt(i);
            if (!(day instanceof Integer) || (Integer) day < 1 || (Integer) day > 7 || !days.add((Integer) day)) throw fail(400, "INVALID_SERVICE_WEEKDAYS");
        }
        if (days.isEmpty()) throw fail(400, "INVALID_SERVICE_WEEKDAYS");
        if (end != null) {
            boolean served = false;
            for (LocalDate day = start; !day.isAfter(end) && !day.isAfter(start.plusDays(6)); day = day.plusDays(1))
                served |= days.contains(day.getDayOfWeek().getValue());
            if (!served) throw fail(400, "EMPTY_SERVICE_DATE_RANGE");
        }
        windows(availability.optBoolean("allDay"), availability.optJSONArray("windows"));
    }

    private static LocalDate date(Object value) {
        try {
            if (!(value instanceof String) || !((String) value).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw fail(400, "INVALID_SERVICE_DATE");
            return LocalDate.parse((String) value);
        } catch (java.time.DateTimeException e) {
            throw fail(400, "INVALID_SERVICE_DATE");
        }
    }

    /** All day: no windows. Else 1–4 windows "HH:mm", overnight exactly when the end is not after the start, none overlapping. */
    private static void windows(boolean allDay, JSONArray windows) {
        if (windows == null || allDay != (windows.length() == 0) || windows.length() > 4) throw fail(400, "INVALID_SERVICE_WINDOW");
        int[][] spans = new int[windows.length()][];
        for (int i = 0; i < windows.length(); i++) {
            JSONObject window = windows.optJSONObject(i);
            int start = minutes(window == null ? null : window.opt("start")), end = minutes(window == null ? null : window.opt("end"));
            if (start == end || !(window.opt("overnight") instanceof Boolean) || window.optBoolean("overnight") != end < start)
                throw fail(400, "INVALID_SERVICE_WINDOW");
            spans[i] = new int[]{start, end < start ? end + 1440 : end};
        }
        for (int i = 0; i < spans.length; i++)
            for (int j = i + 1; j < spans.length; j++)
                for (int shift = -1440; shift <= 1440; shift += 1440)
                    if (spans[i][0] < spans[j][1] + shift && spans[j][0] + shift < spans[i][1]) throw fail(400, "OVERLAPPING_SERVICE_WINDOWS");
    }

    private static int minutes(Object value) {
        try {
            if (!(value instanceof String) || !((String) value).matches("[0-9]{2}:[0-9]{2}")) throw fail(400, "INVALID_SERVICE_WINDOW");
            LocalTime time = LocalTime.parse((String) value);
            return time.getHour() * 60 + time.getMinute();
        } catch (java.time.DateTimeException e) {
            throw fail(400, "INVALID_SERVICE_WINDOW");
        }
    }

    /** Empty is negotiable; else above 0, VND in whole units, other currencies to the cent. */
    private static void price(JSONObject in) {
        if (!CURRENCIES.contains(in.optString("currency")) || !UNITS.contains(in.optString("priceUnit"))) throw fail(400, "INVALID_SERVICE_PRICE");
        if (in.isNull("priceAmount")) return;
        Object amount = in.opt("priceAmount");
        if (!(amount instanceof Number)) throw fail(400, "INVALID_SERVICE_PRICE");
        BigDecimal value = new BigDecimal(amount.toString()).stripTrailingZeros();
        if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000000")) > 0
                || value.scale() > (in.optString("currency").equals("VND") ? 0 : 2)) throw fail(400, "INVALID_SERVICE_PRICE");
    }

    /** Shown for good (no expiresAt) or until a future moment within a year. */
    private void expiry(JSONObject in) {
        Object never = in.opt("neverExpires");
        if (!(never instanceof Boolean)) throw fail(400, "INVALID_LISTING_EXPIRY");
        if ((Boolean) never) {
            if (!in.isNull("expiresAt")) throw fail(400, "INVALID_LISTING_EXPIRY");
            return;
        }
        try {
            Instant until = OffsetDateTime.parse(in.optString("expiresAt")).toInstant();
            if (!until.isAfter(server.now()) || until.isAfter(server.now().plus(367, ChronoUnit.DAYS))) throw fail(400, "INVALID_LISTING_EXPIRY");
        } catch (java.time.DateTimeException e) {
            throw fail(400, "INVALID_LISTING_EXPIRY");
        }
    }

    private static void destinations(JSONArray cities) {
        if (cities == null || cities.length() > 12) throw fail(400, "INVALID_TRAVEL_DESTINATIONS");
        for (int i = 0; i < cities.length(); i++) {
            Object city = cities.opt(i);
            if (!(city instanceof String) || ((String) city).trim().isEmpty() || ((String) city).trim().length() > 100) throw fail(400, "INVALID_TRAVEL_DESTINATIONS");
        }
    }

    /** Latitude and longitude numbers within range (not both 0). */
    private static boolean point(JSONObject at) {
        Object lat = at.opt("latitude"), lng = at.opt("longitude");
        if (!(lat instanceof Number) || !(lng instanceof Number)) return false;
        double y = ((Number) lat).doubleValue(), x = ((Number) lng).doubleValue();
        return Math.abs(y) <= 90 && Math.abs(x) <= 180 && !(y == 0 && x == 0);
    }

    /** Absent, null, or {name ≤160, latitude, longitude}. */
    private static void place(JSONObject in, String key, String code) {
        if (in.isNull(key)) return;
        JSONObject at = in.optJSONObject(key);
        if (at == null || !point(at) || !(at.opt("name") instanceof String) || at.optString("name").length() > 160) throw fail(400, code);
    }

    private static void images(JSONArray images) {
        if (images == null || images.length() > 9) throw fail(400, "INVALID_TRAVEL_IMAGES");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            String data = image == null ? "" : image.optString("data");
            byte[] bytes;
            try { bytes = Base64.getDecoder().decode(data); } catch (IllegalArgumentException e) { throw fail(400, "INVALID_TRAVEL_IMAGES"); }
            if (!"image/jpeg".equals(image.optString("mimeType")) || data.length() > 480_000 || bytes.length < 4
                    || (bytes[0] & 255) != 0xff || (bytes[1] & 255) != 0xd8) throw fail(400, "INVALID_TRAVEL_IMAGES");
        }
    }

    /** Each of wechatId, wechatLink (https weixin.qq.com/r/…) and zaloPhone empty or well formed, as the app checks them. */
    private static void contacts(JSONObject contact) {
        if (contact == null) throw fail(400, "INVALID_TRAVEL_EXTERNAL_CONTACT");
        String id = contact.optString("wechatId"), link = contact.optString("wechatLink").trim().replaceFirst("(?i)^http://", "https://"),
                phone = contact.optString("zaloPhone").replaceAll("[\\s()-]", "");
        boolean linkOk = link.isEmpty();
        try {
            URI uri = new URI(link);
            linkOk |= "https".equalsIgnoreCase(uri.getScheme()) && "weixin.qq.com".equalsIgnoreCase(uri.getHost()) && uri.getPort() == -1
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawPath().matches("/r/[A-Za-z0-9_-]{5,256}")
                    && (uri.getRawFragment() == null || "wechat_redirect".equals(uri.getRawFragment()));
        } catch (Exception e) {
            // not a link
        }
        if (!id.isEmpty() && !id.matches("[A-Za-z0-9_-]{1,80}") || !linkOk || !phone.isEmpty() && !phone.matches("\\+?[0-9]{8,15}"))
            throw fail(400, "INVALID_TRAVEL_EXTERNAL_CONTACT");
    }

    /** Version 1; origin and destination null or a point; at most 20 stops, only with both ends; names 1–160, address ≤300, city ≤100. */
    private static void plan(JSONObject plan) {
        JSONArray stops = plan == null ? null : plan.optJSONArray("stops");
        if (stops == null || plan.optInt("version") != 1 || stops.length() > 20
                || stops.length() > 0 && (plan.isNull("origin") || plan.isNull("destination"))) throw fail(400, "INVALID_TRAVEL_LOCATION");
        List<Object> points = new ArrayList<>();
        for (String end : new String[]{"origin", "destination"}) if (!plan.isNull(end)) points.add(plan.opt(end));
        for (int i = 0; i < stops.length(); i++) points.add(stops.opt(i));
        for (Object item : points) {
            JSONObject at = item instanceof JSONObject ? (JSONObject) item : null;
            if (at == null || !point(at) || Math.abs(at.optDouble("latitude")) > 85 || at.optString("name").trim().isEmpty()
                    || at.optString("name").length() > 160 || at.optString("address").length() > 300 || at.optString("city").length() > 100)
                throw fail(400, "INVALID_TRAVEL_LOCATION");
        }
    }
}
