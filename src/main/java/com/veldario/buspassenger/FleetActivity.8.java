package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private static final String[] DOCS = {"portrait", "id_front", "id_back", "license", "vehicle", "registration",
            "insurance", "permit"};
    private static final String[] IDENTITY_DOCS = {"id_front", "id_back", "license"};
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout routeContainer;
    private QmxTheme theme;
    private JSONObject editing;
    private JSONObject documents;
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private final List<RouteForm> routes = new ArrayList<>();
    private final Map<String, Button> docButtons = new HashMap<>();
    private String uploadKind;
    private String managementMode = "";
    private boolean identityAvailable;
    private boolean identityOnly;

    private void editApplication(JSONObject app, boolean identityOnly) {
        // Mode flags are reset on every entry, so a previous identity or management screen does
        // not carry over.
        this.identityOnly = identityOnly;
        identityAvailable = false;
        managementMode = "";
        if (identityOnly) {
            editIdentity(app);
            return;
        }
        try {
            // A new application gets a random id and version 0. An existing one is copied through
            // its JSON text, so edits change the copy and not the caller's object.
            editing = app == null ? new JSONObject().put("id", UUID.randomUUID().toString()).put("version", 0) : new JSONObject(app.toString());
            JSONObject p = editing.optJSONObject("profile");
            if (p == null) p = new JSONObject();
            // Documents are copied on their own because uploads write to this map, which must not
            // change the profile inside editing.
            documents = p.optJSONObject("documents") == null ? new JSONObject() : new JSONObject(p.getJSONObject("documents").toString());
            page(w("人车证件审核", "Driver and vehicle verification", "Xác minh người, xe và giấy tờ"));
            fields.clear();
            routes.clear();
            docButtons.clear();
            label(body, w("保存草稿或修改已通过的资料后，线路会暂时下架；提交并重新审核通过后展示。",
                    "Saving a draft or changing approved details hides routes until resubmitted and approved.",
                    "Lưu nháp hoặc sửa hồ sơ đã duyệt sẽ ẩn tuyến cho đến khi gửi và duyệt lại."), 14);
            String[] names = {"realName", "phone", "idNumber", "licenseNumber", "licenseClass", "licenseExpiry", "plate", "vehicleModel", "seats", "vehicleOwner", "registrationNumber", "registrationExpiry", "note"};
            for (String n : names) formField(p, n, fieldName(n), n.equals("seats"));
            label(body, w("人、车、牌、证一致仍须管理员审核；路线和运营安排分别管理。",
                    "Administrator review still checks the driver, vehicle, plate and documents. Manage routes and schedules separately.",
                    "Quản trị viên vẫn đối chiếu người, xe, biển số và giấy tờ. Quản lý tuyến và lịch riêng."), 14);
            for (String kind : DOCS) {
                // A check mark shows that the document is already present. A view button is added
                // only for documents that have an entry.
                Button b = button(body, docName(kind) + (documents.has(kind) ? " ✓" : ""), () -> {
                    uploadKind = kind;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    // Both upload paths use request code 302; uploadKind records which document
                    // the chosen image belongs to.
                    startActivityForResult(i, 302);
                });
                docButtons.put(kind, b);
                if (documents.has(kind)) {
                    button(body, w("查看已上传图片", "View uploaded image", "Xem ảnh đã tải"),
                            () -> viewDocument(documents.optString(kind)));
                }
            }
            button(body, w("保存草稿", "Save draft", "Lưu nháp"), () -> saveApplication(true));
            button(body, w("提交审核", "Submit for review", "Gửi xét duyệt"), () ->
                    QmxTheme.dialog(this).setMessage(w(
                            "确认资料为本人及本车辆的真实、有效资料，并提交管理员核对？",
                            "Confirm these details belong to you and this vehicle and submit them for review?",
                            "Xác nhận hồ sơ đúng người, đúng xe và gửi quản trị viên kiểm tra?"))
                            .setPositiveButton(w("确认提交", "Submit", "Gửi"),
                                    (a, b) -> saveApplication(false))
                            .setNegativeButton(w("返回检查", "Check again", "Kiểm tra lại"), null)
                            .show());
        } catch (Exception e) {
            error(e);
        }
    }

    private void editIdentity(JSONObject app) {
        try {
            editing = app == null ? new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("version", 0) : new JSONObject(app.toString());
            JSONObject p = editing.optJSONObject("profile");
            if (p == null) p = new JSONObject();
            documents = p.optJSONObject("documents") == null ? new JSONObject()
                    : new JSONObject(p.getJSONObject("documents").toString());
            page(w("司机身份认证", "Driver identity", "Xác minh tài xế"));
            fields.clear();
            routes.clear();
            docButtons.clear();
            label(body, w("填写姓名，上传身份证明正反面和驾驶证，提交审核。",
                    "Enter your name, add both sides of your ID and your driving licence, then submit.",
                    "Nhập họ tên, tải hai mặt giấy tờ tùy thân và giấy phép lái xe, rồi gửi duyệt."), 14);
            formField(p, "realName", fieldName("realName"), false);
            TextView status = label(body, w("正在连接认证服务…", "Connecting to verification…",
                    "Đang kết nối xác minh…"), 13);
            List<Button> identityControls = new ArrayList<>();
            for (String kind : IDENTITY_DOCS) {
                Button d = button(body, docName(kind) + (documents.has(kind) ? " ✓" : ""), () -> {
                    // The guard repeats the disabled state, so an upload cannot start before the
                    // access check has succeeded.
                    if (!identityAvailable) return;
                    uploadKind = kind;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, 302);
                });
                d.setTextSize(14);
                d.setEnabled(false);
                docButtons.put(kind, d);
                identityControls.add(d);
            }
            Button submitIdentity = button(body, w("提交审核", "Submit for review", "Gửi xét duyệt"), () -> {
                // The name is checked before the documents, and only the first missing document is
                // named in the status line.
                if (!identityAvailable) return;
                if (value(fields.get("realName")).isEmpty()) {
                    fields.get("realName").setError(w("请填写姓名", "Enter your name", "Nhập họ tên"));
                    return;
                }
                for (String k : IDENTITY_DOCS) if (!documents.has(k)) {
                    status.setText(docName(k));
                    return;
                }
                QmxTheme.dialog(this).setMessage(w("确认姓名与证件属于本人并提交审核？",
                        "Submit your own name and documents for review?",
                        "Xác nhận tên và giấy tờ của bạn để gửi duyệt?"))
                        .setPositiveButton(w("确认提交", "Submit", "Gửi"), (a, x) -> saveApplication(false))
                        .setNegativeButton(w("返回检查", "Check again", "Kiểm tra lại"), null).show();
            });
            submitIdentity.setTag("primary");
            theme.style(submitIdentity);
            submitIdentity.setTextSize(14);
            submitIdentity.setEnabled(false);
            identityControls.add(submitIdentity);
            // Controls stay disabled until the server reports identity applications are supported
            call("/v1/fleet/access", null, access -> {
                // optInt gives 0 when the field is absent, so a server that does not report the
                // version leaves every identity control disabled.
                identityAvailable = access.optInt("driverIdentityApplicationVersion") >= 1;
                for (Button control : identityControls) control.setEnabled(identityAvailable);
                status.setText(identityAvailable ? "" : w("认证服务正在更新，请稍后提交。",
                        "Verification is being updated. Please submit later.",
                        "Dịch vụ xác minh đang cập nhật. Vui lòng gửi sau."));
            });
        } catch (Exception e) {
            error(e);
        }
    }

    private void showRouteTemplate(boolean applyEligible) {
        // A one-element array, so the click lambdas and drawRoute can share and change the chosen
        // direction.
        boolean[] reverse = {false};
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), 0, dp(12), 0);
        label(root, w("仅为路线示意，非已开通班次；xx地点待填写。",
                "Schematic only, not an operating service. Replace xx locations.",
                "Chỉ là sơ đồ, chưa phải chuyến đang chạy. Điền địa điểm xx."), 14);

        LinearLayout direction = new LinearLayout(this);
        root.addView(direction);
        Button[] buttons = {new MarqueeButton(this), new MarqueeButton(this)};
        buttons[0].setText(w("去程 · 河内出发", "Outbound · Hanoi", "Chiều đi · Hà Nội"));
        buttons[1].setText(w("返程 · 大厅出发", "Return · Hall", "Chiều về · Sảnh"));
        for (Button button : buttons) {
            direction.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
            button.setTextSize(14);
            ScrollingNavigation.style(button);
        }

        ScrollView mapScroll = new ScrollView(this);
        LinearLayout map = new LinearLayout(this);
        map.setOrientation(LinearLayout.VERTICAL);
        mapScroll.addView(map);
        root.addView(mapScroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(310), (int) (getResources().getDisplayMetrics().heightPixels * 0.35))));

        Runnable drawRoute = () -> {
            map.removeAllViews();
            String[] stops = RouteTemplate.stops(reverse[0]);
            // The shuttle note comes before the stops on the return trip and after them on the
            // outbound trip (see the !reverse[0] label below), matching where the transfer
            // happens.
            if (reverse[0]) label(map, w("电车换乘：关口 → 友谊关大厅，再乘大巴",
                    "Electric shuttle: border gate → hall, then board the bus",
                    "Đổi xe điện: cửa khẩu → sảnh, sau đó lên xe khách"), 15);
            for (int i = 0; i < stops.length; i++) {
                LinearLayout row = new LinearLayout(this);
                row.setPadding(0, dp(4), 0, dp(4));
                map.addView(row);
                TextView dot = new TextView(this);
                // Zero-padded so numbers 1 to 9 read 01 to 09.
                dot.setText(String.format(Locale.US, "%02d", i + 1));
                dot.setTextSize(16);
                dot.setGravity(android.view.Gravity.CENTER);
                dot.setTextColor(theme.text);
                dot.setBackground(theme.shape(this, theme.surface, 12));
                row.addView(dot, new LinearLayout.LayoutParams(dp(40), dp(46)));
                TextView stop = new TextView(this);
                stop.setText(stops[i]);
                stop.setTextSize(16);
                stop.setTextColor(theme.text);
                stop.setPadding(dp(12), dp(8), 0, dp(8));
                row.addView(stop, new LinearLayout.LayoutParams(0, -2, 1));
                // Connectors go only between stops, so n stops get n-1 lines.
                if (i < stops.length - 1) {
                    TextView line = new TextView(this);
                    line.setText("│");
                    line.setTextColor(theme.accent);
                    line.setGravity(android.view.Gravity.CENTER);
                    map.addView(line, new LinearLayout.LayoutParams(dp(40), dp(16)));
                }
            }
            if (!reverse[0]) label(map, w("电车换乘：友谊关大厅 → 关口", "Electric shuttle: hall → border gate", "Đổi xe điện: sảnh → cửa khẩu"), 15);
            label(map, w("地点名称沿用提供的称呼。具体上车点、地图位置、时刻和费用由司机补全；电车段单独确认。",
                    "Names follow the supplied description. Drivers must confirm boarding points, map pins, schedules and fares, including the separate shuttle.",
                    "Tên điểm theo mô tả được cung cấp. Tài xế bổ sung điểm đón, vị trí, giờ và giá; xác nhận riêng chặng xe điện."), 13);
            for (int i = 0; i < buttons.length; i++) {
                // Button 1 is selected for the return direction and button 0 for outbound. The
                // "primary" tag must be set before style() so the highlight follows the selection.
                buttons[i].setSelected(reverse[0] == (i == 1));
                buttons[i].setTag(buttons[i].isSelected() ? "primary" : null);
                theme.style(buttons[i]);
            }
            // The map scrolls back to the top because each direction redraws it from scratch.
            mapScroll.scrollTo(0, 0);
        };
        buttons[0].setOnClickListener(v -> { reverse[0] = false; drawRoute.run(); });
        buttons[1].setOnClickListener(v -> { reverse[0] = true; drawRoute.run(); });
        drawRoute.run();

        AlertDialog.Builder dialog = QmxTheme.dialog(this)
                .setTitle(w("河内 ⇄ 友谊关 · 模板", "Hanoi ⇄ Friendship Pass · Template",
                        "Hà Nội ⇄ Hữu Nghị · Mẫu"))
                .setView(root)
                .setNegativeButton(w("关闭", "Close", "Đóng"), null);
        // Apply actions appear only when the caller allows adding routes; otherwise the dialog is
        // view-only.
        if (applyEligible) {
            dialog.setPositiveButton(w("添加当前方向", "Add this direction", "Thêm chiều này"),
                    (a, x) -> applyRouteTemplate(reverse[0] ? 1 : 0));
            dialog.setNeutralButton(w("同时添加双向", "Add both directions", "Thêm cả hai chiều"),
                    (a, x) -> applyRouteTemplate(2));
        }
        dialog.show();
    }

    private boolean unusedRoute(RouteForm route) {
        if (!value(route.from).isEmpty() || !value(route.to).isEmpty()
                || !value(route.stops).isEmpty() || !value(route.departures).isEmpty()
                || !(value(route.fare).isEmpty() || value(route.fare).equals("0"))
                || route.useStations.isChecked()) return false;
        for (int i = 0; i < route.stationForms.size(); i++) {
            StationForm station = route.stationForms.get(i);
            // The first station's arrival and departure start as "0" and later ones start empty,
            // so matching these defaults still counts as unused.
            String defaultTime = i == 0 ? "0" : "";
            if (!value(station.arrival).equals(defaultTime)
                    || !value(station.departure).equals(defaultTime)
                    || !value(station.address).isEmpty()
                    || !value(station.lat).isEmpty()
                    || !value(station.lng).isEmpty()) return false;
        }
        return true;
    }

    // direction: 0 outbound, 1 return, 2 both
    private void applyRouteTemplate(int direction) {
        // Only a form holding exactly one untouched route reuses that route. Any route with input
        // is kept, and new templates are added after it.
        RouteForm reusable = routes.size() == 1 && unusedRoute(routes.get(0))
                ? routes.get(0) : null;
        int additions = direction == 2 ? 2 : 1;
        // A reusable blank route is not counted against the limit of 10, because it is replaced
        // rather than kept. For example, with 10 routes and "both" requested, remaining is 0 and
        // nothing is added; with one blank route, remaining is 10.
        int remaining = 10 - (routes.size() - (reusable == null ? 0 : 1));
        if (additions > remaining) {
            QmxTheme.dialog(this).setMessage(w("最多10条路线，请先移除不需要的路线。",
                    "Maximum 10 routes. Remove an unused route first.",
                    "Tối đa 10 tuyến. Hãy bỏ tuyến không cần trước.")).setPositiveButton("OK", null).show();
            return;
        }
        try {
            List<JSONObject> templates = new ArrayList<>();
            for (int i = 0; i < additions; i++) {
                // && binds tighter than ||, so the stops are reversed for direction 1, or for the
                // second pass of direction 2. "Both" therefore adds the outbound route first, then
                // the return.
                String[] stops = RouteTemplate.stops(direction == 1 || direction == 2 && i == 1);
                JSONArray middle = new JSONArray();
                for (int j = 1; j < stops.length - 1; j++) middle.put(stops[j]);
                templates.add(new JSONObject().put("from", stops[0])
                        .put("to", stops[stops.length - 1]).put("stops", middle)
                        .put("departures", new JSONArray()).put("fare", ""));
            }
            // The blank route is removed only after every template has been built, so a JSON
            // failure above leaves the existing form unchanged.
            if (reusable != null) {
                routes.remove(reusable);
                routeContainer.removeView(reusable.panel);
            }
            for (JSONObject template : templates) addRoute(template);
            Toast.makeText(this, w("已添加到表单，请补全地点、时刻及费用后送审。",
                    "Added to form. Complete stops, times and fares before review.",
                    "Đã thêm vào biểu mẫu. Bổ sung điểm, giờ và giá trước khi gửi duyệt."),
                    Toast.LENGTH_LONG).show();
            // Posted so the new route panels are laid out before getTop() is read; read right
            // away, it could give a stale position.
            routeContainer.post(() -> scroll.smoothScrollTo(0, routeContainer.getTop()));
        } catch (Exception error) {
            error(error);
        }
    }

}
