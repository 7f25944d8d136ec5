// The in-memory replacement of the app's servers, for running and testing the app here: this file is the bus
// host's travel terms part: the published platform notes (GET /v1/travel/legal, in zh, vi and en, with the
// content hash the acceptance names) and each account's acceptance receipt per membership generation
// (GET and POST /v1/travel/legal/acceptance). Publishing and contacting need a receipt for this version.
package replacement;

import static replacement.ReplacementServer.fail;
import static replacement.ReplacementServer.json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.ReplacementServer.Account;
import replacement.ReplacementServer.Call;

final class TravelTerms {
    static final String ID = UUID.nameUUIDFromBytes("travel-platform-notes".getBytes(StandardCharsets.UTF_8)).toString();
    static final String VERSION = "2026-09-23";
    private static final List<String> LANGUAGES = List.of("zh", "vi", "en", "zhvi");
    /** {heading, paragraph} pairs per language. */
    private static final Map<String, String[]> TEXT = Map.of(
            "zh", new String[]{"出行供需平台说明",
                    "平台角色", "平台只展示出行服务信息并提供沟通工具，不是承运人，也不提供在线付款。费用、时间与行程由双方自行确认。",
                    "发布规则", "信息须真实合法，由发布者负责。每个账户最多2条有效服务信息，下架信息仍占名额。",
                    "联系与举报", "联系前请核对对方身份与车辆。发现不实、危险或骚扰信息请举报，平台核实后可关闭信息。AI译文仅供参考，以原文为准。"},
            "vi", new String[]{"Giới thiệu nền tảng cung cầu đi lại",
                    "Vai trò nền tảng", "Nền tảng chỉ hiển thị tin dịch vụ đi lại và cung cấp công cụ liên lạc, không phải đơn vị vận chuyển và không thu tiền trực tuyến. Giá, thời gian và hành trình do hai bên tự xác nhận.",
                    "Quy tắc đăng tin", "Tin đăng phải trung thực, hợp pháp và do người đăng chịu trách nhiệm. Mỗi tài khoản có tối đa 2 tin dịch vụ còn hiệu lực; tin đã ẩn vẫn tính.",
                    "Liên hệ và báo cáo", "Hãy kiểm tra danh tính và xe trước khi liên hệ. Tin sai sự thật, nguy hiểm hoặc quấy rối xin hãy báo cáo; nền tảng xác minh và có thể đóng tin. Bản dịch AI chỉ để tham khảo, bản gốc là chuẩn."},
            "en", new String[]{"Travel platform notes",
                    "The platform's role", "The platform only shows travel listings and a way to talk; it is not a carrier and takes no payment. Price, time and route are agreed between the two parties.",
                    "Publishing", "Listings must be true and lawful; the publisher answers for them. Each account has at most 2 active service offers; hidden ones count.",
                    "Contact and reports", "Check the other party and the vehicle before you travel. Report false, unsafe or harassing listings; the platform checks them and may close them. AI translations are for reference; the original text prevails."});

    private final ReplacementServer server;
    /** accountId + " " + generation -> the acceptance receipt. */
    private final Map<String, JSONObject> receipts = new HashMap<>();

    TravelTerms(ReplacementServer server) {
        this.server = server;
        server.bus("GET", "/v1/travel/legal", call -> document());
        server.bus("GET", "/v1/travel/legal/acceptance", this::current);
        server.bus("POST", "/v1/travel/legal/acceptance", this::accept);
    }

    private static JSONObject languages() { return json("zh", language("zh"), "vi", language("vi"), "en", language("en")); }

    private static JSONObject language(String code) {
        String[] text = TEXT.get(code);
        JSONArray sections = new JSONArray();
        for (int i = 1; i < text.length; i += 2) sections.put(json("heading", text[i], "paragraphs", new JSONArray().put(text[i + 1])));
        return json("title", text[0], "sections", sections);
    }

    private static String contentHash() {
        try {
            StringBuilder hex = new StringBuilder();
            byte[] text = (VERSION + "\n" + languages()).getBytes(StandardCharsets.UTF_8);
            for (byte item : MessageDigest.getInstance("SHA-256").digest(text)) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject document() {
        return json("id", ID, "version", VERSION, "status", "published", "termsReconciled", true, "translationsVerified", true,
                "contentHash", contentHash(), "effectiveAt", VERSION, "operator", json("name", "七芒星出行 · Bus Portal", "address", "Hà Nội, Việt Nam"),
                "contact", json("value", "support@portal.example"), "languages", languages());
    }

    /** The account's receipt for the current version in its current membership generation, or null. */
    JSONObject receipt(Account account) {
        JSONObject receipt = receipts.get(account.id + " " + account.generation);
        return receipt != null && VERSION.equals(receipt.optString("version")) ? receipt : null;
    }

    /** For publishing and contacting: 403 TRAVEL_TERMS_REQUIRED without a current receipt. */
    void require(Account account) {
        if (receipt(account) == null) throw fail(403, "TRAVEL_TERMS_REQUIRED");
    }

    private JSONObject current(Call call) {
        JSONObject receipt = receipt(Membership.requireActive(call));
        return receipt == null ? json("accepted", false) : json("accepted", true, "receipt", receipt);
    }

    private JSONObject accept(Call call) {
        Account account = Membership.requireActive(call);
        JSONObject body = call.body();
        if (!body.optBoolean("accepted") || !"bus".equals(body.optString("business")) || !LANGUAGES.contains(body.optString("language")))
            throw fail(400, "INVALID_REQUEST");
        if (!ID.equals(body.optString("documentId")) || !VERSION.equals(body.optString("version")) || !contentHash().equals(body.optString("contentHash")))
            throw fail(409, "TRAVEL_TERMS_CHANGED");
        if (body.optInt("generation", -1) != account.generation) throw fail(409, "BUS_MEMBERSHIP_CHANGED");
        JSONObject receipt = json("documentId", ID, "version", VERSION, "contentHash", contentHash(), "business", "bus",
                "accountId", account.id, "generation", account.generation, "language", body.optString("language"),
                "acceptedAt", ReplacementServer.iso(server.now()));
        receipts.put(account.id + " " + account.generation, receipt);
        return json("accepted", true, "receipt", receipt);
    }
}
