// The in-memory replacement of the app's servers, for running and testing the app here: this file is the
// bus host's conversations part (/v1/conversations…): chats between an account and a company (a route's
// driver "bus:<applicationId>:<routeId>", a travel listing's publisher), posts numbered by seq, unread
// counts, sends made idempotent by the Idempotency-Key header, and translated sends whose receipt is checked
// as the app builds it. The company's owner sees the chat in its own inbox (received) and answers by reply.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

public final class Conversations {
    /** Posts a thread page holds, the newest last; contacts a list page holds unless limit says otherwise. */
    static final int PAGE = 20;
    private static final String ID = "([a-f0-9-]{36})";
    private static final String POLICY = "bus-translation-20260921-v1";
    private static final List<String> LANGUAGES = Arrays.asList("zh", "vi", "en");

    /**
     * Who stands behind a companyId: the account that answers it (the driver who owns the application, the
     * listing's publisher), the name the passenger sees ("<driver> · <from> → <to>" for a route, so the app
     * shows the route under the name) and, for a travel listing, {title, priceAmount|null, currency} or null.
     * Fleet and travel each add a lookup to ReplacementServer.companies that answers their own ids, else null.
     */
    public static final class Company {
        public final String ownerId, name; public final JSONObject travelSource;
        public Company(String ownerId, String name, JSONObject travelSource) { this.ownerId = ownerId; this.name = name; this.travelSource = travelSource; }
    }

    private static final class Chat {
        final String id, companyId, passengerId, ownerId; Company company;
        final List<JSONObject> posts = new ArrayList<>();
        /** Account id -> the newest seq it has read. */
        final Map<String, Long> read = new HashMap<>();
        Chat(String id, String companyId, String passengerId, Company company) { this.id = id; this.companyId = companyId; this.passengerId = passengerId; this.ownerId = company.ownerId; this.company = company; }
    }

    private final ReplacementServer server;
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    /** accountId + " " + Idempotency-Key -> {request, chat id} of the send it first came with. */
    private final Map<String, String[]> sends = new HashMap<>();

    Conversations(ReplacementServer server) {
        this.server = server;
        server.bus("GET", "/v1/conversations", this::list);
        server.bus("POST", "/v1/conversations", this::start);
        server.bus("POST", "/v1/conversations/translated", this::start);
        server.bus("GET", "/v1/conversations/" + ID, this::thread);
        server.bus("POST", "/v1/conversations/" + ID + "/reply", this::reply);
        server.bus("POST", "/v1/conversations/" + ID + "/reply-translated", this::reply);
        server.bus("POST", "/v1/conversations/" + ID + "/read", this::read);
    }

    private Company company(String companyId) {
        for (Function<String, Company> lookup : server.companies) {
            Company found = lookup.apply(companyId);
            if (found != null) return found;
        }
        return null;
    }

    private Chat chat(Call call, Account account) {
        Chat chat = chats.get(call.group(1));
        if (chat == null || !account.id.equals(chat.passengerId) && !account.id.equals(chat.ownerId)) throw fail(404, "CONVERSATION_NOT_FOUND");
        return chat;
    }

    private static int number(Call call, String name, int fallback) {
        String value = call.query(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw fail(400, "INVALID_PAGE");
        }
    }

    /** The contact row as the account sees it: received when the account answers for the company. */
    private JSONObject item(Chat chat, Account account) {
        // The company's current name (a renamed route), while the same owner answers for it.
        Company now = company(chat.companyId);
        if (now != null && now.ownerId.equals(chat.ownerId)) chat.company = now;
        boolean received = account.id.equals(chat.ownerId);
        Account passenger = server.accounts.get(chat.passengerId);
        JSONObject last = chat.posts.isEmpty() ? null : chat.posts.get(chat.posts.size() - 1);
        long seen = chat.read.getOrDefault(account.id, 0L); int unread = 0;
        for (JSONObject post : chat.posts) if (post.optLong("seq") > seen && !account.id.equals(post.optString("author"))) unread++;
        return json("id", chat.id, "companyId", chat.companyId, "companyName", chat.company.name,
                "name", received ? (passenger == null ? "" : passenger.displayName) : chat.company.name, "received", received,
                "preview", last == null ? "" : last.optString("body"), "updatedAt", last == null ? 0 : last.optLong("createdAt"), "unread", unread);
    }

    private static JSONObject post(JSONObject post, Account account) {
        return json("seq", post.optLong("seq"), "createdAt", post.optLong("createdAt"), "mine", account.id.equals(post.optString("author")), "body", post.optString("body"));
    }

    private JSONObject list(Call call) {
        Account account = Membership.requireActive(call);
        int offset = number(call, "offset", 0), limit = number(call, "limit", PAGE);
        if (offset < 0 || limit < 1 || limit > 50) throw fail(400, "INVALID_PAGE");
        List<JSONObject> mine = new ArrayList<>();
        // Newest chat first where two were last updated in the same millisecond.
        for (Chat chat : chats.values()) if (account.id.equals(chat.passengerId) || account.id.equals(chat.ownerId)) mine.add(0, item(chat, account));
        mine.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
        JSONArray items = new JSONArray();
        for (int index = offset; index < Math.min(mine.size(), offset + limit); index++) items.put(mine.get(index));
        return json("items", items, "hasMore", offset + limit < mine.size());
    }

