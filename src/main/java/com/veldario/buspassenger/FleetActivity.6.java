package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private LinearLayout body;
    private QmxTheme theme;
    private boolean canReview = false;
    private String verifiedUserId;

    private final Map<String, EditText> fields = new LinkedHashMap<>();

    private void resumeForm(JSONObject o) {
        page(w("开工通知", "Resumption notice", "Thông báo chạy lại"));
        label(body, operationText(o), 15);
        // The default start is one hour ahead, since 3_600_000 ms is 60 minutes.
        EditText at = dateTime(w("开工时间（UTC+7）", "Resume at (UTC+7)", "Giờ chạy lại (UTC+7)"), System.currentTimeMillis() + 3_600_000L);
        CheckBox immediate = new CheckBox(this);
        immediate.setText(w("立即开工 / 撤销未来安排", "Resume now / cancel future pause", "Chạy lại ngay / hủy lịch nghỉ"));
        immediate.setChecked(true);
        body.addView(immediate);
        EditText note = input(body, w("公开开工说明", "Public resumption notice", "Thông báo chạy lại công khai"), "", false);
        // One id is made per form, so every tap of the publish button sends the same requestId,
        // and a freshly opened form gets a new one.
        String requestId = UUID.randomUUID().toString();
        button(body, w("发布开工通知", "Publish resumption", "Đăng thông báo chạy lại"), () -> {
            try {
                // The version read with o is sent back unchanged alongside its id.
                JSONObject b = new JSONObject().put("id", o.getString("id")).put("version", o.getInt("version"))
                    .put("requestId", requestId).put("at", value(at)).put("immediate", immediate.isChecked())
                    .put("note", value(note));
                call("/v1/fleet/operations/resume", b, result -> showOperations());
            } catch (Exception e) { error(e); }
        });
    }

    private String completionStatus(String status) {
        switch (status) {
            case "awaiting_other_party": return w("等待另一方确认完成", "Waiting for the other party", "Chờ bên còn lại xác nhận");
            case "pending_review": return w("双方已确认，待管理员核实", "Both confirmed; awaiting review", "Hai bên đã xác nhận, chờ duyệt");
            case "verified": return w("已核实完成 · 测试记录不入账", "Verified completion · test excluded from points", "Đã xác minh hoàn thành · thử nghiệm không cộng điểm");
            case "rejected": return w("核实未通过", "Verification rejected", "Xác minh không đạt");
            default: return w("尚未确认完成", "Completion not confirmed", "Chưa xác nhận hoàn thành");
        }
    }

    private void completionActions(JSONObject b, String scope) {
        JSONObject c = b.optJSONObject("completion");
        // A booking without a completion object is shown with an empty status, which falls to the
        // default "not confirmed" text.
        label(body, completionStatus(c == null ? "" : c.optString("status")), 14);
        if (c != null && c.optJSONObject("review") != null)
            label(body, c.optJSONObject("review").optString("note"), 14);
        if (scope.equals("admin")) {
            // Both the passenger and the driver of the booking must pass reviewOther. If either
            // fails, the admin gets only the notice and no review button.
            if (!RoleRules.reviewOther(canReview, verifiedUserId, b.optString("userId"))
                || !RoleRules.reviewOther(canReview, verifiedUserId, b.optString("driverId"))) {
                label(body, w("本人参与的行程或权限未核验，不能在此审核。",
                    "Trips you participate in, or unverified access, cannot be reviewed here.",
                    "Không duyệt chuyến mình tham gia hoặc khi chưa xác minh quyền."), 14);
                return;
            }
            // The verify button appears only while both sides have confirmed and the completion is
            // pending_review. Other states show just the status label.
            if (c != null && c.optString("status").equals("pending_review"))
                button(body, w("核实行程完成", "Verify trip completion", "Xác minh chuyến hoàn thành"), () -> reviewCompletion(b));
            return;
        }
        // Nothing to do once this side has already confirmed.
        if (c != null && c.has(scope.equals("driver") ? "driver" : "passenger")) return;
        button(body, w("确认本次行程已完成", "Confirm this trip is completed", "Xác nhận chuyến đã hoàn thành"), () ->
            QmxTheme.dialog(this).setMessage(w(
                "仅在实际到达后确认。须双方确认并由管理员核实；司机按班次累计业务贡献，重复确认不重复累计。测试不产生真实积分。",
                "Confirm only after arrival. Both parties confirm and an administrator verifies. Driver contribution is counted once per departure. Tests earn no real points.",
                "Chỉ xác nhận sau khi đã đến nơi. Hai bên xác nhận và quản trị viên kiểm tra. Tài xế được tính một lần mỗi chuyến. Thử nghiệm không cộng điểm thật.")
            ).setPositiveButton(w("确认完成", "Confirm completion", "Xác nhận hoàn thành"), (dialog, which) -> {
                try { call("/v1/fleet/completions", new JSONObject().put("bookingId", b.getString("id")), result -> showBookings(scope)); }
                catch (Exception e) { error(e); }
            }).setNegativeButton(w("取消", "Cancel", "Hủy"), null).show());
    }

    private void reviewCompletion(JSONObject b) {
        page(w("核实完成", "Verify completion", "Xác minh hoàn thành"));
        label(body, b.optString("plate") + " · " + b.optString("date") + " " + b.optString("time")
            + "\n" + b.optString("from") + " → " + b.optString("to"), 16);
        label(body, w("核对真实运营和乘车证据后再通过。本人参与的行程不能自行审核；测试核实仅保存业务记录。",
            "Verify actual operation and ride evidence. You cannot review trips you participated in. Test verification only saves a business record.",
            "Kiểm tra bằng chứng chạy xe và đi xe thực tế. Không tự duyệt chuyến mình tham gia. Duyệt thử chỉ lưu hồ sơ nghiệp vụ."), 14);
        EditText note = input(body, w("核实依据与备注（必填）", "Verification evidence and note (required)", "Căn cứ xác minh và ghi chú (bắt buộc)"), "", false);
        // Each loop pass captures its own decision, so the two buttons send "verify" and "reject"
        // respectively with the same note field.
        for (String decision : new String[]{"verify", "reject"}) button(body, decision.equals("verify") ? w("核实通过", "Verify", "Xác minh đạt") : w("核实未通过", "Reject", "Không đạt"), () -> {
            try { call("/v1/fleet/completions/review", new JSONObject().put("bookingId", b.getString("id")).put("decision", decision).put("note", value(note)), result -> showBookings("admin")); }
            catch (Exception e) { error(e); }
        });
    }

    private void showBusinessPoints() {
        page(w("言值 · 业务积分与信用", "WordValue · Business points and credit", "WordValue · Điểm nghiệp vụ và uy tín"));
        button(body, NativeText.get(this, "出行奖励"), () -> startActivity(new Intent(this, RewardsActivity.class)));
        button(body, NativeText.get(this, "统一信用规则"), () -> LegalActivity.open(this, "credit"));
        label(body, w("查看本人账户的业务积分与乘车记录。", "View your account business points and ride records.", "Xem điểm nghiệp vụ tài khoản và lịch sử chuyến của bạn."), 14);
        button(body, w("我的大巴业务记录", "My bus business records", "Hồ sơ nghiệp vụ xe của tôi"), this::showBusinessRecords);
        call("/v1/fleet/points", null, data -> {
            // When points are disabled, return before reading "business" and "value", which are
            // only read when enabled.
            if (!data.optBoolean("enabled")) { label(body, w("平台积分当前未启用", "Platform points are currently disabled", "Điểm nền tảng hiện chưa bật"), 16); return; }
            JSONObject b = data.getJSONObject("business"), v = data.getJSONObject("value");
            label(body, w("账户全部业务积分（含其他业务）", "Account business points (all services)", "Điểm nghiệp vụ tài khoản (mọi dịch vụ)"), 17);
            label(body, w("已确认：", "Confirmed: ", "Đã xác nhận: ") + b.getLong("available") + "\n" + w("待确认：", "Pending: ", "Chờ xác nhận: ") + b.getLong("pending") + "\n" + w("冻结：", "Held: ", "Đóng băng: ") + b.getLong("held"), 16);
            label(body, w("已入账可用言值积分：", "Credited available Value points: ", "Điểm Value đã ghi có khả dụng: ") + v.getLong("available"), 16);
            JSONObject bus = data.optJSONObject("bus");
            label(body, bus == null
                ? w("大巴来源积分尚未接通，不能用全部业务积分代替。", "Bus-attributed points are not connected; all-service totals are not bus totals.", "Chưa kết nối điểm nguồn xe; không dùng tổng mọi dịch vụ thay điểm xe.")
                : w("大巴累计贡献（含已兑换，不是可用余额）：", "Bus cumulative contribution (includes converted; not a spendable balance): ", "Đóng góp xe lũy kế (gồm đã đổi, không phải số dư dùng được): ") + bus.optLong("earned"), 15);
            label(body, w("信用值待平台规则接入，测试班次不产生真实积分。", "Credit awaits platform integration. Test trips earn no real points.", "Uy tín chờ kết nối quy tắc nền tảng. Chuyến thử không cộng điểm thật."), 15);
            // isNull is true both for a missing key and for an explicit JSON null, so the
            // settlement line appears only with a real value.
            if (!data.isNull("nextSettlement"))
                label(body, w("平台下次结算：", "Next platform settlement: ", "Kỳ quyết toán tiếp theo: ") + localTime(data.optString("nextSettlement")), 14);
        });
    }

    private void showBusinessRecords() {
        page(w("我的大巴业务记录", "My bus business records", "Hồ sơ nghiệp vụ xe của tôi"));
        call("/v1/fleet/business-records", null, data -> {
            JSONArray rows = data.getJSONArray("items");
            if (rows.length() == 0) label(body, w("暂无核实完成的班次记录", "No verified completed departures yet", "Chưa có chuyến hoàn thành đã xác minh"), 16);
            // Items are walked from last to first, so the final entry in the server list is shown
            // at the top.
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject e = rows.getJSONObject(i);
                label(body, (e.optString("role").equals("driver")
                    ? w("司机 · 已核实班次", "Driver · verified departure", "Tài xế · chuyến đã xác minh")
                    : w("乘客 · 已核实行程", "Passenger · verified ride", "Hành khách · chuyến đã xác minh"))
                    + "\n" + localTime(e.optString("at")) + "\n"
                    + w("奖励以服务器确认记录为准，历史测试记录不计分。",
                        "Rewards follow confirmed server receipts; historical test records stay excluded.",
                        "Điểm theo biên nhận máy chủ; hồ sơ thử cũ không tính điểm."), 15);
            }
        });
    }

    private EditText input(LinearLayout parent, String label, String value, boolean numeric) {
        label(parent, label, 14);
        EditText field = new EditText(this);
        field.setText(value);
        field.setTextSize(15);
        field.setSingleLine(true);
        if (numeric) field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A width of -1 is MATCH_PARENT, so the field spans the parent at a fixed 52dp height.
        parent.addView(field, new LinearLayout.LayoutParams(-1, dp(52)));
        theme.style(field);
        return field;
    }
    /**
     * Empty, non-numeric or out-of-int-range text all yield 0, so 0 cannot be told apart from bad
     * input.
     */
    private int number(EditText e) { try { return Integer.parseInt(value(e)); } catch (Exception ex) { return 0; } }
    private String value(EditText e) { return e.getText().toString().trim(); }
    private static String join(JSONArray a) {
        if (a == null) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return TextUtils.join(", ", out);
    }
    private JSONArray list(String text) {
        JSONArray out = new JSONArray();
        // Splits on ASCII comma, full-width comma and newline, then trims and drops blanks. For
        // example, "a, b，\n c" gives ["a","b","c"].
        for (String x : text.split("[,，\\n]")) if (!x.trim().isEmpty()) out.put(x.trim());
        return out;
    }

    /**
     * A missing key pre-fills an empty field. Registering the same key twice replaces the map
     * entry, but the earlier view stays on the page.
     */
    private void formField(JSONObject p, String key, String label, boolean number) { fields.put(key, input(body, label, p.optString(key, ""), number)); }
}
