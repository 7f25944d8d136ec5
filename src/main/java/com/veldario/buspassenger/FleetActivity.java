package com.veldario.buspassenger;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetActivity extends Activity {
    private static final String[] DOCS = new String[]{"portrait", "id_front", "id_back", "license", "vehicle",
            "registration", "insurance", "permit"};
    private static final String[] CHECKS = new String[]{"personIdentity", "licenseHolder", "licenseVehicleClass",
            "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule"};
    private static final String[] IDENTITY_DOCS = new String[]{"id_front", "id_back", "license"};
    private BusApi api;
    private LinearLayout body;
    private JSONObject documents;
    private JSONObject editing;
    private boolean identityAvailable;
    private boolean identityOnly;
    private String language;
    private LinearLayout nav;
    private boolean passengerDetail;
    private JSONObject pendingTrip;
    private LinearLayout root;
    private LinearLayout routeContainer;
    private ScrollView scroll;
    private RouteForm selectedRoute;
    private int selectedRoutePart;
    private StationForm selectedStation;
    private QmxTheme theme;
    private String uploadKind;
    private String verifiedUserId;
    private String routeQuery = "";

    /**
     * A response handler may throw. call() routes the exception to its failure consumer.
     */
    interface Done {
        void accept(JSONObject value) throws Exception;
    }
    private String mode = "user";
    private boolean canReview = false;
    private boolean isSuper = false;
    private int generation = 0;
    private String managementMode = "";
    /**
     * Insertion order is kept, so fields are read back in the order they were added.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private final List<RouteForm> routes = new ArrayList<>();
    private final Map<String, Button> docButtons = new HashMap<>();
    /**
     * A single thread runs requests one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String section = "trips";

    private void pickRoutePoint(RouteForm route, int part) {
        selectedRoute = route; selectedRoutePart = part;
        // 906 identifies this place pick when the result comes back. The route and the part (0
        // origin, 1 destination, 2 stop) are held until then.
        startActivityForResult(new Intent(this, TravelPlaceActivity.class).putExtra("placeTitle", "选择位置"), 906);
    }

    private void acceptRoutePoint(Intent data) {
        // Clear the pending route first so a second result cannot reuse it. The contains check
        // drops picks for a route that was removed while the picker was open.
        RouteForm route = selectedRoute; selectedRoute = null;
        // Missing extras arrive as NaN and are passed to the coordinate check like any other
        // value.
        if (route == null || !routes.contains(route)) return; double lat = data.getDoubleExtra("lat", Double.NaN), lng = data.getDoubleExtra("lng", Double.NaN);
        // Fall back to the plain name when no Vietnamese name came back.
        if (!LocationQuality.coordinates(lat, lng)) return; String vi = data.getStringExtra("nameVi"); if (vi == null || vi.isEmpty()) vi = data.getStringExtra("name");
        String name = PlaceNameRules.routeName(vi, data.getStringExtra("nameZh")); if (name.isEmpty()) return;
        // Snapshot the forms and the prior from/stops/to names before the text changes, because
        // the station list is rebuilt from the new text below.
        List<StationForm> previous = new ArrayList<>(route.stationForms); List<String> priorNames = new ArrayList<>(); priorNames.add(value(route.from));
        JSONArray priorStops = list(value(route.stops)); for (int i = 0; i < priorStops.length(); i++) priorNames.add(priorStops.optString(i));
        priorNames.add(value(route.to));
        if (selectedRoutePart == 0) route.from.setText(name);
        else if (selectedRoutePart == 1) route.to.setText(name);
        else {
            // At 30 stops the pick is dropped without changing anything, before any field is
            // touched.
            JSONArray existing = list(value(route.stops)); if (existing.length() >= 30) return;
            route.stops.setText(value(route.stops) + (value(route.stops).isEmpty() ? "" : "\n") + name);
        }
        route.stations(null);
        // Carry over times and coordinates of stations whose names did not change
        for (int i = 0; i < route.stationForms.size(); i++) {
            // Adding a stop puts it just before the destination, so the last new station maps back
            // one place to the old destination. For example, old [A, B, C] and new [A, B, X, C]
            // give i=3 → old 2 (C).
            int oldIndex = selectedRoutePart == 2 && i > route.stationForms.size() - 2 ? i - 1 : i;
            // This is the newly added stop. It has no earlier station, so it gets no carried-over
            // values.
            if (selectedRoutePart == 2 && i == route.stationForms.size() - 2) continue;
            if (oldIndex >= previous.size() || oldIndex >= priorNames.size()) continue;
            StationForm old = previous.get(oldIndex), current = route.stationForms.get(i);
            // Carry values only where the old form's name matched the route text read before the
            // edit, so a stale form never hands its times to a different station.
            if (!old.name.equals(priorNames.get(oldIndex))) continue;
            current.arrival.setText(value(old.arrival)); current.departure.setText(value(old.departure)); current.address.setText(value(old.address)); current.lat.setText(value(old.lat)); current.lng.setText(value(old.lng));
        }
        // The origin is first and the destination is last. A new stop sits second to last,
        // directly before the destination.
        int index = selectedRoutePart == 0 ? 0 : selectedRoutePart == 1 ? route.stationForms.size() - 1 : route.stationForms.size() - 2;
        // Locale.US keeps '.' as the decimal separator whatever the device locale. Six decimals
        // are roughly 0.1 m of latitude.
        StationForm selected = route.stationForms.get(index); selected.lat.setText(String.format(Locale.US, "%.6f", lat)); selected.lng.setText(String.format(Locale.US, "%.6f", lng)); selected.address.setText(name); route.useStations.setChecked(true);
    }
    private boolean identity(JSONObject a) {
        // Both a missing application and a missing profile count as not an identity application.
        return a != null && a.optJSONObject("profile") != null
                && "driver_identity".equals(a.optJSONObject("profile").optString("applicationType"));
    }
    private String w(String zh, String en, String vi) {
        // "zhvi" shows Chinese and Vietnamese side by side. Any unrecognised language falls back
        // to Chinese.
        return "en".equals(language) ? en : "vi".equals(language) ? vi : "zhvi".equals(language) ? zh + " / " + vi : zh;
    }
    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(LinearLayout parent, String value, int size) {
        // Text of size 18 and above is tagged as a heading before theme styling is applied.
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(theme.text); if (size >= 18) text.setTag("heading");
        text.setPadding(dp(8), dp(8), dp(8), dp(8)); parent.addView(text); theme.style(text); return text;
    }
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(value);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.setMargins(0, dp(5), 0, dp(5)); parent.addView(button, layout); theme.style(button); button.setOnClickListener(v -> action.run()); return button;
    }
    private void page(String title) {
        // Raising the generation makes every in-flight call() for the previous page discard its
        // result.
        generation++; passengerDetail = false; body.removeAllViews(); if (scroll != null) scroll.scrollTo(0, 0);
        label(body, title, 20);
    }
    private void call(String path, JSONObject payload, Done done) {
        call(path, payload, done, this::error);
    }
    private void call(String path, JSONObject payload, Done done, Consumer<Exception> failed) {
        // Capture the page generation and session token now. The callback compares them later to
        // drop stale results.
        int current = generation;
        String token = api.session.token();
        worker.execute(() -> {
            // Skip the request if the session changed while it waited in the queue.
            if (!Objects.equals(token, api.session.token())) return;
            try {
                JSONObject response = api.requestForSession(path, payload, token);
                runOnUiThread(() -> {
                    // Drop results for a page or session that is no longer current
                    if (isFinishing() || isDestroyed() || generation != current
                            || !Objects.equals(token, api.session.token())) return;
                    // An exception thrown while handling a response goes to the same failure
                    // handler as a network failure.
                    try { done.accept(response); } catch (Exception exception) { failed.accept(exception); }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || generation != current
                            || !Objects.equals(token, api.session.token())) return;
                    failed.accept(exception);
                });
            }
        });
    }
    private void error(Exception exception) {
        String text = w("操作未完成，请检查网络和必填资料后重试。填写内容已保留。",
                "Not completed. Check the connection and required fields, then retry. Your form is kept.",
                "Chưa hoàn tất. Kiểm tra mạng và các mục bắt buộc rồi thử lại. Nội dung được giữ.");
        // Membership errors open the membership screen instead of showing a dialog. This is
        // checked before the code table.
        if (exception instanceof BusApi.ApiException && ((BusApi.ApiException) exception).code.startsWith("BUS_MEMBERSHIP")) {
            startActivity(new Intent(this, MembershipActivity.class)); return;
        }
        if (exception instanceof BusApi.ApiException) { String code = ((BusApi.ApiException) exception).code;
            // A 401 status overrides whatever code came with it. Unmatched codes, and non-API
            // exceptions, keep the generic message so the form stays filled.
            if (((BusApi.ApiException) exception).status == 401) text = w("请先登录 Harborline 账户。",
                "Please sign in to Harborline.", "Vui lòng đăng nhập Harborline.");
            else if (code.equals("FARE_CHANGED")) text = w("票价已调整，请重新查询并确认费用后登记。",
                "Fare changed. Get a fresh quote and confirm again.", "Giá đã thay đổi. Xem và xác nhận giá mới trước khi đăng ký.");
            else if (code.equals("SCHEDULE_REQUIRED") || code.equals("INVALID_DATE") || code.equals("INVALID_WEEKDAYS")) text = w(
                "请在运营安排中填写有效日期和运营星期；暂不安排班次时可全部留空。",
                "Enter valid dates and weekdays in Operating schedule, or leave all schedule fields empty.",
                "Nhập ngày và thứ hợp lệ tại Lịch hoạt động, hoặc để trống toàn bộ khi chưa xếp chuyến.");
            else if (code.equals("INVALID_DEPARTURES")) text = w("发车时间请使用 HH:mm，多班次用逗号分隔。",
                "Use HH:mm departure times, separated by commas.", "Dùng giờ HH:mm, cách các chuyến bằng dấu phẩy.");
            else if (code.equals("INVALID_FARE")) text = w("安排班次时请填写有效票价。", "Enter a valid fare when scheduling departures.", "Nhập giá hợp lệ khi xếp chuyến.");
            else if (code.equals("OVERLAPPING_FARE_RULES")) text = w("相同班次的临时票价日期不能重叠。",
                "Temporary fare dates for the same departure cannot overlap.", "Khoảng ngày giá tạm cho cùng chuyến không được trùng.");
            else if (code.equals("INVALID_STATION_TIMES") || code.equals("STATIONS_MUST_MATCH_ROUTE")) text = w(
                "请更新站点表并按顺序填写到达、离开时间，始发站为0分钟。",
                "Refresh the stop list and enter chronological arrival/departure offsets; origin is 0 minutes.",
                "Cập nhật điểm dừng và nhập giờ đến/rời theo thứ tự; điểm đầu là 0 phút.");
            else if (code.equals("TRIP_PAUSED")) text = w("所选班次处于休息或停运时段，请查看通知并重新选择。",
                "This departure is paused. Check notices and select again.", "Chuyến này đang nghỉ hoặc ngừng. Xem thông báo và chọn lại.");
            else if (code.equals("INVALID_OPERATION_TIME")) text = w("请选择有效的未来时段，结束晚于开始，最远一年内；提前开工须早于原结束时间。",
                "Choose valid future times within one year, with end after start. Early resumption must precede the original end.",
                "Chọn khoảng thời gian hợp lệ trong một năm, kết thúc sau bắt đầu. Chạy lại sớm phải trước giờ kết thúc cũ.");
            else if (code.equals("AFFECTED_BOOKINGS_CONFIRM_REQUIRED")) text = w(
                "受影响登记数量已变化，请重新预览通知。",
                "Affected registrations changed. Preview the notice again.",
                "Số đăng ký bị ảnh hưởng đã đổi. Hãy xem trước lại.");
            else if (code.equals("DEPARTURE_NOT_REACHED")) text = w(
                "尚未发车，不能确认完成。", "Departure has not occurred; completion is unavailable.",
                "Chưa khởi hành, không thể xác nhận hoàn thành.");
            else if (code.equals("POINTS_UNAVAILABLE")) text = w(
                "暂时无法读取平台积分，请稍后刷新。不会用本地估算代替。",
                "Platform points are unavailable. Refresh later.",
                "Tạm thời không đọc được điểm nền tảng. Hãy thử lại sau.");
            else if (code.equals("VERSION_CONFLICT")) text = w("资料已被更新，请返回列表重新打开后操作。",
                "This record changed. Reopen it from the list.", "Hồ sơ đã thay đổi. Hãy mở lại từ danh sách.");
            else if (code.equals("NOT_ENOUGH_SEATS")) text = w("该班次剩余座位不足。",
                "Not enough seats on this departure.", "Chuyến này không còn đủ chỗ.");
            else if (code.equals("CAPACITY_BELOW_BOOKINGS")) text = w("已有乘客登记超过新座位数，不能通过此次容量调整。",
                "Existing reservations exceed the new seat capacity. This change cannot be approved.",
                "Số chỗ đã đăng ký vượt sức chứa mới. Không thể duyệt thay đổi này.");
            else if (code.equals("SELF_REVIEW_FORBIDDEN")) text = w(
                "不能审核自己的司机申请，请由其他管理员审核。",
                "Another administrator must review your own application.",
                "Hồ sơ của bạn phải do quản trị viên khác xét duyệt.");
            else if (code.equals("ALL_CHECKS_REQUIRED")) text = w("请先逐项核对全部审核项目。",
                "Verify every review item first.", "Hãy kiểm tra đầy đủ các mục trước.");
            else if (code.equals("PLATE_ALREADY_SUBMITTED")) text = w("该车牌已有待审或已通过的资料，请核对原记录。",
                "This plate already has a pending or approved record.", "Biển số này đã có hồ sơ đang chờ hoặc đã duyệt.");
            else if (code.equals("BUS_PERMISSION_REQUIRED") || code.equals("PLATFORM_ADMIN_REQUIRED")) text = w(
                "当前账户没有此管理权限。", "This account has no permission for this operation.",
                "Tài khoản không có quyền thực hiện thao tác này.");
            else if (code.equals("TRIP_CHANGED") || code.equals("TRIP_NOT_OPERATING")) text = w(
                "线路或班次已变更，或所选时间不在运营范围内，请重新选择。",
                "Trip changed or does not operate at that time. Select again.",
                "Tuyến đã đổi hoặc không hoạt động lúc đã chọn. Vui lòng chọn lại.");
        }
        QmxTheme.dialog(this).setMessage(text).setPositiveButton("OK", null).show();
    }

}
