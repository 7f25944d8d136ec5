// The in-memory replacement of the app's servers, for running and testing the app here: this file is the bus
// host's travel reports part: reporting a listing, the reporter's own reports, and the review queue of the
// platform admins and reviewers (stub.admins), whose decision either ends the review or closes the listing.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class TravelReports {
    private static final String ID = "([a-f0-9-]{36})";
    private static final List<String> REASONS = List.of("inaccurate", "unsafe", "harassment", "other");

    private final ReplacementServer server;
    private final TravelListings market;
    private final Map<String, Report> reports = new LinkedHashMap<>();

    private static final class Report {
        final String id, reporterId, listingId, listingTitle, reason, description; final Instant createdAt;
        /** pending until decided: completed (dismissed) or closed (the listing was closed). */
        String status = "pending";
        int version = 1;
        JSONObject decision;
        Report(String id, String reporterId, String listingId, String listingTitle, String reason, String description, Instant createdAt) {
            this.id = id; this.reporterId = reporterId; this.listingId = listingId; this.listingTitle = listingTitle;
            this.reason = reason; this.description = description; this.createdAt = createdAt;
        }
    }

    TravelReports(ReplacementServer server, TravelListings market) {
        this.server = server;
        this.market = market;
        server.bus("POST", "/v1/travel/listings/" + ID + "/reports", this::report);
        server.bus("GET", "/v1/travel/reports/capabilities", call -> json("canReviewReports", reviewer(Membership.requireActive(call))));
        server.bus("GET", "/v1/travel/reports/mine", call -> list(call, false));
        server.bus("GET", "/v1/travel/reports/" + ID, call -> detail(call, false));
        server.bus("GET", "/v1/travel/admin/reports", call -> list(call, true));
        server.bus("GET", "/v1/travel/admin/reports/" + ID, call -> detail(call, true));
        server.bus("POST", "/v1/travel/admin/reports/" + ID + "/decision", this::decide);
    }

    private static boolean reviewer(Account account) { return account.reviewer || account.platformAdmin; }

    private static Account requireReviewer(Call call) {
        Account account = Membership.requireActive(call);
        if (!reviewer(account)) throw fail(403, "TRAVEL_REVIEW_REQUIRED");
        return account;
    }

    /** POST /v1/travel/listings/{id}/reports {requestId, reason, description}: another member's open listing. */
    private JSONObject report(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        return market.once(call, account, c -> {
            TravelListings.Listing listing = market.listings.get(c.group(1));
            JSONObject body = c.body();
            if (listing == null || !market.visible(listing)) throw fail(404, "TRAVEL_LISTING_NOT_FOUND");
            if (listing.ownerId.equals(account.id)) throw fail(409, "TRAVEL_REPORT_OWN_LISTING");
            if (!REASONS.contains(body.optString("reason")) || body.optString("description").length() > 1000) throw fail(400, "INVALID_TRAVEL_REPORT");
            Report report = new Report(ReplacementServer.newId(), account.id, listing.id, listing.input.optString("title"),
                    body.optString("reason"), body.optString("description").trim(), server.now());
            reports.put(report.id, report);
            return json("report", view(report, null));
        });
    }

    /** The report; for a reviewer also the listing's current version and snapshot (null once it is deleted). */
    private JSONObject view(Report report, Account reviewer) throws Exception {
        JSONObject out = json("id", report.id, "listingId", report.listingId, "listingTitle", report.listingTitle, "reason", report.reason,
                "description", report.description, "status", report.status, "createdAt", ReplacementServer.iso(report.createdAt),
                "version", report.version, "decision", report.decision);
        if (reviewer != null) {
            TravelListings.Listing listing = market.listings.get(report.listingId);
            out.put("listingVersion", listing == null ? JSONObject.NULL : listing.version);
            out.put("currentSnapshot", listing == null ? JSONObject.NULL : market.view(listing, reviewer, true));
        }
        return out;
    }

    /** GET /v1/travel/reports/mine or /v1/travel/admin/reports ?offset=&limit=: newest first (the queue: pending first). */
    private JSONObject list(Call call, boolean admin) {
        Account account = admin ? requireReviewer(call) : Membership.requireActive(call);
        int offset, limit;
        try {
            offset = Math.max(0, Integer.parseInt(call.query("offset") == null ? "0" : call.query("offset")));
            limit = Math.max(1, Math.min(50, Integer.parseInt(call.query("limit") == null ? "20" : call.query("limit"))));
        } catch (NumberFormatException e) {
            throw fail(400, "INVALID_REQUEST");
        }
        List<Report> found = new ArrayList<>();
        for (Report report : reports.values()) if (admin || report.reporterId.equals(account.id)) found.add(report);
        Comparator<Report> newest = Comparator.comparing((Report report) -> report.createdAt).reversed();
        found.sort(admin ? Comparator.comparing((Report report) -> !report.status.equals("pending")).thenComparing(newest) : newest);
        JSONArray items = new JSONArray();
        for (Report report : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())))
            items.put(json("id", report.id, "status", report.status, "createdAt", ReplacementServer.iso(report.createdAt), "listingTitle", report.listingTitle));
        return json("items", items, "hasMore", offset + limit < found.size());
    }

    /** GET /v1/travel/reports/{id} (the reporter's) or /v1/travel/admin/reports/{id} (with the listing as it is now). */
    private JSONObject detail(Call call, boolean admin) throws Exception {
        Account account = admin ? requireReviewer(call) : Membership.requireActive(call);
        Report report = reports.get(call.group(1));
        if (report == null || !admin && !report.reporterId.equals(account.id)) throw fail(404, "TRAVEL_REPORT_NOT_FOUND");
        return json("report", view(report, admin ? account : null));
    }

    /**
     * POST /v1/travel/admin/reports/{id}/decision {requestId, version, listingVersion, decision, note}: on the
     * report and listing versions the reviewer saw; "close_listing" closes the listing for good.
     */
    private JSONObject decide(Call call) throws Exception {
        Account account = requireReviewer(call);
        return market.once(call, account, c -> {
            Report report = reports.get(c.group(1));
            JSONObject body = c.body();
            String decision = body.optString("decision"), note = body.optString("note").trim();
            if (report == null) throw fail(404, "TRAVEL_REPORT_NOT_FOUND");
            if (!decision.equals("dismiss") && !decision.equals("close_listing") || note.isEmpty() || note.length() > 1000) throw fail(400, "INVALID_TRAVEL_DECISION");
            if (!report.status.equals("pending")) throw fail(409, "TRAVEL_REPORT_DECIDED");
            if (body.optInt("version", -1) != report.version) throw fail(409, "VERSION_CONFLICT");
            TravelListings.Listing listing = market.listings.get(report.listingId);
            if (listing == null || body.optInt("listingVersion", -1) != listing.version) throw fail(409, "TRAVEL_LISTING_CHANGED");
            if (listing.ownerId.equals(account.id) || report.reporterId.equals(account.id)) throw fail(403, "SELF_REVIEW_FORBIDDEN");
            if (decision.equals("close_listing")) {
                listing.status = "closed"; listing.version++; listing.updatedAt = server.now();
            }
            report.status = decision.equals("dismiss") ? "completed" : "closed";
            report.version++;
            report.decision = json("decision", decision, "note", note, "decidedAt", ReplacementServer.iso(server.now()));
            return json("report", view(report, null));
        });
    }
}
