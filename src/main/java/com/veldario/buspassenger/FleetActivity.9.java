package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for fleet route forms, route details and fare settings. The routes list holds the route
 * forms currently on screen, in the order they were added; removing a form takes it out of both
 * the list and the layout.
 */
public class FleetActivity extends Activity {
    private QmxTheme theme;
    private LinearLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout routeContainer;
    private boolean passengerDetail;
    private String managementMode = "";
    private final List<RouteForm> routes = new ArrayList<>();

    private final class FareRow {
        LinearLayout panel;
        EditText from;
        EditText until;
        EditText time;
        EditText fare;
        EditText note;
        String id;
        /**
         * An empty fare throws here, and non-numeric text makes parseLong throw. The save handler
         * in editFares catches either one, so one bad row stops the whole save before anything is
         * sent.
         */
        JSONObject data() throws Exception {
            if (value(fare).isEmpty()) throw new IllegalArgumentException();
            return new JSONObject().put("id", id).put("from", value(from)).put("until", value(until))
                    .put("time", value(time)).put("fare", Long.parseLong(value(fare))).put("note", value(note));
        }
    }

    /**
     * Checks run in a fixed order. First, origin and destination must be filled in and differ.
     * Next, there must be no template placeholders. Only then is the fare checked, so route-only
     * mode never reaches the fare rule.
     */
    private boolean routeReady(RouteForm route) {
        if (!value(route.from).isEmpty() && !value(route.to).isEmpty() && !value(route.from).equals(value(route.to))) {
            if (RouteTemplate.unfinished(value(route.from), value(route.to), value(route.stops))) {
                QmxTheme.dialog(this)
                        .setMessage(w("请把路线中的xx地点替换为实际站点后提交审核；可以先保存草稿。",
                        "Replace xx placeholders with real stops before review. You may save a draft first.",
                        "Thay địa điểm xx bằng điểm thực tế trước khi gửi duyệt. Có thể lưu nháp trước."))
                        .setPositiveButton("OK", null).show();
                return false;
            }
            // Route-only management does not ask for departures or fares.
            if ("routes".equals(managementMode)) {
                return true;
            }
            // A fare is demanded only when departures were entered. A route with neither
            // departures nor fare still passes.
            if (value(route.fare).isEmpty() && !value(route.departures).isEmpty()) {
                route.fare.setError(w("请填写实际票价", "Enter the actual fare",
                        "Nhập giá thực tế"));
                route.fare.requestFocus();
                scroll.smoothScrollTo(0, route.panel.getTop());
                return false;
            }
            return true;
        }
        QmxTheme.dialog(this)
                .setMessage(w("请填写不同的起点和终点。",
                "Enter different origin and destination names.",
                "Nhập điểm đi và điểm đến khác nhau."))
                .setPositiveButton("OK", null).show();
        return false;
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setTag("card");
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(10));
        parent.addView(c, lp);
        theme.style(c);
        return c;
    }

    private void updateTheme() {
        theme = new QmxTheme(this);
        theme.window(this);
        theme.style(root);
    }

    private void openMap(JSONArray stations) {
        // A null stations array is sent as "[]", so the map screen always gets a JSON array
        // string.
        JSONArray array = stations == null ? new JSONArray() : stations;
        startActivity(new Intent(this, RouteMapActivity.class).putExtra("stations", array.toString()));
    }

    private void routeDetails(JSONObject trip) {
        page(w("路线详情", "Route details",
                "Chi tiết tuyến"));
        passengerDetail = true;
        String link=TravelShareLink.route(trip.optString("applicationId"),trip.optString("routeId"));
        // The share button appears only when a link could be built for this trip.
        if(link!=null)button(body,NativeText.get(this,"分享"),()->NativeTravelShare.open(this,link));
        button(body,NativeText.get(this,"联系司机"),()->contact(trip));
        button(body,w("返回路线列表", "Back to routes",
                "Về danh sách tuyến"),this::showTrips);
        button(body,w("选择班次", "Choose departure",
                "Chọn chuyến"),()->chooseTrip(trip));
        LinearLayout header = card(body);
        label(header, trip.optString("from") + " → " + trip.optString("to"), 22);
        label(header, trip.optString("vehicleModel") + " · " + trip.optString("plate"), 14);
        notices(trip);
        JSONArray stations = trip.optJSONArray("stationDetails");
        if (stations == null) {
            label(body, w("司机尚未补充各站时间和地图位置。", "The driver has not added stop times and locations yet.",
                    "Tài xế chưa bổ sung giờ và vị trí điểm dừng."), 15);
            // Without station details the page ends here, with no map button and no stop list.
            return;
        }
        button(body, w("查看内嵌 Google 地图", "View embedded Google map",
                "Xem bản đồ Google nhúng"), () -> openMap(stations));
        label(body, w("以下为相对始发班次的预计分钟数；乘车日期确定后显示具体到站时间。", "Minutes below are estimates relative to departure; choose a travel date for actual clock times.",
                "Số phút ước tính tính từ giờ xuất phát; chọn ngày đi để xem giờ cụ thể."), 14);
        for (int i = 0; i < stations.length(); i++) {
            JSONObject item = stations.optJSONObject(i);
            LinearLayout row = card(body);
            // Stops are numbered from 1 with two digits; for example, the third stop shows as
            // "03".
            label(row, String.format(Locale.US, "%02d", i + 1) + "  " + item.optString("name"), 18);
            // Times are shown only when both values are present. isNull is also true for a missing
            // key.
            label(row, !item.isNull("arrivalMinutes") && !item.isNull("departureMinutes")
                    ? w("预计到达 +", "Arrival +", "Dự kiến đến +") + item.optInt("arrivalMinutes")
                        + w(" 分 · 离开 +", " min · depart +", " phút · rời +")
                        + item.optInt("departureMinutes") + w(" 分", " min", " phút")
                    : w("站点时间待补充", "Stop times not set",
                            "Chưa có giờ tại điểm dừng"), 14);
            label(row, item.optString("address"), 14);
            button(row,w("导航到此站","Navigate to this stop",
                    "Chỉ đường đến điểm này"),()->BusNavigation.choose(this,item));
            if (item.isNull("lat")) label(row, w("地图位置待补充", "Map location not set",
                    "Chưa có vị trí bản đồ"), 13);
        }
    }

    // Hides the field together with the caption placed right before it.
    private void hideField(LinearLayout parent, EditText field) {
        int index = parent.indexOfChild(field);
        // If the field is the first child, or not in this parent at all, only the field itself is
        // hidden.
        if (index > 0) {
            parent.getChildAt(index - 1).setVisibility(View.GONE);
        }
        field.setVisibility(View.GONE);
    }

    private void addRoute(JSONObject source) {
        JSONObject p = source == null ? new JSONObject() : source;
        RouteForm r = new RouteForm();
        // An existing id is kept so that an edited route keeps its identity. New routes get a
        // fresh random id.
        r.id = p.optString("id", UUID.randomUUID().toString());
        r.panel = card(routeContainer);
        label(r.panel, w("路线信息", "Route details", "Thông tin tuyến"), 20);
        r.from = input(r.panel, w("出发地", "Origin", "Điểm đi"), p.optString("from"), false);
        r.to = input(r.panel, w("目的地", "Destination", "Điểm đến"), p.optString("to"), false);
        r.stops = input(r.panel, w("途经站（选填，按顺序）", "Intermediate stops (optional, in order)",
                "Điểm dừng (tùy chọn, theo thứ tự)"), join(p.optJSONArray("stops")), false);
        button(r.panel, w("地图选择出发地", "Pick origin on map",
                "Chọn điểm đi trên bản đồ"), () -> pickRoutePoint(r, 0));
        button(r.panel, w("地图选择目的地", "Pick destination on map",
                "Chọn điểm đến trên bản đồ"), () -> pickRoutePoint(r, 1));
        button(r.panel, w("地图添加途经站", "Add a stop on map",
                "Thêm điểm dừng trên bản đồ"), () -> pickRoutePoint(r, 2));
        r.departures = input(r.panel, w("始发时间，例如 06:30,13:00", "Departures, e.g. 06:30,13:00",
                "Giờ xuất phát, ví dụ 06:30,13:00"), join(p.optJSONArray("departures")), false);
        r.fare = input(r.panel, w("初始票价 VND（审核后在费用设置调整）",
                "Initial fare VND (use Fare settings after approval)",
                "Giá ban đầu VND (sửa tại Cài đặt giá sau khi duyệt)"),
                !p.isNull("fare") && p.has("fare") ? p.optString("fare") : "", true);
        // Hiding comes after both inputs exist, because hideField also hides the caption that sits
        // just before each field.
        if ("routes".equals(managementMode)) {
            hideField(r.panel, r.departures);
            hideField(r.panel, r.fare);
        }
        r.useStations = new CheckBox(this);
        r.useStations.setText(w("补充站点位置（选填）", "Add stop locations (optional)",
                "Thêm vị trí điểm dừng (tùy chọn)"));
        r.panel.addView(r.useStations);
        // has() is also true when the key holds JSON null, so the box can start checked with no
        // stop data.
        r.useStations.setChecked(p.has("stationDetails"));
        r.stationPanel = new LinearLayout(this);
        r.stationPanel.setOrientation(LinearLayout.VERTICAL);
        r.panel.addView(r.stationPanel);
        r.stations(p.optJSONArray("stationDetails"));
        // Visibility is set after stations() has built the rows, so the panel matches the box from
        // the start.
        r.stationPanel.setVisibility(r.useStations.isChecked() ? View.VISIBLE : View.GONE);
        r.useStations.setOnCheckedChangeListener((b, on) -> r.stationPanel.setVisibility(on ? View.VISIBLE : View.GONE));
        button(r.panel, w("更新站点表（先填写路线名称）", "Refresh stop list after editing names",
                "Cập nhật danh sách sau khi sửa tên"), () -> {
            // Keep what was typed; stops that cannot be read are kept as empty slots.
            JSONArray saved = new JSONArray();
            for (StationForm sf : r.stationForms) {
                try {
                    saved.put(sf.data());
                } catch (Exception e) {
                    saved.put(JSONObject.NULL);
                }
            }
            // Rebuilding from the saved entries keeps the typed values in place. Unreadable stops
            // become null slots rather than being dropped, so positions stay the same.
            r.stations(saved);
            r.useStations.setChecked(true);
        });
        // The route is registered before the remove button is made, and that button's handler
        // takes it out of both the list and the layout.
        routes.add(r);
        button(r.panel, w("移除此路线", "Remove route", "Bỏ tuyến"), () -> {
            routes.remove(r);
            routeContainer.removeView(r.panel);
        });
        theme.style(r.panel);
    }

    private void showFares(JSONObject app) {
        page(w("司机费用设置", "Driver fare settings", "Cài đặt giá vé tài xế"));
        label(body, w("调整只影响新的登记，原登记价格不变。指定班次价格优先于日期价格，其余使用默认票价。",
                "Changes apply to new registrations. Existing prices stay unchanged. Departure-specific fares override date fares, then the default fare applies.",
                "Giá mới chỉ áp dụng đăng ký mới. Giá đã đăng ký giữ nguyên. Giá chuyến ưu tiên hơn giá ngày, sau đó dùng giá mặc định."),
                14);
        call("/v1/fleet/fares?applicationId=" + app.optString("id"), null, data -> {
            JSONArray rows = data.getJSONArray("items");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject p = rows.getJSONObject(i);
                LinearLayout c = card(body);
                label(c, p.optString("from") + " → " + p.optString("to"), 19);
                // A null default fare shows as unset instead of optLong's fallback of 0.
                label(c, p.isNull("defaultFare")
                        ? w("费用待设置", "Fare not set", "Chưa đặt giá")
                        : money(p.optLong("defaultFare")) + " VND", 20);
                button(c, w("调整默认价与临时价", "Edit default and temporary fares",
                        "Sửa giá mặc định và tạm thời"), () -> editFares(app, p));
            }
        });
    }

    private String money(long n) {
        // Uses US grouping whatever the device locale, for example 150000 becomes "150,000".
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    private void addFareRow(LinearLayout container, List<FareRow> rows, JSONObject old) {
        JSONObject p = old == null ? new JSONObject() : old;
        FareRow r = new FareRow();
        // An existing rule keeps its id across edits; a new rule gets a random one.
        r.id = p.optString("id", UUID.randomUUID().toString());
        r.panel = card(container);
        r.from = input(r.panel, w("开始日期 YYYY-MM-DD", "From YYYY-MM-DD", "Từ ngày YYYY-MM-DD"),
                p.optString("from"), false);
        r.until = input(r.panel, w("结束日期 YYYY-MM-DD", "Until YYYY-MM-DD", "Đến ngày YYYY-MM-DD"),
                p.optString("until"), false);
        r.time = input(r.panel, w("指定始发班次 HH:mm（留空为全天）", "Departure HH:mm (blank: all day)",
                "Giờ xuất phát HH:mm (trống: cả ngày)"), p.optString("time"), false);
        r.fare = input(r.panel, w("临时每位票价 VND", "Temporary fare VND", "Giá tạm thời VND"),
                p.optString("fare"), true);
        r.note = input(r.panel, w("调整说明（向乘客展示）", "Fare note (visible to passengers)",
                "Ghi chú giá (hành khách thấy)"), p.optString("note"), false);
        rows.add(r);
        button(r.panel, w("删除此临时价格", "Remove this fare rule", "Xóa giá tạm thời này"), () -> {
            rows.remove(r);
            container.removeView(r.panel);
        });
    }

    private void editFares(JSONObject app, JSONObject policy) {
        page(w("编辑费用", "Edit fares", "Sửa giá vé"));
        EditText base = input(body, w("默认每位票价 VND", "Default fare VND", "Giá mặc định VND"),
                policy.isNull("defaultFare") ? "" : policy.optString("defaultFare"), true);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        body.addView(container);
        List<FareRow> rows = new ArrayList<>();
        // Stored adjustments are all loaded, with no limit. The 60-row limit below applies only to
        // rows added with the button.
        JSONArray old = policy.optJSONArray("adjustments");
        if (old != null) {
            for (int i = 0; i < old.length(); i++) {
                addFareRow(container, rows, old.optJSONObject(i));
            }
        }
        button(body, w("添加指定日期 / 班次价格", "Add date / departure fare",
                "Thêm giá theo ngày / chuyến"), () -> {
            // At 60 rows the button does nothing and shows no message.
            if (rows.size() < 60) {
                addFareRow(container, rows, null);
            }
        });
        EditText note = input(body, w("本次调整原因（必填）", "Reason for this update (required)",
                "Lý do thay đổi (bắt buộc)"), "", false);
        // One id per opened editor, so repeated taps resend the same update.
        String requestId = UUID.randomUUID().toString();
        button(body, w("保存费用设置", "Save fares", "Lưu giá vé"), () -> {
            JSONObject payload;
            try {
                JSONArray adjustments = new JSONArray();
                for (FareRow row : rows) adjustments.put(row.data());
                payload = new JSONObject().put("applicationId", app.optString("id"))
                        .put("updateRequestId", requestId)
                        .put("originalRequestId", policy.isNull("originalRequestId") ? requestId : policy.optString("originalRequestId"))
                        .put("routeIndex", policy.optInt("routeIndex")).put("from", policy.optString("from"))
                        .put("to", policy.optString("to")).put("directionIndex", policy.optInt("directionIndex"))
                        .put("defaultFare", Long.parseLong(value(base)))
                        .put("note", value(note)).put("adjustments", adjustments);
            } catch (Exception exception) {
                QmxTheme.dialog(this).setMessage(w("金额、时间或适用日期格式有误。", "Invalid amount, time, or date.",
                        "Số tiền, giờ hoặc ngày áp dụng không hợp lệ.")).setPositiveButton("OK", null).show();
                return;
            }
            call("/v1/fleet/fares", payload, saved -> {
                // When pending is true, a fixed message is shown; otherwise the server's own
                // message is shown. The fare list is reloaded afterwards so it shows the saved
                // state.
                QmxTheme.dialog(this).setMessage(saved.optBoolean("pending", false)
                        ? w("费用调整已提交，司机审核通过后生效。", "Fare update submitted. It takes effect after driver review.",
                        "Điều chỉnh giá đã gửi. Có hiệu lực sau khi duyệt.") : saved.optString("message"))
                        .setPositiveButton("OK", null).show();
                showFares(app);
            });
        });
    }

}
