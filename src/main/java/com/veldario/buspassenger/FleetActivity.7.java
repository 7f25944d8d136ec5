package com.veldario.buspassenger;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of a larger class. It holds the fields of the fleet screen, the
// lookup of display names for form fields and uploaded documents, and the routine that opens
// an application for management and builds its route and schedule controls. It relies on
// these members declared in the other parts:
//   private boolean identity(JSONObject a)
//   private String w(String zh, String en, String vi)
//   private TextView label(LinearLayout parent, String value, int size)
//   private Button button(LinearLayout parent, String value, Runnable action)
//   private void page(String title)
//   private void error(Exception e)
//   private void showApplications(boolean review)
//   private void showOperations()
//   private EditText input(LinearLayout parent, String label, String value, boolean numeric)
//   private static String join(JSONArray array)
//   private void formField(JSONObject p, String key, String title, boolean num)
//   private void editApplication(JSONObject application, boolean simple)
//   private void showRouteTemplate(boolean editable)
//   private LinearLayout card(LinearLayout parent)
//   private void addRoute(JSONObject source)
//   private void saveApplication(boolean draft)
//   private final class RouteForm
public class FleetActivity extends Activity {
    private QmxTheme theme;
    private LinearLayout body;
    private JSONObject editing;
    private JSONObject documents;
    private boolean identityOnly;
    private String managementMode = "";
    private LinearLayout routeContainer;
    /**
     * Keeps the order in which fields were added, so iteration follows the on-screen order.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private final List<RouteForm> routes = new ArrayList<>();
    private final Map<String, Button> docButtons = new HashMap<>();

    private String fieldName(String key) {
        switch (key) {
            case "realName": return w("司机真实姓名", "Driver legal name", "Họ tên tài xế");
            case "phone": return w("联系电话", "Contact phone", "Số liên hệ");
            case "idNumber": return w("身份证明号码", "Identity document number", "Số giấy tờ tùy thân");
            case "licenseNumber": return w("驾驶证号码", "Driving licence number", "Số giấy phép lái xe");
            case "licenseClass": return w("驾驶证准驾车型", "Driving licence class", "Hạng giấy phép lái xe");
            case "licenseExpiry": return w("驾驶证有效期 YYYY-MM-DD", "Licence expiry YYYY-MM-DD", "Hạn GPLX YYYY-MM-DD");
            case "plate": return w("车牌号", "Licence plate", "Biển số xe");
            case "vehicleModel": return w("品牌及车型", "Make and model", "Hãng và loại xe");
            case "seats": return w("可供乘客使用的座位数", "Passenger seat capacity", "Số chỗ hành khách");
            case "vehicleOwner": return w("车辆登记所有人", "Registered vehicle owner", "Chủ xe trên đăng ký");
            case "registrationNumber": return w("车辆证件号码", "Vehicle document number", "Số giấy tờ xe");
            case "registrationExpiry": return w("车辆证件有效期 YYYY-MM-DD", "Vehicle document expiry YYYY-MM-DD", "Hạn giấy tờ xe YYYY-MM-DD");
            case "operatingFrom": return w("运营开始日期 YYYY-MM-DD", "Operating start YYYY-MM-DD", "Bắt đầu hoạt động YYYY-MM-DD");
            case "operatingUntil": return w("运营结束日期 YYYY-MM-DD", "Operating end YYYY-MM-DD", "Kết thúc hoạt động YYYY-MM-DD");
            case "note": return w("补充说明", "Additional details", "Thông tin thêm");
            // Unknown keys are shown as the raw key.
            default: return key;
        }
    }

    private String docName(String key) {
        switch (key) {
            case "portrait": return w("司机本人照片（必填）", "Driver photo (required)", "Ảnh tài xế (bắt buộc)");
            case "id_front": return w("身份证明正面（必填）", "Identity front (required)", "Mặt trước giấy tờ tùy thân");
            case "id_back": return w("身份证明背面（必填）", "Identity back (required)", "Mặt sau giấy tờ tùy thân");
            case "license": return w("驾驶证（必填）", "Driving licence (required)", "Giấy phép lái xe (bắt buộc)");
            case "vehicle": return w("车辆照片，须显示车牌（必填）", "Vehicle photo showing plate (required)", "Ảnh xe rõ biển số (bắt buộc)");
            case "registration": return w("车辆登记证件（必填）", "Vehicle registration (required)", "Giấy đăng ký xe (bắt buộc)");
            case "insurance": return w("保险凭证（选填）", "Insurance (optional)", "Bảo hiểm (tùy chọn)");
            // Every unlisted document key gets the optional permit label, so extra document types
            // all share this name.
            default: return w("营运或授权资料（选填）", "Operating permit or authorization (optional)", "Giấy phép hoặc ủy quyền (tùy chọn)");
        }
    }

    private void editApplication(JSONObject application) {
        // A new application (null) or one for which identity() is true opens in the simple form.
        editApplication(application, application == null || identity(application));
    }

    /**
     * Builds an input that is not attached to any view, so it only carries a value that the user
     * cannot see or change.
     */
    private EditText heldValue(String value) {
        EditText field = new EditText(this);
        field.setText(value);
        return field;
    }

