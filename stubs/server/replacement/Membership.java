// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// bus host's account and membership part (GET /v1/account, /v1/membership/<op>: first activation, status,
// deletion request with a 15-day wait, cancelling it, reopening after closure), plus requireActive for
// the other bus endpoints that the app pre-checks.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class Membership {
    static final String ACTIVATION_NOTICE = "bus-activation-v1";
    /** The deletion and reopening notice, given by capabilities. */
    static final String NOTICE = "bus-membership-v1";
    /** A deletion request waits at least this long before the membership is closed. */
    static final Duration WAIT = Duration.ofDays(15);
    private static final Duration PROOF_LIFE = Duration.ofMinutes(10);
    private static final String ID = "[a-f0-9-]{36}";

    private final ReplacementServer server;
    /** csrf token -> the session token it was given to. */
    private final Map<String, String> csrf = new HashMap<>();
    /** accountId + " " + requestId -> the deletion intent {requestId, generation, statusToken}. */
    private final Map<String, JSONObject> intents = new HashMap<>();
    /** verificationToken -> what it proves. */
    private final Map<String, Proof> proofs = new HashMap<>();
    /** accountId + " " + requestId -> the answer given to an activate, reactivate or deletion request, for resends. */
    private final Map<String, JSONObject> receipts = new HashMap<>();

    private static final class Proof {
        final String accountId, requestId, purpose; final Instant expires;
        Proof(String accountId, String requestId, String purpose, Instant expires) { this.accountId = accountId; this.requestId = requestId; this.purpose = purpose; this.expires = expires; }
    }

    Membership(ReplacementServer server) {
        this.server = server;
        server.bus("GET", "/v1/account", this::account);
        server.bus("GET", "/v1/membership/status", this::status);
        server.bus("GET", "/v1/membership/capabilities", this::capabilities);
        server.bus("GET", "/v1/membership/activation", this::activation);
        server.bus("POST", "/v1/membership/activate", this::activate);
        server.bus("POST", "/v1/membership/intents", this::intent);
        server.bus("POST", "/v1/membership/verify", this::verify);
        server.bus("POST", "/v1/membership/requests", this::request);
        server.bus("POST", "/v1/membership/cancel", this::cancel);
        server.bus("POST", "/v1/membership/reactivate", this::reactivate);
    }

    /**
     * For bus endpoints behind the app's pre-check: the caller, whose membership must be active and
     * whose generation the X-QMX-Bus-Generation header must name.
     */
    static Account requireActive(Call call) {
        Account account = call.requireUser();
        if (!"active".equals(account.membership) || account.generation < 1) throw fail(403, "BUS_MEMBERSHIP_CONFIRMATION_REQUIRED");
        String sent = call.header("X-QMX-Bus-Generation");
        if (sent == null) throw fail(403, "BUS_MEMBERSHIP_GENERATION_REQUIRED");
        if (!sent.trim().equals(String.valueOf(account.generation))) throw fail(409, "BUS_MEMBERSHIP_CHANGED");
        return account;
    }

    /** A pending deletion whose erasureNotBefore has passed on the server clock closes the membership. */
    static void settle(ReplacementServer server, Account account) {
        JSONObject request = account.deletion;
        if (request == null || !"deletion_pending".equals(account.membership)
                || server.now().isBefore(Instant.parse(request.optString("erasureNotBefore")))) return;
        account.membership = "closed";
        account.deletion = json("id", request.optString("id"), "status", "completed", "canCancel", false,
                "erasureNotBefore", request.optString("erasureNotBefore"), "generation", request.optInt("generation"));
    }

    private static JSONObject membership(Account account) {
        return json("status", account.membership, "generation", account.generation);
    }

    private String issueCsrf(Call call) {
        String token = server.randomToken();
        csrf.put(token, call.token());
        return token;
    }

    private void checkCsrf(Call call) {
        String sent = call.header("X-QMX-Membership-CSRF");
        if (sent == null || !call.token().equals(csrf.get(sent))) throw fail(403, "CSRF_INVALID");
    }

    private static String requestId(JSONObject body) {
        String id = body.optString("requestId");
        if (!id.matches(ID)) throw fail(400, "INVALID_REQUEST");
        return id;
    }

    private static void confirm(JSONObject body, String word) {
        if (!word.equals(body.optString("confirmation"))) throw fail(400, "CONFIRMATION_REQUIRED");
    }

    private static void sameGeneration(JSONObject body, int generation) {
        if (body.optInt("generation", -1) != generation) throw fail(409, "BUS_MEMBERSHIP_CHANGED");
    }

    private static void inState(Account account, String status) {
        if (!status.equals(account.membership)) throw fail(409, "MEMBERSHIP_STATE_CONFLICT");
    }

    private static void currentNotice(JSONObject body, String notice) {
        if (!notice.equals(body.optString("noticeVersion"))) throw fail(409, "NOTICE_CHANGED");
    }

    private JSONObject account(Call call) {
        Account account = call.requireUser();
        return json("user", json("id", account.id), "membership", membership(account));
    }

    private JSONObject status(Call call) {
        Account account = call.requireUser();
        return json("csrfToken", issueCsrf(call), "membership", membership(account), "request", account.deletion);
    }

    private JSONObject capabilities(Call call) {
        call.requireUser();
        return json("enabled", true, "automaticCompletionAvailable", true, "scope", "bus",
                "unconfiguredServices", new JSONArray(), "noticeVersion", NOTICE);
    }

    private JSONObject activation(Call call) {
        Account account = call.requireUser();
        JSONObject notice = json("scope", "bus", "confirmation", "ACTIVATE_BUS_MEMBERSHIP", "noticeVersion", ACTIVATION_NOTICE,
                "title", json("zh", "启用出行业务", "vi", "Kích hoạt dịch vụ đi lại", "en", "Enable travel services"),
                "description", json(
                        "zh", "启用后可以查找路线、预订班次、发布出行信息，并与司机或发布者联系。启用需本人确认，之后可随时申请仅注销出行业务。",
                        "vi", "Sau khi kích hoạt, bạn có thể tìm tuyến, đặt chuyến, đăng tin đi lại và liên hệ tài xế hoặc người đăng. Việc kích hoạt cần chính bạn xác nhận; sau đó bạn có thể yêu cầu chỉ hủy dịch vụ đi lại bất cứ lúc nào.",
                        "en", "Once enabled you can find routes, book departures, publish travel listings and contact drivers or publishers. Enabling needs your own confirmation; you can later ask to close only the travel services at any time."));
        return json("enabled", "not_enabled".equals(account.membership), "accountId", account.id,
                "csrfToken", issueCsrf(call), "activationNotice", notice);
    }

    private JSONObject activate(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body);
        if (!"bus".equals(body.optString("scope")) || !"activate".equals(body.optString("purpose"))) throw fail(400, "INVALID_REQUEST");
        confirm(body, "ACTIVATE_BUS_MEMBERSHIP");
        JSONObject done = receipts.get(account.id + " " + id);
        if (done != null) return done;
        currentNotice(body, ACTIVATION_NOTICE);
        inState(account, "not_enabled");
        account.membership = "active";
        account.generation = 1;
        JSONObject out = json("activation", json("requestId", id, "status", "active", "generation", account.generation),
                "membership", membership(account));
        receipts.put(account.id + " " + id, out);
        return out;
    }

    /** True when this requestId is the account's existing deletion request (a resend after a lost answer). */
    private static boolean resend(Account account, String id) {
        return account.deletion != null && id.equals(account.deletion.optString("id"));
    }

    private JSONObject intent(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body);
        sameGeneration(body, account.generation);
        if (!resend(account, id)) inState(account, "active");
        currentNotice(body, NOTICE);
        JSONObject intent = intents.get(account.id + " " + id);
        if (intent == null) {
            intent = json("requestId", id, "generation", account.generation, "statusToken", server.randomToken());
            intents.put(account.id + " " + id, intent);
        }
        return json("statusToken", intent.optString("statusToken"), "requestId", id, "generation", account.generation);
    }

    private JSONObject verify(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body), purpose = body.optString("purpose");
        sameGeneration(body, account.generation);
        if (purpose.equals("delete")) {
            if (!resend(account, id)) inState(account, "active");
            if (!intents.containsKey(account.id + " " + id)) throw fail(409, "INTENT_REQUIRED");
        } else if (purpose.equals("cancel")) {
            inState(account, "deletion_pending");
            if (!resend(account, id) || !account.deletion.optBoolean("canCancel")) throw fail(409, "MEMBERSHIP_STATE_CONFLICT");
        } else {
            throw fail(400, "INVALID_REQUEST");
        }
        if (!account.checkPassword(body.optString("currentPassword"))) throw fail(403, "WRONG_CURRENT_PASSWORD");
        String token = server.randomToken();
        Instant expires = server.now().plus(PROOF_LIFE);
        proofs.put(token, new Proof(account.id, id, purpose, expires));
        return json("verificationToken", token, "expiresAt", ReplacementServer.iso(expires));
    }

    private void takeProof(Account account, JSONObject body, String id, String purpose) {
        String token = body.optString("verificationToken");
        Proof proof = proofs.get(token);
        if (proof == null || !proof.accountId.equals(account.id) || !proof.requestId.equals(id)
                || !proof.purpose.equals(purpose) || !server.now().isBefore(proof.expires)) throw fail(403, "VERIFICATION_REQUIRED");
        proofs.remove(token);
    }

    private JSONObject request(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body);
        confirm(body, "DELETE_BUS_MEMBERSHIP");
        sameGeneration(body, account.generation);
        if (resend(account, id)) return json("request", account.deletion, "membership", membership(account));
        JSONObject done = receipts.get(account.id + " " + id);
        if (done != null) return done;
        inState(account, "active");
        currentNotice(body, NOTICE);
        if (!intents.containsKey(account.id + " " + id)) throw fail(409, "INTENT_REQUIRED");
        takeProof(account, body, id, "delete");
        account.deletion = json("id", id, "status", "pending", "canCancel", true,
                "erasureNotBefore", ReplacementServer.iso(server.now().plus(WAIT)), "generation", account.generation);
        account.membership = "deletion_pending";
        JSONObject out = json("request", account.deletion, "membership", membership(account));
        receipts.put(account.id + " " + id, out);
        return out;
    }

    private JSONObject cancel(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body);
        confirm(body, "CANCEL_BUS_DELETION");
        inState(account, "deletion_pending");
        if (!resend(account, id) || !account.deletion.optBoolean("canCancel")) throw fail(409, "MEMBERSHIP_STATE_CONFLICT");
        sameGeneration(body, account.deletion.optInt("generation"));
        takeProof(account, body, id, "cancel");
        // The same membership cycle (generation) continues.
        account.deletion = null;
        account.membership = "active";
        return json("membership", membership(account), "request", null);
    }

    private JSONObject reactivate(Call call) {
        Account account = call.requireUser();
        checkCsrf(call);
        JSONObject body = call.body();
        String id = requestId(body);
        confirm(body, "REOPEN_BUS_MEMBERSHIP");
        JSONObject done = receipts.get(account.id + " " + id);
        if (done != null) return done;
        sameGeneration(body, account.generation);
        inState(account, "closed");
        currentNotice(body, NOTICE);
        // A new membership cycle: old data is not restored.
        account.membership = "active";
        account.generation++;
        account.deletion = null;
        JSONObject out = json("requestId", id, "membership", membership(account));
        receipts.put(account.id + " " + id, out);
        return out;
    }
}
