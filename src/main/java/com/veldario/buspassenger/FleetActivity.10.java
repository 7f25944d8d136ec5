package com.veldario.buspassenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    /**
     * This order sets the order of the document buttons during review.
     */
    private static final String[] DOCS = {
            "portrait", "id_front", "id_back", "license",
            "vehicle", "registration", "insurance", "permit"};
    /**
     * The checkboxes are added in this order, and the LinkedHashMap passed to review keeps it.
     */
    private static final String[] CHECKS = {
            "personIdentity", "licenseHolder", "licenseVehicleClass",
            "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule"};
    /**
     * This cap applies to the re-encoded JPEG sent to the server; the raw file may be up to ten
     * times larger.
     */
    private static final int MAX_IMAGE_BYTES = 2_000_000;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private final List<RouteForm> routes = new ArrayList<>();
    private final Map<String, Button> docButtons = new HashMap<>();

    private BusApi api;
    private LinearLayout body;
    private JSONObject documents;
    private JSONObject editing;
    private boolean identityOnly;
    private boolean identityAvailable;
    private boolean canReview = false;
    private String verifiedUserId;
    private int generation = 0;
    private String managementMode = "";

    private final class FareRow {
        EditText fare;
        EditText from;
        String id;
        EditText note;
        LinearLayout panel;
        EditText time;
        EditText until;

        JSONObject data() throws Exception {
            // An empty fare is rejected and a non-numeric one throws from parseLong; both end in
            // error() before any dialog opens.
            if (value(fare).isEmpty()) throw new IllegalArgumentException();
            return new JSONObject().put("id", id).put("from", value(from))
                    .put("until", value(until)).put("time", value(time))
                    .put("fare", Long.parseLong(value(fare)))
                    .put("note", value(note));
        }
    }

    // Asks for confirmation, then saves the edited fare rules and reloads the fare page.
    void saveFares(List<FareRow> rows, JSONObject app, JSONObject policy,
            String requestId, EditText base, EditText note) {
        try {
            JSONArray rules = new JSONArray();
            // One invalid row stops the whole save, so a partial set of rules is never sent.
            for (FareRow r : rows) rules.put(r.data());
            JSONObject b = new JSONObject().put("applicationId", app.getString("id"))
                    .put("routeId", policy.getString("routeId")).put("version", policy.getInt("fareVersion"))
                    .put("requestId", requestId).put("defaultFare", Long.parseLong(value(base)))
                    .put("adjustments", rules).put("note", value(note));
            // The body is built before asking, and the request is sent only from the confirm
            // button.
            QmxTheme.dialog(this).setMessage(w("保存后，新登记将使用新价格。已有登记不变。",
                            "New registrations will use the updated fares. Existing prices stay unchanged.",
                            "Đăng ký mới dùng giá mới. Đăng ký cũ giữ nguyên giá."))
                    .setPositiveButton(w("确认保存", "Save", "Lưu"),
                            (d, n) -> call("/v1/fleet/fares", b, result -> showFares(app)))
                    .setNegativeButton(w("返回修改", "Edit", "Sửa"), null).show();
        } catch (Exception e) {
            error(e);
        }
    }

    private void saveApplication(boolean draft) {
        try {
            // Only a final submit needs every route to pass routeReady; the first route that fails
            // stops the save. Drafts skip the check.
            if (!draft) for (RouteForm route : routes) if (!routeReady(route)) return;
            // The profile is copied through a string round trip, so editing keeps its old profile
            // until the server returns the saved application.
            JSONObject p = editing.optJSONObject("profile") == null
                    ? new JSONObject() : new JSONObject(editing.getJSONObject("profile").toString());
            for (Map.Entry<String, EditText> entry : fields.entrySet()) {
                String key = entry.getKey();
                if (key.equals("weekdays")) {
                    JSONArray days = new JSONArray();
                    // Days may be split by an ASCII or a full-width comma and blank pieces are
                    // skipped, e.g. "1，3, 5" gives [1,3,5]; a non-integer throws and ends in
                    // error().
                    for (String x : value(entry.getValue()).split("[,，]")) {
                        if (!x.trim().isEmpty()) days.put(Integer.parseInt(x.trim()));
                    }
                    p.put(key, days);
                }
                else p.put(key, key.equals("seats") ? number(entry.getValue()) : value(entry.getValue()));
            }
            // Routes are rebuilt from the forms only in routes or schedule mode; otherwise the
            // stored routes are kept, or an empty array is set if there were none.
            if ("routes".equals(managementMode) || "schedule".equals(managementMode)) {
                JSONArray rs = new JSONArray(); for (RouteForm r : routes) rs.put(r.data());
                p.put("routes", rs);
            } else if (!p.has("routes")) {
                p.put("routes", new JSONArray());
            }
            p.put("documents", documents);
            if (!identityOnly) p.put("managementVersion", 2);
            // An identity-only save without identity available returns without sending anything.
            if (identityOnly) {
                if (!identityAvailable) return;
                p.put("applicationType", "driver_identity");
            }
            JSONObject b = new JSONObject().put("id", editing.getString("id"))
                    .put("version", editing.getInt("version")).put("profile", p);
            // Non-identity saves are refused while the access response reports a
            // fleetManagementVersion below 2, matching the version this profile is marked with.
            call("/v1/fleet/access", null, access -> {
                if (!identityOnly && access.optInt("fleetManagementVersion") < 2) {
                    QmxTheme.dialog(FleetActivity.this).setMessage(w(
                            "路线与运营管理服务正在更新，请稍后提交。",
                            "Route and schedule management is being updated. Please submit later.",
                            "Quản lý tuyến và lịch đang cập nhật. Vui lòng gửi sau.")).setPositiveButton("OK", null).show();
                    return;
                }
            call(draft ? "/v1/fleet/drafts" : "/v1/fleet/applications", b,
                    data -> { editing = data.getJSONObject("application");
                            Toast.makeText(FleetActivity.this, draft
                                            ? w("草稿已保存", "Draft saved", "Đã lưu nháp")
                                            : w("已提交审核", "Submitted for review", "Đã gửi xét duyệt"),
                                    Toast.LENGTH_LONG).show();
                            if (!draft) showApplications(false); });
            });
        } catch (Exception e) {
            error(e);
        }
    }

    private void upload(Uri source, String key) {
        // The generation at start is kept so a finished upload is applied only if generation has
        // not changed meanwhile; otherwise both the result and any error are dropped.
        int current = generation;
        worker.execute(() -> {
            try {
                byte[] input;
                try (InputStream stream = getContentResolver().openInputStream(source);
                     ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                    if (stream == null) throw new IOException();
                    byte[] b = new byte[8192]; int n;
                    while ((n = stream.read(b)) != -1) {
                        // Raw input is capped at ten times the final limit, 20,000,000 bytes, and
                        // the check runs before each write, so the buffer never grows past that.
                        if (data.size() + n > MAX_IMAGE_BYTES * 10) throw new IOException("Image too large");
                        data.write(b, 0, n);
                    }
                    input = data.toByteArray();
                }
                // A bounds-only decode reads width and height without allocating pixels; a size of
                // zero or less means the bytes are not a decodable image.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
                // Sample doubles until both sides fit in 1600 pixels, e.g. 4000x3000 needs 4 and
                // decodes to 1000x750.
                int sample = 1;
                while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2;
                bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                if (bitmap == null) throw new IOException();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Recycling in finally frees the pixels even when compress throws.
                try { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out); }
                finally { bitmap.recycle(); }
                if (out.size() > MAX_IMAGE_BYTES) throw new IOException("Image too large");
                JSONObject b = new JSONObject().put("kind", key)
                        .put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                // The request runs on the worker thread; the single-thread executor makes uploads
                // run one at a time in submission order.
                String id = api.request("/v1/fleet/documents", b).getJSONObject("document").getString("id");
                runOnUiThread(() -> {
                    // UI changes are skipped once the activity is finishing or destroyed.
                    if (!isFinishing() && !isDestroyed() && generation == current) {
                        try { documents.put(key, id); docButtons.get(key).setText(docName(key) + " ✓");
                                Toast.makeText(this, w("图片已上传，请保存草稿或提交审核。",
                                        "Image uploaded. Save the draft or submit for review.",
                                        "Đã tải ảnh. Hãy lưu nháp hoặc gửi duyệt."), Toast.LENGTH_LONG).show();
                        } catch (Exception e) { error(e); }
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && generation == current) error(e);
                });
            }
        });
    }

    private void viewDocument(String id) {
        call("/v1/fleet/documents/" + id, null, result -> {
            byte[] bytes = Base64.decode(
                    result.getJSONObject("document").getString("base64"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("Invalid image");
            ImageView view = new ImageView(this); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The drawable is cleared before recycling so the view never draws a recycled bitmap.
            QmxTheme.dialog(this).setView(view).setPositiveButton(w("关闭", "Close", "Đóng"),
                    (d, n) -> { view.setImageDrawable(null); bitmap.recycle(); }).show();
        });
    }

    /**
     * Any key not listed, including routeSchedule, gets the last text.
     */
    private String checkName(String key) {
        return key.equals("personIdentity") ? w("本人照片与身份证明一致", "Person matches identity documents",
                "Ảnh người khớp giấy tờ tùy thân")
                : key.equals("licenseHolder") ? w("驾驶证姓名、号码与本人一致",
                "Licence belongs to this person", "GPLX đúng người và thông tin")
                : key.equals("licenseVehicleClass") ? w("驾驶证准驾车型与车辆一致",
                "Licence class matches vehicle", "Hạng GPLX phù hợp loại xe")
                : key.equals("vehiclePlate") ? w("实车照片车牌与申报一致",
                "Vehicle photo plate matches declaration", "Biển số trong ảnh khớp khai báo")
                : key.equals("vehicleRegistration") ? w("车牌、所有人与车辆证件一致",
                "Plate and owner match vehicle documents", "Biển số, chủ xe khớp giấy tờ xe")
                : key.equals("seatCapacity") ? w("车型与乘客座位数一致",
                "Model and passenger capacity match", "Loại xe và số chỗ phù hợp")
                : w("证件有效期、路线与运营安排状态已核对",
                "Document validity, routes and schedule status checked",
                "Đã kiểm tra hạn giấy tờ, tuyến và trạng thái lịch hoạt động");
    }

    private void reviewApplication(JSONObject a) {
        // Identity applications use their own review page.
        if (identity(a)) { reviewIdentity(a); return; }
        try {
            page(w("审核司机与车辆", "Review driver and vehicle", "Duyệt tài xế và xe"));
            JSONObject p = a.getJSONObject("profile");
            label(body, status(a.getString("status")), 18);
            for (String key : new String[]{"realName","phone","idNumber","licenseNumber","licenseClass","licenseExpiry",
                    "plate","vehicleModel","seats","vehicleOwner","registrationNumber","registrationExpiry","operatingFrom","operatingUntil","note"})
                label(body, fieldName(key) + ": " + p.optString(key), 14);
            label(body, w("运营星期：", "Operating days: ", "Ngày chạy: ") + join(p.optJSONArray("weekdays")), 14);
            JSONArray rs = p.optJSONArray("routes");
            if (rs != null) for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.getJSONObject(i);
                label(body, r.optString("from") + " → " + r.optString("to") + "\n"
                        + join(r.optJSONArray("stops")) + "\n" + join(r.optJSONArray("departures")) + " · "
                        + (r.isNull("fare") ? w("费用待设置", "Fare not set", "Chưa đặt giá") : r.optInt("fare") + " VND"), 15);
            }
            // A map button is added only for routes that carry stationDetails.
            if (rs != null) for (int i = 0; i < rs.length(); i++) {
                JSONArray stationRows = rs.getJSONObject(i).optJSONArray("stationDetails");
                if (stationRows == null) continue;
                for (int j = 0; j < stationRows.length(); j++) {
                    JSONObject st = stationRows.getJSONObject(j);
                    label(body, st.optString("name") + "\n"
                            + (st.isNull("arrivalMinutes") ? w("站点时间待补充", "Stop times not set", "Chưa có giờ tại điểm dừng")
                               : "+" + st.optInt("arrivalMinutes") + " / +" + st.optInt("departureMinutes") + " min")
                            + "\n" + st.optString("address"), 14);
                }
                button(body, w("核对地图站点", "Review map stops", "Kiểm tra điểm trên bản đồ"),
                        () -> openMap(stationRows));
            }
            JSONObject docs = p.optJSONObject("documents");
            if (docs != null) for (String key : DOCS)
                if (docs.has(key)) button(body, docName(key), () -> viewDocument(docs.optString(key)));
            button(body, w("返回管理中心", "Back to administration", "Về quản trị"), () -> showApplications(true));
            // Review actions appear only when RoleRules.reviewOther allows it for this reviewer
            // and the application owner; otherwise the page stays read only.
            if (!RoleRules.reviewOther(canReview, verifiedUserId, a.optString("owner"))) {
                label(body, w("本页仅查看资料，请由其他有权限的管理员审核。",
                        "Read only here. Another authorized administrator must review.",
                        "Chỉ xem hồ sơ tại đây. Cần quản trị viên khác có quyền xét duyệt."), 16);
                return;
            }
            // Pending applications get the checklist with approve and reject, approved ones can
            // only be suspended with no checks, and any other status gets no action.
            if (a.optString("status").equals("pending")) {
                Map<String, CheckBox> checked = new LinkedHashMap<>();
                for (String key : CHECKS) { CheckBox c = new CheckBox(this); c.setText(checkName(key)); body.addView(c); checked.put(key, c); }
                EditText note = input(body, w("审核备注（必填）", "Review note (required)",
                        "Ghi chú xét duyệt (bắt buộc)"), "", false);
                button(body, w("全部核对后通过审核", "Approve after all checks", "Duyệt sau khi kiểm tra đầy đủ"),
                        () -> review(a, "approve", note, checked));
                button(body, w("退回修改", "Return for changes", "Trả về sửa"), () -> review(a, "reject", note, checked));
            } else if (a.optString("status").equals("approved")) {
                EditText note = input(body, w("停用原因（必填）", "Suspension reason (required)",
                        "Lý do tạm dừng (bắt buộc)"), "", false);
                button(body, w("停用并下架", "Suspend and hide", "Tạm dừng và ẩn"),
                        () -> review(a, "suspend", note, new LinkedHashMap<>()));
            }
        } catch (Exception e) { error(e); }
    }

}