    /** The newest page of posts, or the page just before seq "before"; hasMore when older posts remain. */
    private JSONObject thread(Call call) throws Exception {
        Account account = Membership.requireActive(call);
        Chat chat = chat(call, account);
        String before = call.query("before");
        int end = chat.posts.size();
        if (before != null) {
            long seq;
            try { seq = Long.parseLong(before); } catch (NumberFormatException e) { throw fail(400, "INVALID_PAGE"); }
            end = 0;
            while (end < chat.posts.size() && chat.posts.get(end).optLong("seq") < seq) end++;
        }
        int start = Math.max(0, end - PAGE);
        JSONArray posts = new JSONArray();
        for (JSONObject post : chat.posts.subList(start, end)) posts.put(post(post, account));
        JSONObject item = item(chat, account);
        item.put("travelSource", chat.company.travelSource == null ? JSONObject.NULL : chat.company.travelSource);
        return json("item", item, "posts", posts, "hasMore", start > 0);
    }

    /** POST /v1/conversations[/translated] {companyId, body[, translation]}: the account's chat with that company. */
    private JSONObject start(Call call) {
        Account account = Membership.requireActive(call);
        JSONObject body = call.body();
        String[] done = replayed(call, account);
        if (done != null) return json("item", item(chats.get(done[1]), account));
        String text = text(call, body), companyId = body.optString("companyId");
        Company company = company(companyId);
        if (company == null) throw fail(404, "COMPANY_NOT_FOUND");
        if (company.ownerId.equals(account.id)) throw fail(409, "OWN_COMPANY");
        Chat chat = null;
        for (Chat each : chats.values()) if (each.companyId.equals(companyId) && each.passengerId.equals(account.id)) chat = each;
        if (chat == null) {
            chat = new Chat(ReplacementServer.newId(), companyId, account.id, company);
            chats.put(chat.id, chat);
        }
        return add(call, account, chat, text);
    }

    /** POST /v1/conversations/{id}/reply[-translated] {body[, translation]}: either side answers. */
    private JSONObject reply(Call call) {
        Account account = Membership.requireActive(call);
        Chat chat = chat(call, account);
        String[] done = replayed(call, account);
        if (done != null) return json("item", item(chats.get(done[1]), account));
        return add(call, account, chat, text(call, call.body()));
    }

    private JSONObject add(Call call, Account account, Chat chat, String text) {
        long seq = chat.posts.isEmpty() ? 1 : chat.posts.get(chat.posts.size() - 1).optLong("seq") + 1;
        chat.posts.add(json("seq", seq, "createdAt", server.now().toEpochMilli(), "author", account.id, "body", text));
        // The sender has read its own thread up to here.
        chat.read.put(account.id, seq);
        sends.put(account.id + " " + call.header("Idempotency-Key"), new String[]{request(call), chat.id});
        return json("item", item(chat, account));
    }

    /** The chat a resend of the same Idempotency-Key made, or null for a new key; a key reused for another message fails. */
    private String[] replayed(Call call, Account account) {
        String key = call.header("Idempotency-Key");
        if (key == null || key.trim().isEmpty() || key.length() > 200) throw fail(400, "IDEMPOTENCY_KEY_REQUIRED");
        String[] done = sends.get(account.id + " " + key);
        if (done != null && !done[0].equals(request(call))) throw fail(409, "IDEMPOTENCY_KEY_REUSED");
        return done;
    }

    private static String request(Call call) { return call.path + "\n" + call.body(); }

    /** The text that is posted: the body, or on a translated send the confirmed translation of it. */
    private static String text(Call call, JSONObject body) {
        String text = body.optString("body");
        if (!text.equals(text.trim()) || text.isEmpty() || text.length() > 2000) throw fail(400, "INVALID_MESSAGE");
        if (!call.path.endsWith("translated")) return text;
        JSONObject receipt = body.optJSONObject("translation");
        JSONObject fields = receipt == null ? null : receipt.optJSONObject("fields");
        if (fields == null || !receipt.optBoolean("confirmed") || receipt.optInt("schemaVersion") != 1
                || !POLICY.equals(receipt.optString("policyVersion")) || !"qmx-local-translation".equals(receipt.optString("provider"))
                || !LANGUAGES.contains(receipt.optString("sourceLanguage")) || !LANGUAGES.contains(receipt.optString("targetLanguage"))
                || receipt.optString("sourceLanguage").equals(receipt.optString("targetLanguage"))
                || !receipt.optString("receipt").matches("[a-f0-9]{64}") || receipt.optString("createdAt").isEmpty()
                || !Translation.sourceHash("chat", json("body", text)).equals(receipt.optString("sourceHash"))
                || fields.length() != 1 || !(fields.opt("body") instanceof String) || fields.optString("body").trim().isEmpty())
            throw fail(400, "INVALID_TRANSLATION_RECEIPT");
        return fields.optString("body").trim();
    }

    /** POST /v1/conversations/{id}/read {seq}: the account has read up to seq (never back, never past the newest). */
    private JSONObject read(Call call) {
        Account account = Membership.requireActive(call);
        Chat chat = chat(call, account);
        long seq = call.body().optLong("seq", -1), newest = chat.posts.isEmpty() ? 0 : chat.posts.get(chat.posts.size() - 1).optLong("seq");
        if (seq < 0) throw fail(400, "INVALID_SEQ");
        chat.read.put(account.id, Math.max(chat.read.getOrDefault(account.id, 0L), Math.min(seq, newest)));
        return json("seq", chat.read.get(account.id));
    }
}
