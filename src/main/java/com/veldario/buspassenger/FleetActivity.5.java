package com.veldario.buspassenger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private BusApi api;
    private LinearLayout body;

    private void showRoleRules() {
        page(w("身份说明",
                "Account guide", "Hướng dẫn tài khoản"));
        button(body, w("返回上一页", "Back", "Quay lại"),
                () -> finish());
        roleNote(w("普通用户", "User", "Người dùng"),
                w("可以查看路线。登录后可登记乘车、沟通，以及管理本人的账户和乘车记录。",
                "Browse routes. After signing in, register for rides, chat and manage your own account and ride records.",
                "Xem tuyến xe. Sau khi đăng nhập, đăng ký chuyến, trò chuyện và quản lý tài khoản, lịch sử của mình."));
        roleNote(w("乘车提醒",
                "Travel note", "Lưu ý đi xe"),
                w("请核对站点、时间和费用。当前为测试版，乘车登记不作为正式车票。",
                "Check stops, times and fares. This test version's registrations are not official tickets.",
                "Kiểm tra điểm dừng, giờ và giá. Đăng ký trong bản thử nghiệm chưa phải vé chính thức."));
        // Signed-out users see only the two general notes. Both lookups below are skipped.
        if (api.session.token() == null) return;
        // The driver guide is added if any application status counts as submitted under RoleRules.
        // If the request fails, no guide is added.
        call("/v1/fleet/applications", null, d -> {
            JSONArray items = d.getJSONArray("items");
            boolean submitted = false;
            for (int i = 0; i < items.length(); i++)
                submitted |= RoleRules.submitted(items.getJSONObject(i).optString("status"));
            if (submitted) driverGuide();
        }, e -> {});
        // The administrator notes depend only on these two flags. A missing flag counts as false.
        call("/v1/fleet/access", null, d -> {
            if (d.optBoolean("review"))
                roleNote(w("管理员", "Administrator", "Quản trị viên"),
                        w("审核已提交的资料与行程，不可审核自己的申请或本人参与的行程。",
                        "Review submitted applications and trips; do not review your own applications or trips you join.",
                        "Duyệt hồ sơ đã gửi và chuyến; không tự duyệt hồ sơ hay chuyến mình tham gia."));
            if (d.optBoolean("platformAdmin"))
                roleNote(w("总管理员", "Platform administrator", "Quản trị nền tảng"),
                    w("可分配或撤销管理员，并查看审计记录。",
                    "Assign or revoke administrators and view audit records.",
                    "Cấp hoặc thu hồi quyền quản trị và xem nhật ký."));
        }, e -> {});
    }

    private void driverGuide() {
        roleNote(w("司机运营说明", "Driver operating guide", "Hướng dẫn vận hành tài xế"),
                w("申请提交后可查看审核进度。审核通过且资料有效后，才能展示路线并接受登记；只管理本人车辆、路线和相关乘客登记。",
                "Track review after submitting. Routes accept registrations only after approval and while details are valid. Manage only your own vehicles, routes and related registrations.",
                "Theo dõi xét duyệt sau khi gửi. Chỉ hiển thị tuyến và nhận đăng ký khi được duyệt, hồ sơ còn hiệu lực. Chỉ quản lý xe, tuyến và đăng ký liên quan của mình."));
        roleNote(w("日常操作", "Daily operations", "Thao tác hằng ngày"),
                w("及时更新站点、时间、费用及休息停运安排。修改车辆或路线资料需重新审核；业务贡献按核实完成的班次记录，测试不产生真实积分。",
                "Keep stops, times, fares and pauses current. Vehicle or route edits need review. Contributions use verified completed departures; tests earn no real points.",
                "Cập nhật điểm, giờ, giá và lịch nghỉ. Sửa xe hoặc tuyến cần duyệt lại. Đóng góp tính theo chuyến hoàn thành đã xác minh; thử nghiệm không cộng điểm thật."));
    }


    /**
     * Input must be UTC with milliseconds and a literal Z. For example, 17:30:00.000Z shows as
     * 00:30 on the next day. Text that does not parse is returned unchanged.
     */
    private String localTime(String iso) {
        try {
            SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            p.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat o = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); o.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")); return o.format(p.parse(iso));
        } catch (Exception e) { return iso; }
    }

    /**
     * The field cannot take focus, so no keyboard opens. Its text changes only through the date
     * picker followed by the time picker. The text is wall-clock time in UTC+7 with no seconds or
     * offset.
     */
    private EditText dateTime(String name, long initial) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US); f.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        EditText e = input(body, name, f.format(new Date(initial)), false); e.setFocusable(false);
        e.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
            // If the current text does not parse, the pickers open at the current UTC+7 time.
            try { c.setTime(f.parse(value(e))); } catch (Exception ignored) {}
            DatePickerDialog d = new DatePickerDialog(QmxTheme.dialogContext(this), (dp, y, m, day) -> {
                // Seconds are zeroed. The picker's month is zero-based, as Calendar.set expects.
                TimePickerDialog tp = new TimePickerDialog(QmxTheme.dialogContext(this), (tp2, h, min) -> { c.set(y, m, day, h, min, 0); e.setText(f.format(c.getTime())); }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true); tp.show(); QmxTheme.decorate(tp); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); d.show(); QmxTheme.decorate(d);
        }); return e;
    }

    private String operationText(JSONObject r) {
        // Any kind other than "rest" is shown as a vehicle suspension.
        String kind = r.optString("kind").equals("rest") ? w("司机休息（本人所有车辆）", "Driver rest (all own vehicles)", "Tài xế nghỉ (tất cả xe của mình)") : w("车辆停运", "Vehicle suspension", "Xe tạm ngừng");
        // Cancelled entries show no end time. The resume line appears only when resumedAt is
        // present and not JSON null.
        return kind + (r.optBoolean("cancelled") ? w(" · 已撤销", " · Cancelled", " · Đã hủy") : "") + "\n" + localTime(r.optString("start")) + (r.optBoolean("cancelled") ? "" : " ~ " + localTime(r.optString("end"))) + " (UTC+7)\n" + r.optString("note") + (r.has("resumedAt") && !r.isNull("resumedAt") ? "\n" + w("开工/撤销停运：", "Resume/cancel pause: ", "Chạy lại/hủy tạm ngừng: ") + localTime(r.optString("resumedAt")) + "\n" + r.optString("resumeNote") : "");
    }

    private void notices(JSONObject app) {
        // serviceStatus takes precedence. operatingStatus is read only when serviceStatus is
        // absent.
        if (app.optString("serviceStatus", app.optString("operatingStatus")).equals("paused"))
            label(body, w("该时段休息或停运，暂停接受登记；原登记保留，请查看通知。",
                    "Rest or suspension: registrations are paused. Existing records are kept; see notices.",
                    "Đang nghỉ hoặc tạm ngừng, không nhận đăng ký mới. Đăng ký cũ được giữ; xem thông báo."), 16);
        // The notices array takes precedence over operations. If neither exists, no rows are
        // shown.
        JSONArray rows = app.optJSONArray("notices"); if (rows == null) rows = app.optJSONArray("operations");
        if (rows != null) for (int i = 0; i < rows.length(); i++) label(body, operationText(rows.optJSONObject(i)), 14);
    }

    private void showOperations() {
        page(w("休息、提前停运与开工", "Rest, suspension and resumption", "Nghỉ, tạm ngừng và chạy lại"));
        label(body, w("所有时间为越南时间 UTC+7。休息适用于本人所有车辆；停运仅影响所选车辆。到期自动恢复，重叠安排必须全部结束。开工不能解除管理员停用。",
                "All times are Vietnam time UTC+7. Rest covers all your vehicles; suspension covers the selected vehicle. Service resumes when all overlapping pauses end. Resuming cannot override administrator suspension.",
                "Giờ Việt Nam UTC+7. Nghỉ áp dụng mọi xe của bạn; tạm ngừng áp dụng xe đã chọn. Tự chạy lại khi mọi lịch nghỉ trùng nhau kết thúc. Không thể bỏ lệnh đình chỉ của quản trị viên."), 14);
        // Controls are listed only for approved applications for which identity(a) is false.
        call("/v1/fleet/applications", null, d -> { JSONArray items = d.getJSONArray("items"); for (int i = 0; i < items.length(); i++) { JSONObject a = items.getJSONObject(i); if (a.optString("status").equals("approved") && !identity(a)) {
            label(body, a.getJSONObject("profile").optString("plate"), 16);
            button(body, w("安排休息", "Schedule rest", "Lên lịch nghỉ"), () -> operationForm(a, "rest"));
            button(body, w("提前发布停运", "Announce suspension", "Báo trước tạm ngừng"), () -> operationForm(a, "suspend"));
        }}});
        // Items are listed from last to first. The end is compared as a string against the
        // server's clock rather than the device's. This ordering holds only while both use the
        // same fixed-width timestamp format. The resume button appears only while end is later
        // than serverTime.
        call("/v1/fleet/operations", null, d -> { JSONArray rows = d.getJSONArray("items"); for (int i = rows.length() - 1; i >= 0; i--) { JSONObject r = rows.getJSONObject(i); label(body, operationText(r), 15); if (r.optString("end").compareTo(d.optString("serverTime")) > 0) button(body, w("提前开工 / 撤销未来停运", "Resume early / cancel future pause", "Chạy lại sớm / hủy lịch ngừng"), () -> resumeForm(r)); }});
    }

    private void operationForm(JSONObject app, String kind) {
        page(kind.equals("rest") ? w("安排司机休息", "Schedule driver rest", "Lên lịch tài xế nghỉ") : w("安排车辆停运", "Schedule vehicle suspension", "Lên lịch xe tạm ngừng"));
        // The id is generated once per form opening and reused by every preview and publish from
        // that form. Default start is now plus 3600000 ms (1 hour); default end is now plus
        // 86400000 ms (24 hours).
        String id = UUID.randomUUID().toString(); EditText start = dateTime(w("开始时间（点击选择，UTC+7）", "Start (tap to select, UTC+7)", "Bắt đầu (chạm để chọn, UTC+7)"), System.currentTimeMillis() + 3600000L); CheckBox immediate = new CheckBox(this); immediate.setText(w("立即开始", "Start now", "Bắt đầu ngay")); body.addView(immediate); EditText end = dateTime(w("结束 / 预计开工时间（UTC+7）", "End / expected resumption (UTC+7)", "Kết thúc / dự kiến chạy lại (UTC+7)"), System.currentTimeMillis() + 86400000L); EditText note = input(body, w("向乘客公开的说明（不要填写证件号码）", "Public passenger notice (no document numbers)", "Thông báo công khai (không ghi số giấy tờ)"), "", false);
        // Nothing is published until the preview succeeds and the dialog is confirmed. The same
        // body b then gets confirmAffected set to the preview's affectedBookings count. Start and
        // end go out as UTC+7 wall-clock text with no offset.
        button(body, w("预览并发布通知", "Preview and publish notice", "Xem trước và đăng thông báo"), () -> { try { JSONObject b = new JSONObject().put("id", id).put("applicationId", app.getString("id")).put("kind", kind).put("start", value(start)).put("end", value(end)).put("immediate", immediate.isChecked()).put("note", value(note)); call("/v1/fleet/operations/preview", b, preview -> { int n = preview.getInt("affectedBookings"); QmxTheme.dialog(this).setMessage(w("影响已有登记 ", "Affected registrations: ", "Đăng ký bị ảnh hưởng: ") + n + w(" 条。通知将在用户端展示，原登记保留。确认发布？", ". The notice will appear in Passenger; existing records are kept. Publish?", ". Thông báo hiện ở phía hành khách; giữ đăng ký cũ. Đăng?")).setPositiveButton(w("发布", "Publish", "Đăng"), (d, which) -> { try { b.put("confirmAffected", n); call("/v1/fleet/operations", b, r -> showOperations()); } catch (Exception ex) { error(ex); } }).setNegativeButton(w("返回修改", "Edit", "Sửa"), null).show(); }); } catch (Exception e) { error(e); }});
    }

}
