/*
 * Shows one of two server-backed screens, chosen by whether the intent carries a bookingId: a list
 * of verified trip rewards or a star-rating form for one booking. Each response first passes a
 * static validator that throws JSONException on any value outside the fixed 10 + 5 point policy or
 * the rating rules, so nothing is rendered from a rejected response. A rating submission is kept
 * in `pending` and guarded by `saving`, so every retry after an error resends the same requestId
 * and payload. Only a matching server receipt clears both and redraws.
 */
package com.veldario.buspassenger;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardsActivity extends NativeScreen {
    private String bookingId;
    /**
     * Payload of the unconfirmed rating submission; null means the next tap builds a fresh
     * request.
     */
    private JSONObject pending;
    /**
     * Set while a submission is in flight to drop further taps; cleared on a matching receipt or
     * in error().
     */
    private boolean saving;
    /**
     * A missing bookingId extra selects the rewards list; otherwise the rating form for that
     * booking is loaded.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); bookingId = getIntent().getStringExtra("bookingId"); if (bookingId == null) loadRewards(); else loadRating(); }

    private void rules() {
        label("实际完成并核实：基础10分", 16);
        label("收到公开有效的4–5星好评：再加5分，共15分", 16);
        label("奖励给予被评价方；未评价或中差评保留基础10分。", 14);
        label("同一完成事实只计一次；司机同一班次收到多位乘客好评也只补一次5分。", 14);
        label("评价在双方提交后或满7天后公开；公开前不展示对方评分。", 14);
        label("业务积分与统一信用分分开，评价不直接改变统一信用分。", 14);
    }

    private void loadRewards() {
        page("出行奖励"); button("刷新状态", this::loadRewards);
        call("/v1/fleet/rewards", null, d -> {
            // Validation runs before rules() and any row, so an invalid response adds nothing
            // beyond the page header and refresh button.
            JSONArray rows = validateRewards(d); rules();
            // A disabled policy still lists rows; the note only warns that the rules text is not
            // proof of credited points.
            if (!d.getJSONObject("policy").getBoolean("enabled")) label("出行奖励暂未开启，规则说明不表示积分已到账。", 14);
            if (rows.length() == 0) label("暂无奖励记录", 16);
            for (int i = 0; i < rows.length(); i++) { JSONObject r = rows.getJSONObject(i); label("driver".equals(r.getString("role")) ? "已核实班次奖励" : "已核实乘车奖励", 19);
                // Amounts appear only for rows with a confirmed revision; the validator has
                // already fixed base at 10 and bonus at 0 or 5, so the total shown is 10 or 15.
                if (r.optInt("confirmedRevision") > 0) {
                    label("confirmed".equals(r.getString("status")) ? "服务器已确认奖励" : "最近已确认奖励", 14); label(t("基础积分") + "：" + r.getInt("baseAmount") + "\n" + t("好评补充积分") + "：" + r.getInt("bonusAmount") + "\n" + t("本次奖励合计") + "：" + r.getInt("totalAmount"), 17);
                    if (!r.isNull("availableAt")) label(t("基础积分可用时间") + "\n" + NativeDates.show(this, r.getString("availableAt")), 14);
                    if (r.getInt("bonusAmount") == 5) label(t("好评积分可用时间") + "\n" + NativeDates.show(this, r.optString("bonusAvailableAt", "")), 14);
                }
                // A pending or blocked row can still show amounts from an earlier confirmed
                // revision above this note.
                if ("pending".equals(r.getString("status"))) label("积分正在同步，到账结果以服务器确认记录为准。", 14);
                if ("blocked".equals(r.getString("status"))) label("积分同步需要平台处理，请稍后刷新。", 14);
            }
        });
    }

    static JSONArray validateRewards(JSONObject d) throws Exception {
        JSONObject p = d.getJSONObject("policy");
        // Every policy field must equal the fixed values; the star list is compared as JSON text,
        // so it must serialize exactly as [4,5], in that order.
        if (!"bus-rewards-10-15-v1".equals(p.getString("policyVersion")) || p.getInt("baseAmount") != 10 || p.getInt("goodReviewBonus") != 5 || p.getInt("totalWithGoodReview") != 15 || !"[4,5]".equals(p.getJSONArray("goodReviewStars").toString()) || !"both_or_7_days".equals(p.getString("publicationRule")) || p.getInt("publicationDelayDays") != 7 || p.getBoolean("creditScoreAffected")) throw new JSONException("Invalid reward policy");
        // Read only to force the field to exist and be a boolean; getBoolean throws otherwise.
        p.getBoolean("enabled");
        // `seen` rejects a second row with the same eventKey.
        JSONArray rows = d.getJSONArray("items"); HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i); String key = r.getString("eventKey"), role = r.getString("role"), status = r.getString("status");
            // optInt yields 0 when confirmedRevision is absent, which counts as unconfirmed.
            int revision = r.getInt("revision"), confirmed = r.optInt("confirmedRevision");
            // Example: revision 2 with confirmedRevision 3 throws, as does revision 0 or an empty
            // eventKey.
            if (key.isEmpty() || !seen.add(key) || (!"driver".equals(role) && !"passenger".equals(role)) || !Arrays.asList("pending", "confirmed", "blocked").contains(status) || revision < 1 || confirmed < 0 || confirmed > revision) throw new JSONException("Invalid reward receipt");
            // A present bookingId must parse as a UUID; UUID.fromString throws
            // IllegalArgumentException otherwise.
            if (!r.isNull("bookingId")) UUID.fromString(r.getString("bookingId"));
            // Confirmed rows need base 10 and total = base + bonus; unconfirmed rows must have
            // every amount and date null and must not claim status confirmed.
            if (confirmed > 0) {
                int base = r.getInt("baseAmount"), bonus = r.getInt("bonusAmount");
                if (base != 10 || (bonus != 0 && bonus != 5) || r.getInt("totalAmount") != base + bonus) throw new JSONException("Invalid reward amount");
            } else if (!r.isNull("baseAmount") || !r.isNull("bonusAmount") || !r.isNull("totalAmount") || !r.isNull("availableAt") || !r.isNull("bonusAvailableAt") || "confirmed".equals(status)) throw new JSONException("Unconfirmed reward amount");
        }
        return rows;
    }

    /**
     * Clearing `pending` here means the next submit builds a new request using the freshly read
     * version.
     */
    private void loadRating() { pending = null; page("出行评价"); button("重新读取评价", this::loadRating); call("/v1/fleet/ratings?bookingId=" + bookingId, null, this::showRating); }
    private void showRating(JSONObject d) throws Exception {
        validateRating(d, bookingId); page("出行评价"); label("请根据本次实际出行自由评价，评价不直接改变统一信用分。", 15); label("评价在双方提交后或满7天后公开；公开前不展示对方评分。", 14);
        JSONObject own = d.optJSONObject("ownRating"), received = d.optJSONObject("receivedRating");
        if (received != null) label(t("收到的公开评价") + "：" + received.getInt("stars") + " ★", 17); else label("对方评价尚未公开", 14);
        // The form appears only when the server marks the booking eligible and the user's own
        // rating is not revoked.
        if (d.getBoolean("eligible") && (own == null || !"revoked".equals(own.getString("status")))) {
            // The one-element array lets the click lambdas change the selection; 0 means nothing
            // chosen yet.
            int[] stars = {own == null ? 0 : own.getInt("stars")}; RadioGroup group = new RadioGroup(this); group.setOrientation(RadioGroup.VERTICAL);
            for (int i = 1; i <= 5; i++) { int value = i; RadioButton b = new RadioButton(this); b.setId(View.generateViewId()); b.setText(i + " ★"); b.setMinHeight(dp(48)); group.addView(b); b.setChecked(stars[0] == i); b.setOnClickListener(v -> stars[0] = value); }
            body.addView(group); theme.style(group); label("请选择1至5星，不默认选择。", 14); label("未评价或中差评不影响已核实完成的基础10分。", 14);
            // The no-op action is a placeholder; the real listener is attached next so it can
            // refer to `send`.
            Button send = button(own == null ? "提交评价" : "保存评价修改", () -> {});
            send.setOnClickListener(v -> {
                if (stars[0] < 1 || stars[0] > 5 || saving) return;
                // The request is built once, and every retry resends the same requestId and
                // payload until the rating is read again.
                if (pending == null) {
                    // Choosing the stars already saved sends nothing.
                    if (own != null && own.optInt("stars") == stars[0]) return;
                    // `version` is the version just read; the receipt must come back one higher,
                    // e.g. 2 becomes 3.
                    pending = data("requestId", UUID.randomUUID().toString(), "bookingId", bookingId, "stars", stars[0], "version", d.optInt("version"));
                }
                // Star buttons are disabled so the selection cannot drift from the payload being
                // retried.
                for (int c = 0; c < group.getChildCount(); c++) group.getChildAt(c).setEnabled(false); send.setText(t("重试提交评价")); saving = true;
                task(send, () -> api.request("/v1/fleet/ratings", pending), result -> {
                    validateRating(result, bookingId); JSONObject saved = result.getJSONObject("ownRating");
                    if (!"active".equals(saved.getString("status")) || saved.getInt("stars") != pending.getInt("stars") || saved.getInt("version") != pending.getInt("version") + 1) throw new JSONException("Rating receipt mismatch");
                    // `pending` and `saving` are cleared before the redraw so the new form starts
                    // from a clean state.
                    pending = null; saving = false; showRating(result); notice.setText(t("评价已保存"));
                }); return;
            }); return;
        }
        label(own != null && "revoked".equals(own.optString("status")) ? "您的评价已由平台撤销，当前不能修改。" : "此记录暂不符合评价条件。仅正式、已核实完成且双方出行业务周期有效的行程可以评价。", 15);
    }

    static void validateRating(JSONObject d, String id) throws Exception {
        // The booking id is compared case-insensitively, so UUID text differing only in letter
        // case still matches.
        if (!id.equalsIgnoreCase(d.getString("bookingId")) || d.getInt("version") < 0 || !"both_or_7_days".equals(d.getString("publicationRule"))) throw new JSONException("Invalid rating response");
        d.getBoolean("eligible");
        JSONObject own = d.optJSONObject("ownRating"), received = d.optJSONObject("receivedRating");
        // A present own rating must carry the response's version, at least 1; with no own rating
        // the version must be 0.
        if (own != null) {
            UUID.fromString(own.getString("id")); int stars = own.getInt("stars"); if (stars < 1 || stars > 5 || own.getInt("version") < 1 || own.getInt("version") != d.getInt("version") || !Arrays.asList("active", "revoked").contains(own.getString("status"))) throw new JSONException("Invalid own rating");
        } else if (d.getInt("version") != 0) throw new JSONException("Missing own rating");
        // A received rating counts as public only with a non-empty publishedAt.
        if (received != null && (received.getInt("stars") < 1 || received.getInt("stars") > 5 || received.getString("publishedAt").isEmpty())) throw new JSONException("Private rating response");
    }
    /**
     * `pending` survives the error, so the next tap resends the same requestId.
     */
    @Override protected void error(Exception e) { saving = false; super.error(e); if (pending != null) notice.append("\n" + t("提交结果尚未确认，重试会使用同一请求。")); }
}
