// The in-memory replacement of the app's servers, for running and testing the app here: this file is the bus
// host's translation part: GET /v1/translation (policy and the account's consent), POST /v1/translation/consent
// (agree / revoke), POST /v1/translation/preview for listings and chat (the text itself comes from the
// MachineTranslation stand-in; the answer carries the receipt and the sourceHash the app checks, and the
// receipts it gave are kept so a publish can show one), and the travel search translation
// (POST /v1/travel/listings/search-translation).
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class Translation {
    static final String POLICY = "bus-translation-20260921-v1";
    static final String SEARCH_CONSENT = "travel-search-ai-20260923-v1";
    private static final List<String> LANGUAGES = List.of("zh", "vi", "en");
    /** The fields a listing preview may carry, with their length caps; a chat preview carries only body. */
    private static final Map<String, Integer> LISTING = Map.of("title", 100, "description", 2000, "area", 100,
            "extraFees", 600, "travelRoute", 600);
    /** The app's trim set for a sourceHash (TranslationReceipt.fingerprint). */
    private static final String SPACE = "[\\s\\u00a0\\ufeff\\u2028\\u2029\\u1680\\u2000-\\u200a\\u202f\\u205f\\u3000]+";

    private final ReplacementServer server;
    /** accountId -> {active, policyVersion, updatedAt}. */
    private final Map<String, JSONObject> consents = new HashMap<>();
    /** receipt -> the preview given with it. */
    private final Map<String, Issued> issued = new HashMap<>();

    private static final class Issued {
        final String accountId, scope; final JSONObject translation;
        Issued(String accountId, String scope, JSONObject translation) { this.accountId = accountId; this.scope = scope; this.translation = translation; }
    }

    Translation(ReplacementServer server) {
        this.server = server;
        server.bus("GET", "/v1/translation", this::status);
        server.bus("POST", "/v1/translation/consent", this::consent);
        server.bus("POST", "/v1/translation/preview", this::preview);
        server.bus("POST", "/v1/travel/listings/search-translation", this::search);
    }

    private JSONObject status(Call call) {
        Account account = Membership.requireActive(call);
        return json("available", true, "policyVersion", POLICY, "consent", consents.get(account.id));
    }

    private JSONObject consent(Call call) {
        Account account = Membership.requireActive(call);
        JSONObject body = call.body();
        String choice = body.optString("choice");
        if (!POLICY.equals(body.optString("policyVersion"))) throw fail(409, "TRANSLATION_POLICY_CHANGED");
        if (!choice.equals("agree") && !choice.equals("revoke")) throw fail(400, "INVALID_REQUEST");
        JSONObject consent = json("active", choice.equals("agree"), "policyVersion", POLICY, "updatedAt", ReplacementServer.iso(server.now()));
        consents.put(account.id, consent);
        return json("consent", consent);
    }

    private JSONObject preview(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        JSONObject body = call.body(), fields = body.optJSONObject("fields");
        String scope = body.optString("scope"), source = body.optString("source"), target = body.optString("target");
        if (!POLICY.equals(body.optString("policyVersion"))) throw fail(409, "TRANSLATION_POLICY_CHANGED");
        JSONObject consent = consents.get(account.id);
        if (consent == null || !consent.optBoolean("active")) throw fail(403, "TRANSLATION_CONSENT_REQUIRED");
        if (!LANGUAGES.contains(source) || !LANGUAGES.contains(target) || source.equals(target)) throw fail(400, "INVALID_TRANSLATION_LANGUAGE");
        if (fields == null || !validFields(scope, fields)) throw fail(400, "INVALID_TRANSLATION_FIELDS");
        JSONObject translated = new JSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            translated.put(key, MachineTranslation.text(fields.getString(key), source, target));
        }
        String receipt = sha256(server.randomToken());
        JSONObject out = json("schemaVersion", 1, "policyVersion", POLICY, "provider", "qmx-local-translation",
                "sourceLanguage", source, "targetLanguage", target, "fields", translated,
                "sourceHash", sourceHash(scope, fields), "receipt", receipt, "createdAt", ReplacementServer.iso(server.now()));
        issued.put(receipt, new Issued(account.id, scope, out));
        return json("translation", out);
    }

    /** Listing: only the known keys, at least one, within their caps; chat: exactly body, 1–2000 characters. */
    private static boolean validFields(String scope, JSONObject fields) {
        if (scope.equals("chat")) {
            Object text = fields.opt("body");
            return fields.length() == 1 && text instanceof String && !((String) text).trim().isEmpty() && ((String) text).length() <= 2000;
        }
        if (!scope.equals("listing") || fields.length() == 0) return false;
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = fields.opt(key);
            if (!LISTING.containsKey(key) || !(value instanceof String) || ((String) value).length() > LISTING.get(key)) return false;
        }
        return true;
    }

    /**
     * True when this confirmed translation is one that preview gave this account for this scope, unchanged, and
     * made from exactly these source fields.
     */
    boolean confirmed(Account account, String scope, JSONObject translation, JSONObject fields) {
        Issued given = issued.get(translation.optString("receipt"));
        if (given == null || !translation.optBoolean("confirmed") || !given.accountId.equals(account.id) || !given.scope.equals(scope)) return false;
        JSONObject original = given.translation;
        for (String key : new String[]{"sourceLanguage", "targetLanguage", "sourceHash", "createdAt"})
            if (!original.optString(key).equals(translation.optString(key))) return false;
        JSONObject sent = translation.optJSONObject("fields");
        return sent != null && sent.toString().equals(original.optJSONObject("fields").toString())
                && original.optString("sourceHash").equals(sourceHash(scope, fields));
    }

    private JSONObject search(Call call) {
        Membership.requireActive(call);
        JSONObject body = call.body();
        String query = body.optString("query"), source = body.optString("sourceLanguage");
        if (!SEARCH_CONSENT.equals(body.optString("consentVersion"))) throw fail(409, "SEARCH_TRANSLATION_CONSENT_CHANGED");
        if (!source.equals("zh") && !source.equals("vi")) throw fail(400, "INVALID_TRANSLATION_LANGUAGE");
        if (query.trim().isEmpty() || query.length() > 240) throw fail(400, "INVALID_QUERY");
        String target = source.equals("zh") ? "vi" : "zh";
        String[] answer = MachineTranslation.query(query, source, target);
        return json("query", query, "translatedQuery", answer[0], "sourceLanguage", source, "targetLanguage", target,
                "consentVersion", SEARCH_CONSENT, "processing", answer[1]);
    }

    /** The app's recipe: SHA-256 of {"fields":{sorted key: trimmed value},"scope":scope} as org.json quotes it, "\/" as "/". */
    static String sourceHash(String scope, JSONObject fields) {
        List<String> keys = new ArrayList<>();
        fields.keys().forEachRemaining(keys::add);
        keys.sort(null);
        StringBuilder value = new StringBuilder("{\"fields\":{");
        for (String key : keys) {
            if (value.charAt(value.length() - 1) != '{') value.append(',');
            value.append(JSONObject.quote(key)).append(':').append(JSONObject.quote(fields.optString(key).replaceAll("^" + SPACE + "|" + SPACE + "$", "")));
        }
        value.append("},\"scope\":").append(JSONObject.quote(scope)).append('}');
        return sha256(value.toString().replace("\\/", "/"));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", item & 255));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