    private void manageApplication(JSONObject application, String section) {
        try {
            // The management screens always edit the full application, never the identity-only
            // form.
            identityOnly = false;
            // Any section other than "routes" opens the schedule screen.
            managementMode = section;
            // Work on a copy parsed from the JSON text, so edits on this screen never change the
            // application object passed in until it is saved.
            editing = new JSONObject(application.toString());
            JSONObject profile = editing.getJSONObject("profile");
            // A missing "documents" object becomes an empty one, so later document lookups need no
            // null check.
            documents = new JSONObject(profile.optJSONObject("documents") == null ? "{}" : profile.getJSONObject("documents").toString());
            // Clear state left by any earlier screen before the page is rebuilt; stale entries
            // would otherwise be saved with this application.
            fields.clear(); routes.clear(); docButtons.clear();
            page("routes".equals(section) ? w("路线管理", "Manage routes", "Quản lý tuyến") : w("运营安排", "Operating schedule", "Lịch hoạt động"));
            label(body, profile.optString("plate"), 18);
            label(body, w("修改后重新审核，人、车、牌、证一致的要求不变。",
                "Changes require review; driver, vehicle, plate and documents must still match.",
                "Thay đổi cần duyệt lại; người, xe, biển số và giấy tờ vẫn phải khớp."), 14);
            JSONArray existing = profile.optJSONArray("routes");
            // A profile without routes is treated as having none.
            if (existing == null) existing = new JSONArray();
            if ("routes".equals(section)) {
                label(body, w("只填起点和终点即可，途经站和地图位置选填。班次、运营日期和费用在运营安排中设置。",
                    "Only origin and destination are required. Stops and map pins are optional. Set departures, dates and fares in Operating schedule.",
                    "Chỉ cần điểm đi và điểm đến. Điểm dừng, vị trí bản đồ là tùy chọn. Đặt giờ, ngày chạy và giá tại Lịch hoạt động."), 14);
                routeContainer = new LinearLayout(this);
                routeContainer.setOrientation(LinearLayout.VERTICAL);
                body.addView(routeContainer);
                for (int i = 0; i < existing.length(); i++) addRoute(existing.getJSONObject(i));
                // The routes screen always shows at least one route form, even when the profile
                // has none.
                if (routes.isEmpty()) addRoute(null);
                // Allows at most 10 route forms; further taps do nothing and show no message.
                button(body, w("增加路线", "Add route", "Thêm tuyến"), () -> { if (routes.size() < 10) addRoute(null); });
                button(body, w("套用路线模板 · 河内 ⇄ 友谊关", "Use template · Hanoi ⇄ Friendship Pass", "Dùng mẫu · Hà Nội ⇄ Hữu Nghị"), () -> showRouteTemplate(true));
            } else {
                label(body, w("在这里设置运营日期、星期、发车时间和费用；全部留空表示暂未安排班次。",
                    "Set operating dates, weekdays, departure times and fares here. Leave all empty for no scheduled service.",
                    "Đặt ngày hoạt động, thứ, giờ xuất phát và giá tại đây. Để trống tất cả khi chưa xếp chuyến."), 14);
                for (String key : new String[]{"operatingFrom", "operatingUntil"}) formField(profile, key, fieldName(key), false);
                fields.put("weekdays", input(body, w("运营星期：1至7，逗号分隔", "Operating weekdays: 1–7, comma separated", "Thứ hoạt động: 1–7, cách bằng dấu phẩy"), join(profile.optJSONArray("weekdays")), false));
                // With no routes, this notice is the only content; the loop below adds no forms.
                if (existing.length() == 0) label(body, w("请先在路线管理中添加起点和终点。", "Add an origin and destination in Manage routes first.", "Thêm điểm đi và điểm đến tại Quản lý tuyến trước."), 15);
                for (int i = 0; i < existing.length(); i++) {
                    // A stored route without an "id" makes getString throw, and the whole screen
                    // falls through to error() instead of skipping that route.
                    JSONObject old = existing.getJSONObject(i); RouteForm form = new RouteForm(); form.id = old.getString("id"); form.panel = card(body);
                    label(form.panel, old.optString("from") + " → " + old.optString("to"), 18);
                    // These fields are never added to the layout. Origin, destination and stops
                    // stay on the form but cannot be edited from the schedule screen.
                    form.from = heldValue(old.optString("from")); form.to = heldValue(old.optString("to"));
                    form.stops = heldValue(join(old.optJSONArray("stops")));
                    form.departures = input(form.panel, w("发车时间（留空为不安排班次）", "Departures (blank: no service)", "Giờ xuất phát (trống: chưa xếp chuyến)"), join(old.optJSONArray("departures")), false);
                    // A null fare is shown as an empty numeric input.
                    form.fare = input(form.panel, w("每位票价 VND", "Fare per passenger VND", "Giá mỗi khách VND"), old.isNull("fare") ? "" : old.optString("fare"), true);
                    // The checkbox is likewise never shown and starts unchecked. The route's
                    // existing stationDetails, possibly null, are kept as they are.
                    form.useStations = new CheckBox(this);
                    form.keptStations = old.optJSONArray("stationDetails");
                    routes.add(form);
                }
                // The status is read from the argument; the copy in editing has the same contents.
                if ("approved".equals(application.optString("status"))) button(body,
                    w("休息 / 停运 / 开工安排", "Rest / suspension / resumption", "Nghỉ / ngừng / chạy lại"), this::showOperations);
            }
            // Saving asks for confirmation first; the negative button only dismisses the dialog.
            Button save = button(body, w("保存并提交审核", "Save and submit for review", "Lưu và gửi xét duyệt"), () -> QmxTheme.dialog(this)
                .setMessage(w("保存后等待重新审核，已有乘车登记保留。确认提交？",
                    "Save for review? Existing passenger registrations are retained.",
                    "Lưu để duyệt lại? Giữ các đăng ký hành khách hiện có."))
                .setPositiveButton(w("确认提交", "Submit", "Gửi"), (d, i) -> saveApplication(false))
                .setNegativeButton(w("返回修改", "Edit", "Sửa"), null).show());
            save.setTag("primary"); theme.style(save);
            button(body, w("返回资料列表", "Back to applications", "Về danh sách hồ sơ"), () -> showApplications(false));
        } catch (Exception e) { error(e); }
    }
}
