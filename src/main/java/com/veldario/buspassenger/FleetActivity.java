/*
 * Builds every page of a bus-route screen in code. Passengers search approved routes, get a fare
 * quote and register seats. Drivers file identity and vehicle applications, edit routes,
 * schedules, fares and pauses, and confirm completed trips. Reviewers approve applications, verify
 * completions and assign administrators. showSection picks the first page from the "section"
 * extra, and each page() call clears the shared body layout and bumps generation. Server requests
 * go through call(), which runs them one at a time on the single worker thread and drops any reply
 * whose page or session token has changed. The application editors fill editing, documents, fields
 * and routes, which upload() and saveApplication() later read, so an editor must be open before
 * either runs.
 */
package com.veldario.buspassenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for fleet applications, in an applicant mode or a reviewer mode.
 *
 * Screen for fleet route forms, route details and fare settings. The routes list holds the route
 * forms currently on screen, in the order they were added; removing a form takes it out of both
 * the list and the layout.
 */
public class FleetActivity extends Activity {
    /**
     * Upload kinds for the full driver-and-vehicle editor, in the order their buttons appear.
     * editApplication gives each a picker button, and reviewApplication gives each a view button
     * when present. docName has its own caption for "portrait" through "insurance"; any other
     * kind, such as "permit", takes its default optional-permit caption.
     */
    private static final String[] DOCS = new String[]{"portrait", "id_front", "id_back", "license", "vehicle",
            "registration", "insurance", "permit"};
    /**
     * Reviewer checklist keys for vehicle applications. reviewApplication adds one checkbox per
     * key in this order, and review() sends each as a boolean under "checks". checkName has a
     * named branch for every key but the last, and "routeSchedule" takes its final fallback text.
     */
    private static final String[] CHECKS = new String[]{"personIdentity", "licenseHolder", "licenseVehicleClass",
            "vehiclePlate", "vehicleRegistration", "seatCapacity", "routeSchedule"};
    /**
     * The three kinds the identity-only editor asks for. Its submit button stops at the first of
     * these missing from documents, and reviewIdentity shows viewers for only these.
     */
    private static final String[] IDENTITY_DOCS = new String[]{"id_front", "id_back", "license"};
    /**
     * Ceiling for the re-encoded JPEG that is sent to the server. upload also caps the raw file it
     * reads at ten times this, 20,000,000 bytes, before any decoding starts.
     */
    private static final int MAX_IMAGE_BYTES = 2_000_000;
    /**
     * Request code for the per-station map picker. onActivityResult also handles 906 for route
     * points, 301 for sign-in and 302 for document images, so these four values must stay
     * distinct.
     */
    private static final int REQUEST_LOCATION_PICKER = 303;
    private BusApi api;
    private LinearLayout body;
    /**
     * Maps each document kind to the id the server returned for its upload. Each editor replaces
     * it with a copy of the profile's documents, upload() adds entries as images finish, and
     * saveApplication sends the whole object as the profile's documents.
     */
    private JSONObject documents;
    /**
     * Working copy of the application under edit, made by a JSON round-trip so the list data stays
     * untouched. saveApplication sends its id and version, then replaces it with the application
     * the server returns, so a later save carries the new version.
     */
    private JSONObject editing;
    /**
     * False until the access reply reports driverIdentityApplicationVersion of 1 or more. It gates
     * the identity upload and submit buttons and makes saveApplication return without a request in
     * identity-only mode.
     */
    private boolean identityAvailable;
    /**
     * Set when an editor opens: true for the name-and-documents editor. saveApplication reads it
     * to tag the profile as "driver_identity", or else to add managementVersion 2 and require
     * fleetManagementVersion 2 from the server.
     */
    private boolean identityOnly;
    private String language;
    private LinearLayout nav;
    /**
     * Set by bookForm and routeDetails after their page() call, which resets it. While true, the
     * back key returns to the route list instead of closing the screen.
     */
    private boolean passengerDetail;
    /**
     * Route summary parked while chooseTrip waits on sign-in; it is cleared once a token exists
     * and again whenever the sign-in result returns.
     */
    private JSONObject pendingTrip;
    private LinearLayout root;
    /**
     * Holds the editable route cards in route-management mode; addRoute and applyRouteTemplate add
     * and remove panels here. The schedule editor places its cards straight into body instead.
     */
    private LinearLayout routeContainer;
    /**
     * Scroll view around body; page() resets it to the top, and routeReady and applyRouteTemplate
     * scroll it to a route card.
     */
    private ScrollView scroll;
    /**
     * Route card and part (0 origin, 1 destination, 2 new intermediate stop) waiting on the map
     * picker started with code 906; acceptRoutePoint reads both and clears the card reference.
     */
    private RouteForm selectedRoute;
    private int selectedRoutePart;
    /**
     * Station card waiting on the map picker opened with REQUEST_LOCATION_PICKER; onActivityResult
     * fills its coordinates and address and then clears it.
     */
    private StationForm selectedStation;
    /**
     * Rebuilt by updateTheme; label, button, card and the tab helpers style each new view with
     * whichever instance is current at that moment.
     */
    private QmxTheme theme;
    /**
     * Document kind chosen just before the image picker opens; onActivityResult hands it to upload
     * together with the picked file.
     */
    private String uploadKind;
    /**
     * Account id from the access reply. It is compared with owner, userId and driverId values so a
     * reviewer cannot act on records tied to their own account. loadAccess clears it before each
     * refresh.
     */
    private String verifiedUserId;
    /**
     * Search text kept across showTrips rebuilds, so refreshing or returning from a detail page
     * restores the same filter.
     */
    private String routeQuery = "";

    /**
     * Success callback for call(). Unlike Consumer it may throw, and any exception, such as a
     * missing JSON key, is routed to the failure handler on the UI thread.
     */
    interface Done {
        void accept(JSONObject value) throws Exception;
    }
    /**
     * Derived by showSection from the section: "driver", "review", or "user" for everything else.
     */
    private String mode = "user";
    /**
     * canReview and isSuper come from /v1/fleet/access. canReview feeds RoleRules.reviewOther;
     * isSuper decides whether the administrator-assignment shortcut appears in the review
     * shortcuts.
     */
    private boolean canReview = false;
    private boolean isSuper = false;
    /**
     * Page counter. page() and onDestroy bump it, and call and upload compare it with the value
     * captured at request time, so a reply that lands after the user has moved on is discarded
     * instead of drawing into the new page.
     */
    private int generation = 0;
    /**
     * Empty for the full and identity editors, "routes" or "schedule" for manageApplication. It
     * hides departure, fare and station-time inputs in route mode, relaxes routeReady, steers
     * RouteForm.data and decides whether saveApplication rewrites the profile's routes.
     */
    private String managementMode = "";
    /**
     * Profile key to input, filled by the open editor; insertion order keeps keys in screen order.
     * saveApplication writes every entry into the profile, parsing "weekdays" into integers and
     * "seats" into a number.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Capped at 10 by the add button and by applyRouteTemplate; saveApplication checks and
     * serializes the forms in this order.
     */
    private final List<RouteForm> routes = new ArrayList<>();
    /**
     * Document kind to its picker button, so a finished upload can add the check mark to the
     * matching caption.
     */
    private final Map<String, Button> docButtons = new HashMap<>();
    /**
     * One thread, so requests and uploads run strictly one after another in the order queued, and
     * their UI callbacks are posted in that same order. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Current section name; navigation() reads it to choose the highlighted tab.
     */
    private String section = "trips";

    /**
     * Records which card and part the next 906 result belongs to before opening the place picker.
     * Only one pick can be outstanding, since a second call overwrites both fields.
     */
    private void pickRoutePoint(RouteForm route, int part) {
        selectedRoute = route; selectedRoutePart = part;
        startActivityForResult(new Intent(this, TravelPlaceActivity.class).putExtra("placeTitle", "选择位置"), 906);
    }

    private void acceptRoutePoint(Intent data) {
        // The field is cleared first so a later stray result cannot reuse it. The card may have
        // been removed while the picker was open, in which case the result is dropped.
        RouteForm route = selectedRoute; selectedRoute = null;
        // Missing coordinate extras arrive as NaN and go to LocationQuality.coordinates like any
        // other value; a false result leaves the card unchanged.
        if (route == null || !routes.contains(route)) return; double lat = data.getDoubleExtra("lat", Double.NaN), lng = data.getDoubleExtra("lng", Double.NaN);
        // The Vietnamese place name is preferred, falling back to the plain "name" extra when it
        // is absent or empty.
        if (!LocationQuality.coordinates(lat, lng)) return; String vi = data.getStringExtra("nameVi"); if (vi == null || vi.isEmpty()) vi = data.getStringExtra("name");
        // An empty combined name means there is nothing to write, so the card stays exactly as it
        // was.
        String name = PlaceNameRules.routeName(vi, data.getStringExtra("nameZh")); if (name.isEmpty()) return;
        // Snapshots the current station cards and the name sequence origin, stops, destination as
        // typed now, before any field changes, so the loop below can match old cards to new slots.
        List<StationForm> previous = new ArrayList<>(route.stationForms); List<String> priorNames = new ArrayList<>(); priorNames.add(value(route.from));
        JSONArray priorStops = list(value(route.stops)); for (int i = 0; i < priorStops.length(); i++) priorNames.add(priorStops.optString(i));
        priorNames.add(value(route.to));
        if (selectedRoutePart == 0) route.from.setText(name);
        else if (selectedRoutePart == 1) route.to.setText(name);
        else {
            // Appending is refused at 30 intermediate stops. list() splits on newlines as well as
            // commas, so joining with a newline keeps each stop a separate entry.
            JSONArray existing = list(value(route.stops)); if (existing.length() >= 30) return;
            route.stops.setText(value(route.stops) + (value(route.stops).isEmpty() ? "" : "\n") + name);
        }
        // Rebuilds the station cards from the new names with nothing prefilled; the loop below
        // restores what it can from the snapshot.
        route.stations(null);
        // Carry over times and coordinates of stations whose names did not change
        for (int i = 0; i < route.stationForms.size(); i++) {
            // A new stop is inserted just before the destination, so later slots shift by one.
            // With A, B, Z before and C added, the new cards are A, B, C, Z: slots 0 and 1 map to
            // 0 and 1, slot 2 is the new stop and is skipped, and slot 3 maps back to old slot 2.
            int oldIndex = selectedRoutePart == 2 && i > route.stationForms.size() - 2 ? i - 1 : i;
            if (selectedRoutePart == 2 && i == route.stationForms.size() - 2) continue;
            // Guards against index mismatch when the old cards were built from a different name
            // list than the fields held at the snapshot.
            if (oldIndex >= previous.size() || oldIndex >= priorNames.size()) continue;
            StationForm old = previous.get(oldIndex), current = route.stationForms.get(i);
            // An old card is trusted only if it was built for the name that sat in that slot; if
            // the name fields were edited without refreshing the stop list, its data is not
            // carried over.
            if (!old.name.equals(priorNames.get(oldIndex))) continue;
            current.arrival.setText(value(old.arrival)); current.departure.setText(value(old.departure)); current.address.setText(value(old.address)); current.lat.setText(value(old.lat)); current.lng.setText(value(old.lng));
        }
        // Slot of the picked point: the first card for an origin, the last for a destination, and
        // second to last for a freshly appended stop.
        int index = selectedRoutePart == 0 ? 0 : selectedRoutePart == 1 ? route.stationForms.size() - 1 : route.stationForms.size() - 2;
        // Coordinates are written with six decimals in the US locale so the separator is always a
        // dot. Ticking useStations reveals the station panel through its change listener.
        StationForm selected = route.stationForms.get(index); selected.lat.setText(String.format(Locale.US, "%.6f", lat)); selected.lng.setText(String.format(Locale.US, "%.6f", lng)); selected.address.setText(name); route.useStations.setChecked(true);
    }
    /**
     * True only when the application has a profile whose applicationType is "driver_identity"; a
     * null application or a missing profile counts as a vehicle application.
     */
    private boolean identity(JSONObject a) {
        return a != null && a.optJSONObject("profile") != null
                && "driver_identity".equals(a.optJSONObject("profile").optString("applicationType"));
    }
    /**
     * Returns the English or Vietnamese text for those languages, Chinese and Vietnamese joined by
     * " / " for "zhvi", and Chinese for any other value, null included.
     */
    private String w(String zh, String en, String vi) {
        return "en".equals(language) ? en : "vi".equals(language) ? vi : "zhvi".equals(language) ? zh + " / " + vi : zh;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, 16 becomes 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Texts of size 18 or more are tagged "heading" before theme.style runs. The label is added to
     * the parent and returned so callers can hide or change it later.
     */
    private TextView label(LinearLayout parent, String value, int size) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(theme.text); if (size >= 18) text.setTag("heading");
        text.setPadding(dp(8), dp(8), dp(8), dp(8)); parent.addView(text); theme.style(text); return text;
    }
    /**
     * Full-width button with vertical margins, appended to the parent; the returned button lets
     * callers retag or relabel it.
     */
    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(value);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.setMargins(0, dp(5), 0, dp(5)); parent.addView(button, layout); theme.style(button); button.setOnClickListener(v -> action.run()); return button;
    }
    /**
     * Each new page bumps generation first, so replies for the page being left are ignored, and
     * clears passengerDetail, which callers that need it must set after this call.
     */
    private void page(String title) {
        generation++; passengerDetail = false; body.removeAllViews(); if (scroll != null) scroll.scrollTo(0, 0);
        label(body, title, 20);
    }
    private void call(String path, JSONObject payload, Done done) {
        call(path, payload, done, this::error);
    }
    /**
     * The page number and session token are read here, on the calling thread, not when the worker
     * runs, so the checks below compare against the state at the moment the request was asked for.
     */
    private void call(String path, JSONObject payload, Done done, Consumer<Exception> failed) {
        int current = generation;
        String token = api.session.token();
        worker.execute(() -> {
            // If the session changed before the worker reached this request, it is skipped and
            // neither callback runs.
            if (!Objects.equals(token, api.session.token())) return;
            try {
                // The token captured at call time is sent, not the current one, so the request
                // stays tied to the session that made it.
                JSONObject response = api.requestForSession(path, payload, token);
                runOnUiThread(() -> {
                    // Drop results for a page or session that is no longer current
                    if (isFinishing() || isDestroyed() || generation != current
                            || !Objects.equals(token, api.session.token())) return;
                    // Exceptions thrown while handling a good reply, such as a missing key, go to
                    // the same failure handler as network errors.
                    try { done.accept(response); } catch (Exception exception) { failed.accept(exception); }
                });
            } catch (Exception exception) {
                // Transport or server errors are delivered under the same staleness checks as
                // successes, so a stale failure shows no dialog.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || generation != current
                            || !Objects.equals(token, api.session.token())) return;
                    failed.accept(exception);
                });
            }
        });
    }
    /**
     * Starts from a generic retry message that tells the user the form was kept; ApiException
     * codes replace it with a specific one, and unknown codes keep the generic text.
     */
    private void error(Exception exception) {
        String text = w("操作未完成，请检查网络和必填资料后重试。填写内容已保留。",
                "Not completed. Check the connection and required fields, then retry. Your form is kept.",
                "Chưa hoàn tất. Kiểm tra mạng và các mục bắt buộc rồi thử lại. Nội dung được giữ.");
        // Any code starting with BUS_MEMBERSHIP opens the membership screen instead of a dialog
        // and returns before any message is shown.
        if (exception instanceof BusApi.ApiException && ((BusApi.ApiException) exception).code.startsWith("BUS_MEMBERSHIP")) {
            startActivity(new Intent(this, MembershipActivity.class)); return;
        }
        // A 401 status takes priority over the code; otherwise the first matching code in the
        // chain below picks the message.
        if (exception instanceof BusApi.ApiException) { String code = ((BusApi.ApiException) exception).code;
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
        // Every path that does not return early ends here with one OK dialog.
        QmxTheme.dialog(this).setMessage(text).setPositiveButton("OK", null).show();
    }

    /**
     * Builds a vertical root with a title, a weighted scroll area for page content and the tab bar
     * beneath, then draws the tabs, starts the access check and opens the requested section.
     */
    @Override
    public void onCreate(Bundle state) {
        // QmxTheme.before is called ahead of super.onCreate, and the theme instance is created
        // right after it.
        QmxTheme.before(this);
        super.onCreate(state);
        theme = new QmxTheme(this);
        theme.window(this);
        api = new BusApi(this);
        language = AppLanguage.current(this);
        root = new LinearLayout(this);
        root.setFitsSystemWindows(true);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setTag("page");
        root.setPadding(dp(16), dp(12), dp(16), dp(10));
        label(root, w("七芒星出行", "SevenStar Travel", "SevenStar · Di chuyển"), 22);
        nav = new LinearLayout(this);
        nav.setTag("surface");
        scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area take all room left between the title and the
        // tab bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(ScrollingNavigation.wrap(this, nav));
        setContentView(root);
        // Tabs are drawn while the access flags are still cleared; loadAccess redraws them when
        // its reply arrives.
        updateTheme();
        navigation();
        loadAccess();
        // A missing section extra falls back to the route list inside showSection.
        showSection(getIntent().getStringExtra("section"));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing main screen forward with the new bottomTab
     * extra instead of stacking another one; this screen then finishes.
     */
    private void goMain(String tab) {
        startActivity(new Intent(this, MainActivity.class)
            .putExtra("bottomTab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Rebuilds the three tabs from section: the first is highlighted on the trip list, the second
     * on registrations, and the third for every other section.
     */
    private void navigation() {
        nav.removeAllViews();
        addTab(w("首页路线", "Home & routes", "Trang chủ & tuyến"), () -> goMain("home"), "trips".equals(section));
        // On a registrations page filtered to one bookingId, this tab drops the filter and shows
        // all registrations; anywhere else it returns to the main contacts tab.
        addTab(w("沟通订购", "Chat & trips", "Chat & chuyến"), () -> {
            if ("bookings".equals(section) && getIntent().hasExtra("bookingId")) {
                getIntent().removeExtra("bookingId");
                showBookings("user");
            } else goMain("contacts");
        }, "bookings".equals(section));
        addTab(w("我的", "Me", "Cá nhân"), () -> goMain("mine"),
            !("trips".equals(section) || "bookings".equals(section)));
    }

    /**
     * Tabs share the row equally through zero width and weight 1; the selected one is tagged
     * "primary" before styling and scrolled into view.
     */
    private void addTab(String text, Runnable action, boolean selected) {
        Button b = new MarqueeButton(this);
        b.setText(text);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTag(selected ? "primary" : null);
        b.setSelected(selected);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.setMargins(dp(3), dp(4), dp(3), dp(4));
        nav.addView(b, p);
        theme.style(b); ScrollingNavigation.style(b); b.setOnClickListener(v -> action.run());
        if (selected) ScrollingNavigation.reveal(b);
    }

    /**
     * Trips and the rules page need no sign-in. Every other section first calls login(), which
     * starts the sign-in screen and leaves a prompt page with a retry button. A null value opens
     * the route list.
     */
    private void showSection(String value) {
        section = value == null ? "trips" : value;
        mode = "driver".equals(section) ? "driver" : "review".equals(section) ? "review" : "user";
        navigation();
        if ("trips".equals(section)) { showTrips(); return; }
        if ("rules".equals(section)) { showRoleRules(); return; }
        if (!login()) {
            page(w("请登录后继续", "Sign in to continue", "Đăng nhập để tiếp tục"));
            button(body, w("七芒星登录", "SevenStar sign in", "Đăng nhập SevenStar"), () -> login());
            return;
        }
        if ("driver".equals(section)) showApplications(false);
        else if ("bookings".equals(section)) showBookings("user");
        else if ("points".equals(section)) showBusinessPoints();
        else if ("review".equals(section)) { page(w("正在核验管理权限", "Checking access", "Đang kiểm tra quyền")); call("/v1/fleet/access", null, data -> {
                verifiedUserId = data.optString("userId"); canReview = data.optBoolean("review"); isSuper = data.optBoolean("platformAdmin");
                if (canReview) showApplications(true); else label(body, w("当前账户没有管理权限", "No administrator access", "Không có quyền quản trị"), 16);
            }); }
        else showTrips();
    }

    /**
     * True when a session token exists; otherwise starts sign-in with code 301 and returns false
     * so the caller stops, and onActivityResult picks up from there.
     */
    private boolean login() {
        if (api.session.token() != null) return true;
        startActivityForResult(new Intent(this, AccountActivity.class), 301);
        return false;
    }

    /**
     * Clears every access flag before asking, so nothing from a previous session lingers; without
     * a token they simply stay cleared. Unlike call(), the reply is checked only against the
     * token, not generation, and it redraws the tabs.
     */
    private void loadAccess() {
        verifiedUserId = null;
        canReview = false;
        isSuper = false;
        navigation();
        String requestToken = api.session.token();
        if (requestToken == null) return;

        worker.execute(() -> {
            try {
                JSONObject data = api.requestForSession("/v1/fleet/access", null, requestToken);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Ignore answers for a session that has since changed.
                    if (!Objects.equals(requestToken, api.session.token())) return;

                    // These three values are the same ones the review section reads from its own
                    // access request.
                    verifiedUserId = data.optString("userId");
                    canReview = data.optBoolean("review");
                    isSuper = data.optBoolean("platformAdmin");
                    navigation();
                });
            } catch (Exception ignored) {
                // On failure the access flags stay cleared.
            }
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 906) {
            // A cancelled or empty route pick clears selectedRoute so the next result is not
            // applied to an old card.
            if (result == RESULT_OK && data != null) acceptRoutePoint(data);
            else selectedRoute = null;
        } else if (code == 301) {
            // After the sign-in screen returns, access is reloaded for the possibly new session
            // and pendingTrip is dropped; a successful sign-in leaves for the main screen's
            // personal tab.
            loadAccess();
            pendingTrip = null;
            if (result == RESULT_OK) goMain("mine");
        } else if (code == REQUEST_LOCATION_PICKER && result == RESULT_OK && data != null && selectedStation != null) {
            selectedStation.lat.setText(String.format(Locale.US, "%.6f", data.getDoubleExtra("lat", 0)));
            selectedStation.lng.setText(String.format(Locale.US, "%.6f", data.getDoubleExtra("lng", 0)));
            String vi = data.getStringExtra("nameVi"), zh = data.getStringExtra("nameZh");
            if (vi != null && !vi.isEmpty()) selectedStation.address.setText(vi + (zh == null || zh.isEmpty() ? "" : "\n" + zh));
            selectedStation = null;
        } else if (code == 302 && result == RESULT_OK && data != null && data.getData() != null) upload(data.getData(), uploadKind);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the theme each time the screen returns to the foreground once the root layout
        // exists.
        if (root != null) updateTheme();
    }

    @Override
    protected void onDestroy() {
        // Bumping generation before shutdown makes any reply already posted to the UI thread skip
        // its callback; shutdownNow interrupts the running task and discards queued ones.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Unknown status values are shown as they are.
     */
    private String status(String value) {
        return switch (value) {
            case "draft" -> w("草稿", "Draft", "Bản nháp");
            case "pending" -> w("待审核", "Pending", "Chờ duyệt");
            case "approved" -> w("已审核通过", "Approved", "Đã duyệt");
            case "rejected" -> w("退回修改", "Changes needed", "Cần sửa");
            case "suspended" -> w("已停用", "Suspended", "Đã tạm dừng");
            default -> value;
        };
    }

    /**
     * Multi-line trip summary: route, vehicle and seats, operating range, weekdays numbered 1
     * Monday to 7 Sunday, departures, stops and fare in VND.
     */
    private String tripText(JSONObject t) {
        return t.optString("from") + " → " + t.optString("to") + "\n"
            + t.optString("vehicleModel") + " · " + t.optString("plate") + " · "
            + t.optInt("seats") + w(" 座", " seats", " chỗ") + "\n"
            + t.optString("operatingFrom") + " ~ " + t.optString("operatingUntil") + "\n"
            + w("运营星期（1周一至7周日）：", "Days (1 Mon to 7 Sun): ", "Ngày chạy (1 T2 đến 7 CN): ") + join(t.optJSONArray("weekdays")) + "\n"
            + w("发车：", "Departures: ", "Khởi hành: ") + join(t.optJSONArray("departures")) + "\n"
            + w("停靠：", "Stops: ", "Điểm dừng: ") + join(t.optJSONArray("stops")) + "\n"
            + t.optInt("fare") + " VND";
    }

    @Override
    public void onBackPressed() {
        // From a booking form or route detail page, back returns to the route list instead of
        // leaving the screen.
        if (passengerDetail) showTrips();
        else super.onBackPressed();
    }

    // Parses a yyyy-MM-dd date into local midnight milliseconds.
    private long pickerDay(String date) {
        // Expects year, month and day separated by dashes; fewer parts or non-numeric parts throw
        // from the index or the parse.
        String[] parts = date.split("-");
        Calendar c = Calendar.getInstance();
        // clear() zeroes milliseconds and every other field, so the result is exactly local
        // midnight in the device's default zone; the month is zero-based, hence the minus one.
        c.clear();
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 0, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Fetches the approved routes once per page build and filters them locally on every keystroke,
     * so typing never sends a request.
     */
    private void showTrips() {
        section = "trips";
        navigation();
        page(w("查找乘车路线", "Find a route", "Tìm tuyến xe"));
        label(body, w("已审核路线", "Approved routes", "Tuyến đã duyệt"), 14);
        // The field starts with routeQuery so a rebuilt page keeps the last search.
        EditText search = input(body,
            w("搜索出发地、目的地或站点",
                "Search origin, destination or stop",
                "Tìm điểm đi, điểm đến hoặc điểm dừng"),
            routeQuery, false);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                search.clearFocus();
                return true;
            }
            return false;
        });
        Button clear = button(body,
            w("清空搜索", "Clear search", "Xóa tìm kiếm"),
            () -> search.setText(""));

        button(body,
            w("路线示例 · 河内 ⇄ 友谊关", "Route example · Hanoi ⇄ Friendship Pass", "Tuyến mẫu · Hà Nội ⇄ Hữu Nghị"),
            () -> showRouteTemplate(false));

        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        body.addView(results);
        label(results, w("正在加载路线…", "Loading routes…", "Đang tải tuyến…"), 15);
        // One-element holder lets the text watcher see the list once the reply sets it; until then
        // typing only updates routeQuery and the clear button.
        final JSONArray[] loaded = {null};
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                routeQuery = value.toString();
                clear.setVisibility(routeQuery.isEmpty() ? View.GONE : View.VISIBLE);
                if (loaded[0] != null) renderTrips(results, loaded[0], routeQuery);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // Clear button visibility is set here for the initial text, since the watcher fires only
        // on changes.
        clear.setVisibility(routeQuery.isEmpty() ? View.GONE : View.VISIBLE);
        call("/v1/fleet/trips", null, data -> {
            loaded[0] = data.getJSONArray("items");
            renderTrips(results, loaded[0], routeQuery);
        }, exception -> {
            // On failure the loading text is replaced by an error and a retry that rebuilds the
            // whole page.
            results.removeAllViews();
            label(results, w("路线加载失败，请检查网络后重试。",
                "Could not load routes. Check your connection and retry.",
                "Không tải được tuyến. Kiểm tra mạng rồi thử lại."), 16);
            button(results, w("重新加载", "Retry", "Thử lại"), this::showTrips);
        });
    }

    /**
     * Rebuilds the result list, keeping items that PassengerRules.matches accepts against origin,
     * destination and stops joined in one string; null entries are skipped.
     */
    private void renderTrips(LinearLayout results, JSONArray items, String query) {
        results.removeAllViews();
        int visible = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            if (t == null) continue;
            String searchable = t.optString("from") + " " + t.optString("to") + " " + join(t.optJSONArray("stops"));
            if (!PassengerRules.matches(searchable, query)) continue;
            visible++;
            LinearLayout r = card(results);
            label(r, t.optString("from") + " → " + t.optString("to"), 21);
            label(r, t.optString("vehicleModel") + " · "
                + w("车辆核载 ", "Vehicle capacity ", "Sức chứa xe ") + t.optInt("seats")
                + w(" 人", " passengers", " người")
                + " · " + t.optString("plate"), 14);
            label(r, w("始发班次：", "Origin departures: ",
                    "Giờ xuất phát: ") + join(t.optJSONArray("departures")), 17);
            // Shows defaultFare, falling back to fare when the reply lacks it; money() adds
            // thousands separators.
            label(r,
                money(t.optLong("defaultFare", t.optLong("fare")))
                    + w(" VND / 位 · 基础价", " VND / person · base fare", " VND / người · giá cơ bản"), 20);
            if (t.optBoolean("hasAdjustments")) {
                label(r, w("部分日期或班次价格不同，以确认时查询的价格为准。",
                    "Some departures have adjusted fares. Review your quote.",
                    "Một số ngày/chuyến có giá khác. Vui lòng xem báo giá."), 13);
            }
            JSONArray operations = t.optJSONArray("operations");
            if (operations != null && operations.length() > 0) {
                label(r, w("有休息或停运通知，请查看详情",
                    "Rest or suspension notice available",
                    "Có thông báo nghỉ hoặc ngừng chạy"), 14);
            }
            // Each action hides the keyboard first, since the search field may still hold focus.
            button(r,
                w("站点时间与地图", "Stop times and map", "Giờ điểm dừng và bản đồ"),
                () -> { hideKeyboard(); routeDetails(t); });
            Button choose = button(r,
                w("选择班次", "Choose departure", "Chọn chuyến"),
                () -> { hideKeyboard(); chooseTrip(t); });
            choose.setTag("primary");
            theme.style(choose);
        }
        // No items at all and items that all failed the filter get different messages.
        if (visible == 0) {
            label(results, items.length() == 0
                ? w("暂时没有可展示的路线", "No routes available yet", "Chưa có tuyến để hiển thị")
                : w("没有找到匹配的路线", "No matching routes", "Không tìm thấy tuyến phù hợp"), 20);
            label(results, items.length() == 0
                ? w("审核通过的路线会显示在这里，可以稍后刷新。",
                    "Approved routes will appear here. Please check again later.",
                    "Tuyến được duyệt sẽ xuất hiện ở đây. Hãy quay lại sau.")
                : w("试试城市名或站点名，也可以清空搜索查看全部。",
                    "Try a city or stop name, or clear the search.",
                    "Thử tên thành phố hoặc điểm dừng, hoặc xóa tìm kiếm."), 15);
        }
        // Refresh rebuilds the page and fetches again rather than re-rendering the cached list.
        button(results, w("刷新路线", "Refresh routes", "Làm mới tuyến"), this::showTrips);
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * The summary is parked in pendingTrip while sign-in is required; with a token it is cleared
     * and the booking form is built, then a contact button is appended below the form.
     */
    private void chooseTrip(JSONObject summary) {
        pendingTrip = summary;
        if (!login()) return;
        pendingTrip = null;
        bookForm(summary);
        button(body, NativeText.get(this, "联系司机"), () -> contact(summary));
    }

    private void contact(JSONObject t) {
        // The chat id joins "bus:", applicationId and routeId with colons, so each route of an
        // application has its own conversation.
        startActivity(new Intent(this, ChatActivity.class)
            .putExtra("companyId", "bus:" + t.optString("applicationId") + ":" + t.optString("routeId"))
            .putExtra("contactName", t.optString("driverName"))
            .putExtra("contactRoute", t.optString("from") + " → " + t.optString("to")));
    }

    /**
     * Weekday numbers from the trip as a set; a missing array gives an empty set.
     */
    private Set<Integer> operatingDays(JSONObject trip) {
        Set<Integer> selected = new HashSet<>();
        JSONArray a = trip.optJSONArray("weekdays");
        if (a != null) for (int i = 0; i < a.length(); i++) selected.add(a.optInt(i));
        return selected;
    }

    /**
     * Keeps each departure PassengerRules.scheduled accepts for that date at the current time,
     * then sorts as strings, which orders zero-padded HH:mm values by clock time, e.g. 06:30
     * before 13:00.
     */
    private List<String> departureTimes(JSONObject trip, String date) {
        List<String> result = new ArrayList<>();
        JSONArray source = trip.optJSONArray("departures");
        long now = System.currentTimeMillis();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                String departure = source.optString(i);
                if (PassengerRules.scheduled(date, departure,
                        trip.optString("operatingFrom"), trip.optString("operatingUntil"),
                        operatingDays(trip), now)) {
                    result.add(departure);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Tries today and each of the next 90 days and returns the first date with any remaining
     * departure; if none has one, today's date is returned.
     */
    private String firstTravelDate(JSONObject trip) {
        long now = System.currentTimeMillis();
        for (int offset = 0; offset <= 90; offset++) {
            // The long literal keeps the multiplication in 64 bits; 90 days is 7,776,000,000 ms,
            // beyond int range.
            String date = PassengerRules.date(now + offset * 86_400_000L);
            if (!departureTimes(trip, date).isEmpty()) return date;
        }
        return PassengerRules.date(now);
    }

    /**
     * Sets or clears the field's error and returns the check result, so chained validations stop
     * at the first invalid field, which also takes focus.
     */
    private boolean required(EditText field, boolean valid, String description) {
        if (valid) { field.setError(null); return true; }
        field.setError(description); field.requestFocus(); return false;
    }

    private void bookForm(JSONObject trip) {
        page(w("确认行程与费用", "Confirm journey and fare", "Xác nhận chuyến và giá"));
        // Set after page(), which would otherwise reset it.
        passengerDetail = true;
        button(body, w("返回路线列表", "Back to routes", "Về danh sách tuyến"), this::showTrips);
        label(body, trip.optString("from") + " → " + trip.optString("to"), 22);
        notices(trip);
        label(body, w("1 · 选择日期和始发班次（越南时间 UTC+7）",
                "1 · Choose date and origin departure (Vietnam UTC+7)",
                "1 · Chọn ngày và giờ xuất phát (giờ Việt Nam UTC+7)"), 17);
        EditText date = input(body, w("乘车日期 · 点击选择", "Travel date · tap to choose",
                "Ngày đi · chạm để chọn"), firstTravelDate(trip), false);
        EditText time = input(body, w("始发班次 · 点击选择", "Origin departure · tap to choose",
                "Giờ xuất phát · chạm để chọn"), "", false);
        TextView scheduleHint = label(body, "", 14);
        // Date and time fields are not focusable, so a tap opens the pickers below instead of the
        // keyboard.
        date.setFocusable(false); time.setFocusable(false);
        // Recomputes the departures for the chosen date, selects the earliest, disables the time
        // field when there is none and updates the hint to match.
        Runnable refreshDepartures = () -> {
            List<String> values = departureTimes(trip, value(date));
            time.setText(values.isEmpty() ? "" : values.get(0));
            time.setEnabled(!values.isEmpty());
            scheduleHint.setText(w(
                    values.isEmpty() ? "当天暂无可选班次，请选择其他日期。" : "仅显示尚未发车的班次；停运和余座以提交时核验为准。",
                    values.isEmpty() ? "No departure on this date. Choose another date." : "Only upcoming departures shown. Pauses and available seats are checked when submitting.",
                    values.isEmpty() ? "Không có chuyến ngày này. Hãy chọn ngày khác." : "Chỉ hiện chuyến chưa khởi hành. Lịch nghỉ và chỗ trống được kiểm tra khi gửi."));
        };
        refreshDepartures.run();
        date.setOnClickListener(ignored -> {
            Calendar calendar = Calendar.getInstance(PassengerRules.ZONE);
            // Seeds the picker from noon on the current date field when PassengerRules.departure
            // gives a positive value; otherwise it opens at the current day in that zone.
            long currentDeparture = PassengerRules.departure(value(date), "12:00");
            if (currentDeparture > 0) calendar.setTimeInMillis(currentDeparture);
            DatePickerDialog picker = new DatePickerDialog(QmxTheme.dialogContext(this), (picked, y, m, d) -> {
                date.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d));
                date.setError(null); time.setError(null); refreshDepartures.run();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            long now = System.currentTimeMillis();
            // The selectable range is today through 90 days ahead, the same window firstTravelDate
            // searches; pickerDay turns each bound into local midnight.
            picker.getDatePicker().setMinDate(pickerDay(PassengerRules.date(now)));
            picker.getDatePicker().setMaxDate(pickerDay(PassengerRules.date(now + 90 * 86_400_000L)));
            picker.show(); QmxTheme.decorate(picker);
        });
        time.setOnClickListener(ignored -> {
            List<String> values = departureTimes(trip, value(date));
            // With no departures left the dialog is skipped and the field and hint are refreshed
            // instead.
            if (values.isEmpty()) { refreshDepartures.run(); return; }
            String[] options = values.toArray(new String[0]);
            QmxTheme.dialog(this).setTitle(w("选择始发班次", "Choose origin departure", "Chọn giờ xuất phát"))
                .setItems(options, (dialog, which) -> { time.setText(options[which]); time.setError(null); }).show();
        });
        label(body, w("2 · 填写乘车信息", "2 · Passenger details", "2 · Thông tin hành khách"), 17);
        EditText seats = input(body, w("乘车人数（1–10）", "Passengers (1–10)", "Số người (1–10)"), "1", true);
        EditText name = input(body, w("乘客姓名", "Passenger name", "Tên hành khách"), "", false);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        EditText phone = input(body, w("联系电话 · 可含国家区号", "Contact phone · country code accepted", "Điện thoại · có thể thêm mã quốc gia"), "", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // Created with an empty action because its real listener needs the controls array, which
        // includes this button itself.
        Button submit = button(body, w("查看费用与到站时间", "Review fare and stop times", "Xem giá và giờ đến điểm dừng"), () -> {});
        submit.setTag("primary"); theme.style(submit);
        String originalSubmitText = submit.getText().toString();
        View[] controls = new View[]{date, time, seats, name, phone, submit};
        // Re-enables everything, restores the label and re-derives whether the time field should
        // be usable for the current date.
        Runnable unlock = () -> {
            for (View control : controls) control.setEnabled(true);
            submit.setText(originalSubmitText);
            time.setEnabled(!departureTimes(trip, value(date)).isEmpty());
        };
        submit.setOnClickListener(ignored -> {
            // The chosen time must still be in the live list, so a departure that has passed since
            // it was picked fails here.
            if (!required(time, departureTimes(trip, value(date)).contains(value(time)),
                    w("请选择有班次的日期及尚未发车的时间", "Choose a date and upcoming departure", "Chọn ngày có chuyến chưa khởi hành"))) return;
            // number() returns 0 for non-numeric text, so such input fails the 1 to 10 range.
            if (!required(seats, number(seats) >= 1 && number(seats) <= 10,
                    w("请输入1至10人", "Enter 1 to 10 passengers", "Nhập từ 1 đến 10 người"))) return;
            if (!required(name, !value(name).isEmpty() && value(name).length() <= 80,
                    w("请填写乘客姓名", "Enter passenger name", "Nhập tên hành khách"))) return;
            if (!required(phone, PassengerRules.validPhone(value(phone)),
                    w("请输入8至15位号码，可在开头加 +", "Use 8–15 digits, optionally starting with +", "Nhập 8–15 chữ số, có thể bắt đầu bằng +"))) return;
            hideKeyboard();
            // All inputs and the button stay disabled until the quote flow ends, so no second
            // request can go out with edited values.
            for (View control : controls) control.setEnabled(false);
            submit.setText(w("正在查询费用…", "Getting fare…", "Đang lấy giá…"));
            // Failure handler shared by the quote and the booking: unlock first, then show the
            // mapped message.
            Consumer<Exception> failed = problem -> { unlock.run(); error(problem); };
            try {
                // getString and getInt throw when the trip lacks its ids or revision, and the
                // catch below unlocks through failed.
                JSONObject booking = new JSONObject().put("applicationId", trip.getString("applicationId"))
                        .put("routeId", trip.getString("routeId"))
                        .put("revision", trip.getInt("revision"))
                        .put("date", value(date)).put("time", value(time))
                        .put("seats", number(seats)).put("name", value(name))
                        .put("phone", PassengerRules.phone(value(phone)));
                // The quote request shares the same failure handler; its success handler is a
                // BookFormDone built with this form's booking, trip and controls.
                call("/v1/fleet/quote", booking, new BookFormDone(this, booking, trip, submit, failed, unlock), failed);
            } catch (Exception e) { failed.accept(e); }
        });
    }

    /**
     * Copies the quote's fareVersion and fare into the booking so the registration carries the
     * price shown, then builds a summary. The total is fare times seats: 250000 VND for 3 people
     * shows 750,000 VND.
     */
    void confirmQuote(JSONObject booking, JSONObject trip, Button submit,
            Consumer<Exception> failed, Runnable unlock, JSONObject quote) throws Exception {
        JSONObject accepted = quote.getJSONObject("quote");
        booking.put("fareVersion", accepted.getInt("fareVersion"));
        booking.put("quotedFare", accepted.getLong("fare"));
        StringBuilder message = new StringBuilder(trip.optString("from") + " → " + trip.optString("to"))
                .append("\n").append(booking.getString("date")).append(" ").append(booking.getString("time")).append(" (UTC+7)")
                .append("\n").append(booking.getString("name")).append(" · ").append(booking.getString("phone"))
                .append("\n").append(money(accepted.getLong("fare"))).append(" VND × ").append(booking.getInt("seats"))
                .append("\n").append(w("合计：", "Total: ", "Tổng: ")).append(money(accepted.getLong("fare") * booking.getInt("seats"))).append(" VND")
                .append("\n").append(accepted.optString("fareNote"));
        // Per-stop times are optional and shown in Vietnam time through localTime.
        JSONArray stops = accepted.optJSONArray("stationSchedule");
        if (stops != null) for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.getJSONObject(i);
            message.append("\n\n").append(stop.getString("name")).append("\n")
                    .append(localTime(stop.getString("arrival"))).append(" → ").append(localTime(stop.getString("departure")));
        }
        message.append("\n\n").append(w("站点时间为司机预计。确认后提交乘车登记，不代表已购票。",
                "Stop times are driver estimates. Confirmation creates a registration, not a purchased ticket.",
                "Giờ dừng do tài xế ước tính. Xác nhận tạo đăng ký, không phải vé đã mua."));
        // The dismiss listener also fires after the positive button; the flag stops it from
        // unlocking the form while the registration is being sent.
        boolean[] confirmed = {false};
        AlertDialog dialog = QmxTheme.dialog(this).setTitle(w("确认费用", "Confirm fare", "Xác nhận giá"))
                .setMessage(message.toString())
                .setPositiveButton(w("确认并登记", "Confirm registration", "Xác nhận đăng ký"), new BookFormClickListener(this, confirmed, submit, booking, failed))
                .setNegativeButton(w("返回修改", "Edit", "Sửa"), null).create();
        dialog.setOnDismissListener(closed -> { if (!confirmed[0]) unlock.run(); });
        dialog.show(); QmxTheme.decorate(dialog);
    }

    void submitBooking(boolean[] confirmed, Button submit, JSONObject booking,
            Consumer<Exception> failed, DialogInterface d, int which) {
        confirmed[0] = true;
        submit.setText(w("正在提交登记…", "Submitting…", "Đang gửi đăng ký…"));
        try {
            // The same booking reuses its stored request id, so a retry is not registered twice.
            String key = booking.toString();
            // The key is the booking's full JSON text, including fare version and quoted fare, so
            // any change of date, time, seats, name, phone or price gives a new key and a new
            // request id.
            SharedPreferences prefs = getSharedPreferences("fleet_pending", MODE_PRIVATE);
            String requestId = prefs.getString(key, null);
            // commit writes synchronously; if it fails, IOException is thrown and no request is
            // sent without a stored id.
            if (requestId == null) { requestId = UUID.randomUUID().toString(); if (!prefs.edit().putString(key, requestId).commit()) throw new IOException(); }
            booking.put("requestId", requestId);
            call("/v1/fleet/bookings", booking, result -> {
                Toast.makeText(this, w("乘车登记已提交，可在沟通订购中查看", "Registration submitted. View it in Chat & trips.",
                        "Đã gửi đăng ký. Xem tại Chat & chuyến."), Toast.LENGTH_LONG).show();
                // Dropping bookingId makes the registrations page list everything instead of a
                // single record.
                getIntent().removeExtra("bookingId"); showBookings("user");
            }, failed);
        } catch (Exception e) { failed.accept(e); }
    }

    /**
     * scope is "user", "driver" or "admin" and goes into the query; only the user scope marks the
     * section and offers the contacts shortcut.
     */
    private void showBookings(String scope) {
        if ("user".equals(scope)) {
            section = "bookings";
            navigation();
        }
        page(w("乘车登记", "Registrations", "Đăng ký"));
        if ("user".equals(scope)) {
            button(body, NativeText.get(this, "出行联系人"), () -> goMain("contacts"));
        }
        // Only the user scope honours a bookingId extra, showing just that record plus a button
        // that clears the filter.
        String selected = "user".equals(scope) ? getIntent().getStringExtra("bookingId") : null;
        if (selected != null) {
            button(body, w("查看全部登记", "All registrations", "Tất cả đăng ký"), () -> {
                getIntent().removeExtra("bookingId");
                showBookings(scope);
            });
        }
        TextView loading = label(body, w("正在加载登记…", "Loading registrations…", "Đang tải đăng ký…"), 15);
        call("/v1/fleet/bookings?scope=" + scope, null, data -> {
            loading.setVisibility(View.GONE);
            JSONArray items = data.getJSONArray("items");
            int shown = 0;
            // Newest registrations first.
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject booking = items.getJSONObject(i);
                if (selected != null && !selected.equals(booking.optString("id"))) continue;
                shown++;
                // Any status other than "registered" is labelled as a test registration.
                String status = "registered".equals(booking.optString("status"))
                        ? w("已登记", "Registered", "Đã đăng ký")
                        : w("测试登记", "Test registration", "Đăng ký thử");
                label(body, booking.optString("date") + " " + booking.optString("time") + "\n"
                        + booking.optString("from") + " → " + booking.optString("to") + "\n"
                        + booking.optString("name") + " · " + booking.optString("phone") + "\n"
                        + booking.optInt("seats") + w(" 人 · ", " passengers · ", " người · ") + status, 15);
                label(body, w("登记价格：", "Registered price: ", "Giá đã đăng ký: ") + money(booking.optLong("fare"))
                        + " VND · " + w("合计 ", "Total ", "Tổng ") + money(booking.optLong("total")) + " VND", 16);
                JSONArray stops = booking.optJSONArray("stationSchedule");
                if (stops != null) for (int j = 0; j < stops.length(); j++) {
                    JSONObject stop = stops.getJSONObject(j);
                    label(body, stop.optString("name") + "\n" + localTime(stop.optString("arrival")) + " → "
                            + localTime(stop.optString("departure")), 14);
                }
                notices(booking);
                // Completion state and actions follow each record; the rating button appears only
                // outside admin scope and when the server marks the record eligible.
                completionActions(booking, scope);
                if (!"admin".equals(scope) && booking.optBoolean("ratingEligible")) {
                    button(body, NativeText.get(this, "出行评价"),
                            () -> startActivity(new Intent(this, RewardsActivity.class)
                                    .putExtra("bookingId", booking.optString("id"))));
                }
            }
            // An empty result, including a bookingId that matched nothing, shows a placeholder.
            if (shown == 0) {
                label(body, w("暂无可查看的登记", "No registration available", "Không có đăng ký để xem"), 16);
                if ("user".equals(scope)) {
                    button(body, w("去查找路线", "Find a route", "Tìm tuyến"), this::showTrips);
                }
            }
        }, e -> {
            // The loading label becomes the error text, and a retry reruns this page with the same
            // scope.
            loading.setText(w("登记加载失败，已有登记不会因此丢失。",
                    "Could not load registrations. Your saved records are kept.",
                    "Không tải được đăng ký. Hồ sơ đã lưu vẫn được giữ."));
            button(body, w("重试", "Retry", "Thử lại"), () -> showBookings(scope));
        });
    }

    /**
     * Lists applications for the applicant or, with review set, the review queue; a status filter
     * with counts sits above the list, which renderApplications rebuilds on each selection.
     */
    private void showApplications(boolean review) {
        page(review
                ? w("大巴管理中心", "Bus administration", "Quản trị xe")
                : w("申请认证", "Apply for verification", "Đăng ký xác minh"));
        // Opens the rules page as a new instance of this screen.
        button(body,w("身份说明","Account guide","Hướng dẫn tài khoản"), () -> startActivity(new Intent(this,FleetActivity.class).putExtra("section","rules")));
        LinearLayout shortcuts = card(body);
        if (!review){
            button(shortcuts, w("姓名与证件认证","Name and document verification","Xác minh tên và giấy tờ"), () -> editApplication(null));
            button(shortcuts, w("人车证件审核","Driver and vehicle verification","Xác minh người, xe và giấy tờ"), () -> editApplication(null,false));
            button(shortcuts, w("查看乘车路线","Find routes","Tìm tuyến xe"), this::showTrips);
        }else{
            button(shortcuts, w("查看乘车登记与行程核实","Registrations and trip verification","Đăng ký và xác minh chuyến"), () -> showBookings("admin"));
            if(isSuper) button(shortcuts, w("分配 / 撤销管理员","Assign / revoke administrator","Cấp / thu hồi quyền quản trị"), this::showAdmins);
        }
        TextView loading = label(body, w("正在加载资料…","Loading applications…","Đang tải hồ sơ…"),15);
        call("/v1/fleet/applications"+(review?"?review=1":""), null, data -> {
            loading.setVisibility(View.GONE);
            JSONArray items = data.getJSONArray("items");
            if(!review){
                boolean approved=false;
                // Any approved vehicle application, not an identity one, unlocks the driver
                // registration and pause shortcuts.
                for(int i=0;i<items.length();i++) if("approved".equals(items.getJSONObject(i).optString("status")) && !identity(items.getJSONObject(i))) approved=true;
                if(approved) button(shortcuts, w("我的乘客登记","My passenger registrations","Đăng ký hành khách của tôi"), ()->showBookings("driver"));
                if(approved) button(shortcuts, w("休息 / 停运 / 开工安排","Rest / suspension / resumption","Nghỉ / ngừng / chạy lại"), this::showOperations);
            }
            // An applicant with no applications sees a prompt and no filter.
            if(!review && items.length()==0){
                label(body,w("尚未提交申请，填写资料后可提交审核。","No application submitted. Complete your details to apply.","Chưa gửi hồ sơ. Điền thông tin để đăng ký."),16);
                return;
            }
            // Counts per filter index 0 to 4 as RoleRules.matches classifies each status; the
            // labels then read like "Pending (3)".
            int[] counts=new int[5];
            for(int i=0;i<items.length();i++) for(int f=0;f<5;f++) if(RoleRules.matches(items.getJSONObject(i).optString("status"),f)) counts[f]++;
            String[] labels = {w("全部","All","Tất cả"), w("待完善","Needs changes","Cần hoàn thiện"), w("待审核","Pending","Chờ duyệt"), w("已通过","Approved","Đã duyệt"), w("已停用","Suspended","Đã tạm dừng")};
            for(int f=0;f<labels.length;f++) labels[f]=labels[f]+" ("+counts[f]+")";
            label(body, w("按资料状态查看","Filter by status","Lọc theo trạng thái"), 14);
            Spinner filter = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            filter.setAdapter(adapter);
            body.addView(filter, new LinearLayout.LayoutParams(-1,dp(52)));
            LinearLayout list = new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);body.addView(list);
            filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
                    // The selected view may be null; when present it is restyled to match the
                    // theme.
                    if(v != null) theme.style(v);
                    renderApplications(list,items,review,position);
                }
                @Override public void onNothingSelected(AdapterView<?> p) { }
            });
            // Reviewers start on the "pending" filter, applicants on "all".
            filter.setSelection(review?2:0);
            // Renders right away with the initial filter; the spinner's own selection callback
            // renders the list again if it fires.
            renderApplications(list,items,review,review?2:0);
        }, e -> {
            loading.setText(w("资料加载失败，请重试。","Could not load applications. Retry.","Không tải được hồ sơ. Hãy thử lại."));
            button(body,w("重新加载","Retry","Thử lại"), () -> showApplications(review));
        });
    }

    /**
     * Shows items newest first for the chosen filter, skipping entries without a profile, and adds
     * reviewer or applicant actions to each card.
     */
    private void renderApplications(LinearLayout list, JSONArray items, boolean review, int filter){
        list.removeAllViews();
        int shown=0;
        for(int i=items.length()-1;i>=0;i--){
            JSONObject a=items.optJSONObject(i); if(a==null || !RoleRules.matches(a.optString("status"),filter)) continue;
            JSONObject p=a.optJSONObject("profile"); if(p==null) continue;
            shown++;LinearLayout row=card(list);String status=a.optString("status");
            label(row,identity(a)?w("司机身份认证","Driver identity","Xác minh tài xế")+" · "+p.optString("realName"):p.optString("plate",w("未填写车牌","Plate not entered","Chưa nhập biển số"))+" · "+p.optString("vehicleModel"),20);
            label(row,status(status)+" · "+a.optString("displayName"),16);
            if(a.optJSONObject("review")!=null&&!a.optJSONObject("review").optString("note").isEmpty()) label(row,w("审核说明：","Review note: ","Ghi chú duyệt: ")+a.optJSONObject("review").optString("note"),14);
            label(row,identity(a)?w("这里只审核姓名和证件；车辆、路线单独设置。","Name and documents only; configure vehicles and routes separately.","Chỉ xét tên và giấy tờ; cài đặt xe và tuyến riêng."):applicationHint(status),14);
            if(review){
                // A reviewer's own application still opens, but its button says another reviewer
                // is needed; reviewApplication enforces the same rule.
                boolean own=verifiedUserId!=null&&verifiedUserId.equals(a.optString("owner"));
                button(row,own?w("查看本人资料 · 由其他管理员审核","View own details · Another reviewer required","Xem hồ sơ của mình · Cần quản trị viên khác duyệt"):w("查看资料与处理","View and process","Xem và xử lý"),()->reviewApplication(a));
            }else{
                // Identity applications have no routes or schedule, so these buttons and the fare
                // button apply only to vehicle applications.
                if(!identity(a)){button(row,w("路线管理","Manage routes","Quản lý tuyến"),()->manageApplication(a,"routes"));button(row,w("运营安排","Operating schedule","Lịch hoạt động"),()->manageApplication(a,"schedule"));}
                if("approved".equals(status) && !identity(a)) button(row,w("调整费用 · 保留资料审核状态","Adjust fares · Keep review status","Sửa giá · Giữ trạng thái duyệt"),()->showFares(a));
                // The edit button label depends on type and status; every variant opens
                // editApplication, which sends identity applications to the identity editor.
                button(row,identity(a)?w("修改姓名与证件","Edit name and documents","Sửa tên và giấy tờ"):"pending".equals(status)?w("修改并重新送审","Edit and resubmit","Sửa và gửi duyệt lại"):"approved".equals(status)?w("修改人车证件","Edit driver and vehicle documents","Sửa giấy tờ người và xe"):w("继续完善资料","Complete details","Hoàn thiện hồ sơ"),()->editApplication(a));
            }
        }
        if(shown==0) label(list,w("此状态下暂无资料，可切换上方筛选。","No applications in this status. Change the filter above.","Không có hồ sơ ở trạng thái này. Đổi bộ lọc phía trên."),16);
    }

    /**
     * Unknown statuses, "draft" included, get the draft hint.
     */
    private String applicationHint(String status){
        switch(status){case "pending":return w("已提交，等待管理员审核。修改后需要重新送审。","Submitted for review. Changes require resubmission.","Đã gửi, đang chờ duyệt. Sửa hồ sơ cần gửi duyệt lại.");case "approved":return w("审核已通过；仅在证件有效、运营日期有效且未停运时接受登记。修改车辆或路线资料后需重新审核。","Approved; registrations require valid documents, operating dates and no pause. Editing vehicle or route details requires review again.","Đã duyệt; chỉ nhận đăng ký khi giấy tờ, lịch hoạt động hợp lệ và không nghỉ. Sửa hồ sơ xe hoặc tuyến cần duyệt lại.");case "suspended":return w("资料已停用，线路不展示。请按审核说明修改送审，开工操作不能解除管理员停用。","Suspended and hidden. Address the review note and resubmit; resumption cannot override suspension.","Đã tạm dừng và ẩn tuyến. Sửa theo ghi chú rồi gửi duyệt; chạy lại không bỏ được lệnh đình chỉ.");case "rejected":return w("请按审核说明补充资料，再提交审核。","Address the review note, then resubmit.","Bổ sung theo ghi chú rồi gửi duyệt lại.");default:return w("草稿尚未提交。补齐资料后提交审核。","This draft has not been submitted. Complete your details and submit for review.","Bản nháp chưa được gửi. Hoàn thiện hồ sơ rồi gửi xét duyệt.");}
    }

    /**
     * Appends a card with a title and body text to the page.
     */
    private void roleNote(String title, String text){
        LinearLayout c=card(body);
        label(c,title,19);
        label(c,text,15);
    }

    /**
     * Two fixed notes, then, with a session, two requests whose errors are ignored: the
     * applications list adds the driver guide if any status counts as submitted, and the access
     * reply adds administrator notes. The single worker runs them in this order, so the driver
     * guide appears first.
     */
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
        if (api.session.token() == null) return;
        call("/v1/fleet/applications", null, d -> {
            JSONArray items = d.getJSONArray("items");
            boolean submitted = false;
            for (int i = 0; i < items.length(); i++)
                submitted |= RoleRules.submitted(items.getJSONObject(i).optString("status"));
            if (submitted) driverGuide();
        }, e -> {});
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
     * Parses a UTC timestamp with milliseconds and a trailing Z and prints it in Vietnam time,
     * UTC+7, so 01:30:00.000Z reads 08:30 that day. Any other shape, such as one without
     * milliseconds, is returned unchanged.
     */
    private String localTime(String iso) {
        try {
            SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            p.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat o = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); o.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh")); return o.format(p.parse(iso));
        } catch (Exception e) { return iso; }
    }

    /**
     * Input showing yyyy-MM-dd'T'HH:mm in Vietnam time. A tap opens a date picker and then a time
     * picker, and the field gets the combined value with seconds set to 0. Text that fails to
     * parse leaves the pickers at the current time.
     */
    private EditText dateTime(String name, long initial) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US); f.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        EditText e = input(body, name, f.format(new Date(initial)), false); e.setFocusable(false);
        e.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
            try { c.setTime(f.parse(value(e))); } catch (Exception ignored) {}
            DatePickerDialog d = new DatePickerDialog(QmxTheme.dialogContext(this), (dp, y, m, day) -> {
                TimePickerDialog tp = new TimePickerDialog(QmxTheme.dialogContext(this), (picker, h, min) -> { c.set(y, m, day, h, min, 0); e.setText(f.format(c.getTime())); }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true); tp.show(); QmxTheme.decorate(tp); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); d.show(); QmxTheme.decorate(d);
        }); return e;
    }

    /**
     * "rest" is driver rest and any other kind a vehicle suspension; a cancelled entry shows only
     * its start, and a non-null resumedAt adds the resume time and note.
     */
    private String operationText(JSONObject r) {
        String kind = r.optString("kind").equals("rest") ? w("司机休息（本人所有车辆）", "Driver rest (all own vehicles)", "Tài xế nghỉ (tất cả xe của mình)") : w("车辆停运", "Vehicle suspension", "Xe tạm ngừng");
        return kind + (r.optBoolean("cancelled") ? w(" · 已撤销", " · Cancelled", " · Đã hủy") : "") + "\n" + localTime(r.optString("start")) + (r.optBoolean("cancelled") ? "" : " ~ " + localTime(r.optString("end"))) + " (UTC+7)\n" + r.optString("note") + (r.has("resumedAt") && !r.isNull("resumedAt") ? "\n" + w("开工/撤销停运：", "Resume/cancel pause: ", "Chạy lại/hủy tạm ngừng: ") + localTime(r.optString("resumedAt")) + "\n" + r.optString("resumeNote") : "");
    }

    private void notices(JSONObject app) {
        // serviceStatus wins over operatingStatus; when it is "paused", a notice that
        // registrations are paused goes above the list.
        if (app.optString("serviceStatus", app.optString("operatingStatus")).equals("paused"))
            label(body, w("该时段休息或停运，暂停接受登记；原登记保留，请查看通知。",
                    "Rest or suspension: registrations are paused. Existing records are kept; see notices.",
                    "Đang nghỉ hoặc tạm ngừng, không nhận đăng ký mới. Đăng ký cũ được giữ; xem thông báo."), 16);
        // Prefers a "notices" array and falls back to "operations".
        JSONArray rows = app.optJSONArray("notices"); if (rows == null) rows = app.optJSONArray("operations");
        if (rows != null) for (int i = 0; i < rows.length(); i++) label(body, operationText(rows.optJSONObject(i)), 14);
    }

    /**
     * Two requests in order: approved vehicle applications get rest and suspension buttons under
     * their plate, then pauses are listed newest first.
     */
    private void showOperations() {
        page(w("休息、提前停运与开工", "Rest, suspension and resumption", "Nghỉ, tạm ngừng và chạy lại"));
        label(body, w("所有时间为越南时间 UTC+7。休息适用于本人所有车辆；停运仅影响所选车辆。到期自动恢复，重叠安排必须全部结束。开工不能解除管理员停用。",
                "All times are Vietnam time UTC+7. Rest covers all your vehicles; suspension covers the selected vehicle. Service resumes when all overlapping pauses end. Resuming cannot override administrator suspension.",
                "Giờ Việt Nam UTC+7. Nghỉ áp dụng mọi xe của bạn; tạm ngừng áp dụng xe đã chọn. Tự chạy lại khi mọi lịch nghỉ trùng nhau kết thúc. Không thể bỏ lệnh đình chỉ của quản trị viên."), 14);
        call("/v1/fleet/applications", null, d -> { JSONArray items = d.getJSONArray("items"); for (int i = 0; i < items.length(); i++) { JSONObject a = items.getJSONObject(i); if (a.optString("status").equals("approved") && !identity(a)) {
            label(body, a.getJSONObject("profile").optString("plate"), 16);
            button(body, w("安排休息", "Schedule rest", "Lên lịch nghỉ"), () -> operationForm(a, "rest"));
            button(body, w("提前发布停运", "Announce suspension", "Báo trước tạm ngừng"), () -> operationForm(a, "suspend"));
        }}});
        // end and serverTime are compared as strings, which orders same-format ISO timestamps
        // correctly; only pauses ending after the server's clock get the early-resume button.
        call("/v1/fleet/operations", null, d -> { JSONArray rows = d.getJSONArray("items"); for (int i = rows.length() - 1; i >= 0; i--) { JSONObject r = rows.getJSONObject(i); label(body, operationText(r), 15); if (r.optString("end").compareTo(d.optString("serverTime")) > 0) button(body, w("提前开工 / 撤销未来停运", "Resume early / cancel future pause", "Chạy lại sớm / hủy lịch ngừng"), () -> resumeForm(r)); }});
    }

    private void operationForm(JSONObject app, String kind) {
        page(kind.equals("rest") ? w("安排司机休息", "Schedule driver rest", "Lên lịch tài xế nghỉ") : w("安排车辆停运", "Schedule vehicle suspension", "Lên lịch xe tạm ngừng"));
        // The id is made once per opened form; start defaults to one hour ahead and end to one day
        // ahead, both formatted in Vietnam time by dateTime.
        String id = UUID.randomUUID().toString(); EditText start = dateTime(w("开始时间（点击选择，UTC+7）", "Start (tap to select, UTC+7)", "Bắt đầu (chạm để chọn, UTC+7)"), System.currentTimeMillis() + 3600000L); CheckBox immediate = new CheckBox(this); immediate.setText(w("立即开始", "Start now", "Bắt đầu ngay")); body.addView(immediate); EditText end = dateTime(w("结束 / 预计开工时间（UTC+7）", "End / expected resumption (UTC+7)", "Kết thúc / dự kiến chạy lại (UTC+7)"), System.currentTimeMillis() + 86400000L); EditText note = input(body, w("向乘客公开的说明（不要填写证件号码）", "Public passenger notice (no document numbers)", "Thông báo công khai (không ghi số giấy tờ)"), "", false);
        button(body, w("预览并发布通知", "Preview and publish notice", "Xem trước và đăng thông báo"), new OperationFormTask(this, id, app, kind, start, end, immediate, note));
    }

    void previewOperation(String id, JSONObject app, String kind, EditText start,
            EditText end, CheckBox immediate, EditText note) {
        // Sends the form to the preview endpoint, which returns how many registrations the pause
        // touches, n. Publishing reuses the same body with confirmAffected set to n; error() maps
        // AFFECTED_BOOKINGS_CONFIRM_REQUIRED to a request to preview again. Success returns to the
        // operations page.
        try { JSONObject b = new JSONObject().put("id", id).put("applicationId", app.getString("id")).put("kind", kind).put("start", value(start)).put("end", value(end)).put("immediate", immediate.isChecked()).put("note", value(note)); call("/v1/fleet/operations/preview", b, preview -> { int n = preview.getInt("affectedBookings"); QmxTheme.dialog(this).setMessage(w("影响已有登记 ", "Affected registrations: ", "Đăng ký bị ảnh hưởng: ") + n + w(" 条。通知将在用户端展示，原登记保留。确认发布？", ". The notice will appear in Passenger; existing records are kept. Publish?", ". Thông báo hiện ở phía hành khách; giữ đăng ký cũ. Đăng?")).setPositiveButton(w("发布", "Publish", "Đăng"), (d, which) -> { try { b.put("confirmAffected", n); call("/v1/fleet/operations", b, r -> showOperations()); } catch (Exception ex) { error(ex); } }).setNegativeButton(w("返回修改", "Edit", "Sửa"), null).show(); }); } catch (Exception e) { error(e); }
    }

    /**
     * Immediate is pre-checked; the pause's version and a request id made once per form go with
     * the chosen time and note, and success reloads the operations page.
     */
    private void resumeForm(JSONObject o) {
        page(w("开工通知", "Resumption notice", "Thông báo chạy lại"));
        label(body, operationText(o), 15);
        EditText at = dateTime(w("开工时间（UTC+7）", "Resume at (UTC+7)", "Giờ chạy lại (UTC+7)"), System.currentTimeMillis() + 3_600_000L);
        CheckBox immediate = new CheckBox(this);
        immediate.setText(w("立即开工 / 撤销未来安排", "Resume now / cancel future pause", "Chạy lại ngay / hủy lịch nghỉ"));
        immediate.setChecked(true);
        body.addView(immediate);
        EditText note = input(body, w("公开开工说明", "Public resumption notice", "Thông báo chạy lại công khai"), "", false);
        String requestId = UUID.randomUUID().toString();
        button(body, w("发布开工通知", "Publish resumption", "Đăng thông báo chạy lại"), () -> {
            try {
                JSONObject b = new JSONObject().put("id", o.getString("id")).put("version", o.getInt("version"))
                    .put("requestId", requestId).put("at", value(at)).put("immediate", immediate.isChecked())
                    .put("note", value(note));
                call("/v1/fleet/operations/resume", b, result -> showOperations());
            } catch (Exception e) { error(e); }
        });
    }

    /**
     * Unknown or empty statuses read as not yet confirmed.
     */
    private String completionStatus(String status) {
        switch (status) {
            case "awaiting_other_party": return w("等待另一方确认完成", "Waiting for the other party", "Chờ bên còn lại xác nhận");
            case "pending_review": return w("双方已确认，待管理员核实", "Both confirmed; awaiting review", "Hai bên đã xác nhận, chờ duyệt");
            case "verified": return w("已核实完成 · 测试记录不入账", "Verified completion · test excluded from points", "Đã xác minh hoàn thành · thử nghiệm không cộng điểm");
            case "rejected": return w("核实未通过", "Verification rejected", "Xác minh không đạt");
            default: return w("尚未确认完成", "Completion not confirmed", "Chưa xác nhận hoàn thành");
        }
    }

    /**
     * Shows completion status and any review note, then the actions for the scope: admins verify,
     * while passengers and drivers confirm their own side.
     */
    private void completionActions(JSONObject b, String scope) {
        JSONObject c = b.optJSONObject("completion");
        label(body, completionStatus(c == null ? "" : c.optString("status")), 14);
        if (c != null && c.optJSONObject("review") != null)
            label(body, c.optJSONObject("review").optString("note"), 14);
        if (scope.equals("admin")) {
            // Admins may act only when RoleRules.reviewOther passes for both the passenger and the
            // driver, so a trip they took part in stays read-only.
            if (!RoleRules.reviewOther(canReview, verifiedUserId, b.optString("userId"))
                || !RoleRules.reviewOther(canReview, verifiedUserId, b.optString("driverId"))) {
                label(body, w("本人参与的行程或权限未核验，不能在此审核。",
                    "Trips you participate in, or unverified access, cannot be reviewed here.",
                    "Không duyệt chuyến mình tham gia hoặc khi chưa xác minh quyền."), 14);
                return;
            }
            // Verification is offered only while both sides have confirmed and the record waits
            // for review.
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
                // A successful confirmation reloads the list in the same scope.
                try { call("/v1/fleet/completions", new JSONObject().put("bookingId", b.getString("id")), result -> showBookings(scope)); }
                catch (Exception e) { error(e); }
            }).setNegativeButton(w("取消", "Cancel", "Hủy"), null).show());
    }

    /**
     * Shows the trip and a note field, then one button per decision; each lambda captures its own
     * loop value, so the two buttons send different decisions.
     */
    private void reviewCompletion(JSONObject b) {
        page(w("核实完成", "Verify completion", "Xác minh hoàn thành"));
        label(body, b.optString("plate") + " · " + b.optString("date") + " " + b.optString("time")
            + "\n" + b.optString("from") + " → " + b.optString("to"), 16);
        label(body, w("核对真实运营和乘车证据后再通过。本人参与的行程不能自行审核；测试核实仅保存业务记录。",
            "Verify actual operation and ride evidence. You cannot review trips you participated in. Test verification only saves a business record.",
            "Kiểm tra bằng chứng chạy xe và đi xe thực tế. Không tự duyệt chuyến mình tham gia. Duyệt thử chỉ lưu hồ sơ nghiệp vụ."), 14);
        EditText note = input(body, w("核实依据与备注（必填）", "Verification evidence and note (required)", "Căn cứ xác minh và ghi chú (bắt buộc)"), "", false);
        for (String decision : new String[]{"verify", "reject"}) button(body, decision.equals("verify") ? w("核实通过", "Verify", "Xác minh đạt") : w("核实未通过", "Reject", "Không đạt"), () -> {
            try { call("/v1/fleet/completions/review", new JSONObject().put("bookingId", b.getString("id")).put("decision", decision).put("note", value(note)), result -> showBookings("admin")); }
            catch (Exception e) { error(e); }
        });
    }

    /**
     * Links and the records button come first; the points reply, if enabled, adds account totals,
     * the bus contribution when a "bus" object exists, and the next settlement time when it is not
     * null.
     */
    private void showBusinessPoints() {
        page(w("言值 · 业务积分与信用", "WordValue · Business points and credit", "WordValue · Điểm nghiệp vụ và uy tín"));
        button(body, NativeText.get(this, "出行奖励"), () -> startActivity(new Intent(this, RewardsActivity.class)));
        button(body, NativeText.get(this, "统一信用规则"), () -> LegalActivity.open(this, "credit"));
        label(body, w("查看本人账户的业务积分与乘车记录。", "View your account business points and ride records.", "Xem điểm nghiệp vụ tài khoản và lịch sử chuyến của bạn."), 14);
        button(body, w("我的大巴业务记录", "My bus business records", "Hồ sơ nghiệp vụ xe của tôi"), this::showBusinessRecords);
        call("/v1/fleet/points", null, data -> {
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
            if (!data.isNull("nextSettlement"))
                label(body, w("平台下次结算：", "Next platform settlement: ", "Kỳ quyết toán tiếp theo: ") + localTime(data.optString("nextSettlement")), 14);
        });
    }

    /**
     * Lists verified completion records newest first, labelled by the record's role.
     */
    private void showBusinessRecords() {
        page(w("我的大巴业务记录", "My bus business records", "Hồ sơ nghiệp vụ xe của tôi"));
        call("/v1/fleet/business-records", null, data -> {
            JSONArray rows = data.getJSONArray("items");
            if (rows.length() == 0) label(body, w("暂无核实完成的班次记录", "No verified completed departures yet", "Chưa có chuyến hoàn thành đã xác minh"), 16);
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
        parent.addView(field, new LinearLayout.LayoutParams(-1, dp(52)));
        theme.style(field);
        return field;
    }
    /**
     * Returns 0 for empty or non-integer text, e.g. "1a".
     */
    private int number(EditText e) { try { return Integer.parseInt(value(e)); } catch (Exception ex) { return 0; } }
    /**
     * All form reads go through here, so surrounding spaces are never sent.
     */
    private String value(EditText e) { return e.getText().toString().trim(); }
    /**
     * Null gives an empty string; items are joined with a comma and a space.
     */
    private static String join(JSONArray a) {
        if (a == null) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return TextUtils.join(", ", out);
    }
    /**
     * Splits on ASCII commas, full-width commas and newlines, trims and drops blanks: "A，B", a
     * blank line, then "C" gives A, B, C.
     */
    private JSONArray list(String text) {
        JSONArray out = new JSONArray();
        for (String x : text.split("[,，\\n]")) if (!x.trim().isEmpty()) out.put(x.trim());
        return out;
    }

    /**
     * Builds an input prefilled from the profile and registers it under its key for
     * saveApplication.
     */
    private void formField(JSONObject p, String key, String label, boolean number) { fields.put(key, input(body, label, p.optString(key, ""), number)); }

    /**
     * Unknown keys are shown as the key itself.
     */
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
            default: return w("营运或授权资料（选填）", "Operating permit or authorization (optional)", "Giấy phép hoặc ủy quyền (tùy chọn)");
        }
    }

    /**
     * A new application or an identity one opens the identity editor; any other opens the vehicle
     * editor.
     */
    private void editApplication(JSONObject application) {
        editApplication(application, application == null || identity(application));
    }

    /**
     * Creates an input that is never added to the layout, so schedule mode can carry origin,
     * destination and stops through RouteForm.data unchanged.
     */
    private EditText heldValue(String value) {
        EditText field = new EditText(this);
        field.setText(value);
        return field;
    }

    /**
     * Opens route management or schedule editing for an existing application, working on copies of
     * the application and its documents.
     */
    private void manageApplication(JSONObject application, String section) {
        try {
            identityOnly = false;
            managementMode = section;
            editing = new JSONObject(application.toString());
            JSONObject profile = editing.getJSONObject("profile");
            documents = new JSONObject(profile.optJSONObject("documents") == null ? "{}" : profile.getJSONObject("documents").toString());
            // Clears inputs, routes and document buttons left by a previous editor before the new
            // ones register.
            fields.clear(); routes.clear(); docButtons.clear();
            page("routes".equals(section) ? w("路线管理", "Manage routes", "Quản lý tuyến") : w("运营安排", "Operating schedule", "Lịch hoạt động"));
            label(body, profile.optString("plate"), 18);
            label(body, w("修改后重新审核，人、车、牌、证一致的要求不变。",
                "Changes require review; driver, vehicle, plate and documents must still match.",
                "Thay đổi cần duyệt lại; người, xe, biển số và giấy tờ vẫn phải khớp."), 14);
            JSONArray existing = profile.optJSONArray("routes");
            if (existing == null) existing = new JSONArray();
            if ("routes".equals(section)) {
                label(body, w("只填起点和终点即可，途经站和地图位置选填。班次、运营日期和费用在运营安排中设置。",
                    "Only origin and destination are required. Stops and map pins are optional. Set departures, dates and fares in Operating schedule.",
                    "Chỉ cần điểm đi và điểm đến. Điểm dừng, vị trí bản đồ là tùy chọn. Đặt giờ, ngày chạy và giá tại Lịch hoạt động."), 14);
                routeContainer = new LinearLayout(this);
                routeContainer.setOrientation(LinearLayout.VERTICAL);
                body.addView(routeContainer);
                // Existing routes become editable cards; one blank card is added when there are
                // none.
                for (int i = 0; i < existing.length(); i++) addRoute(existing.getJSONObject(i));
                if (routes.isEmpty()) addRoute(null);
                // Extra routes are refused silently at 10.
                button(body, w("增加路线", "Add route", "Thêm tuyến"), () -> { if (routes.size() < 10) addRoute(null); });
                button(body, w("套用路线模板 · 河内 ⇄ 友谊关", "Use template · Hanoi ⇄ Friendship Pass", "Dùng mẫu · Hà Nội ⇄ Hữu Nghị"), () -> showRouteTemplate(true));
            } else {
                label(body, w("在这里设置运营日期、星期、发车时间和费用；全部留空表示暂未安排班次。",
                    "Set operating dates, weekdays, departure times and fares here. Leave all empty for no scheduled service.",
                    "Đặt ngày hoạt động, thứ, giờ xuất phát và giá tại đây. Để trống tất cả khi chưa xếp chuyến."), 14);
                for (String key : new String[]{"operatingFrom", "operatingUntil"}) formField(profile, key, fieldName(key), false);
                // Weekdays are edited as comma text and parsed into integers by saveApplication.
                fields.put("weekdays", input(body, w("运营星期：1至7，逗号分隔", "Operating weekdays: 1–7, comma separated", "Thứ hoạt động: 1–7, cách bằng dấu phẩy"), join(profile.optJSONArray("weekdays")), false));
                if (existing.length() == 0) label(body, w("请先在路线管理中添加起点和终点。", "Add an origin and destination in Manage routes first.", "Thêm điểm đi và điểm đến tại Quản lý tuyến trước."), 15);
                for (int i = 0; i < existing.length(); i++) {
                    // Schedule cards go straight into body. Origin, destination and stops are held
                    // inputs, the station checkbox is never shown, and keptStations keeps the
                    // stored station details so RouteForm.data sends them back as they were.
                    JSONObject old = existing.getJSONObject(i); RouteForm form = new RouteForm(); form.id = old.getString("id"); form.panel = card(body);
                    label(form.panel, old.optString("from") + " → " + old.optString("to"), 18);
                    form.from = heldValue(old.optString("from")); form.to = heldValue(old.optString("to"));
                    form.stops = heldValue(join(old.optJSONArray("stops")));
                    form.departures = input(form.panel, w("发车时间（留空为不安排班次）", "Departures (blank: no service)", "Giờ xuất phát (trống: chưa xếp chuyến)"), join(old.optJSONArray("departures")), false);
                    form.fare = input(form.panel, w("每位票价 VND", "Fare per passenger VND", "Giá mỗi khách VND"), old.isNull("fare") ? "" : old.optString("fare"), true);
                    form.useStations = new CheckBox(this);
                    form.keptStations = old.optJSONArray("stationDetails");
                    routes.add(form);
                }
                if ("approved".equals(application.optString("status"))) button(body,
                    w("休息 / 停运 / 开工安排", "Rest / suspension / resumption", "Nghỉ / ngừng / chạy lại"), this::showOperations);
            }
            // There is no draft option here; confirming submits for review through
            // saveApplication(false).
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

    /**
     * Resets identityAvailable and managementMode for the chosen editor; identity-only delegates
     * to editIdentity.
     */
    private void editApplication(JSONObject app, boolean identityOnly) {
        this.identityOnly = identityOnly;
        identityAvailable = false;
        managementMode = "";
        if (identityOnly) {
            editIdentity(app);
            return;
        }
        try {
            // A new application gets a random id and version 0; an existing one is copied so edits
            // stay off the list data.
            editing = app == null ? new JSONObject().put("id", UUID.randomUUID().toString()).put("version", 0) : new JSONObject(app.toString());
            JSONObject p = editing.optJSONObject("profile");
            if (p == null) p = new JSONObject();
            documents = p.optJSONObject("documents") == null ? new JSONObject() : new JSONObject(p.getJSONObject("documents").toString());
            page(w("人车证件审核", "Driver and vehicle verification", "Xác minh người, xe và giấy tờ"));
            fields.clear();
            routes.clear();
            docButtons.clear();
            label(body, w("保存草稿或修改已通过的资料后，线路会暂时下架；提交并重新审核通过后展示。",
                    "Saving a draft or changing approved details hides routes until resubmitted and approved.",
                    "Lưu nháp hoặc sửa hồ sơ đã duyệt sẽ ẩn tuyến cho đến khi gửi và duyệt lại."), 14);
            String[] names = {"realName", "phone", "idNumber", "licenseNumber", "licenseClass", "licenseExpiry", "plate", "vehicleModel", "seats", "vehicleOwner", "registrationNumber", "registrationExpiry", "note"};
            // Only "seats" is numeric; operating dates and weekdays belong to the schedule editor.
            for (String n : names) formField(p, n, fieldName(n), n.equals("seats"));
            label(body, w("人、车、牌、证一致仍须管理员审核；路线和运营安排分别管理。",
                    "Administrator review still checks the driver, vehicle, plate and documents. Manage routes and schedules separately.",
                    "Quản trị viên vẫn đối chiếu người, xe, biển số và giấy tờ. Quản lý tuyến và lịch riêng."), 14);
            // One picker button per document kind, marked when an upload exists; the view button
            // is added only for uploads present when the editor opened.
            for (String kind : DOCS) {
                Button b = button(body, docName(kind) + (documents.has(kind) ? " ✓" : ""), () -> {
                    uploadKind = kind;
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, 302);
                });
                docButtons.put(kind, b);
                if (documents.has(kind)) {
                    button(body, w("查看已上传图片", "View uploaded image", "Xem ảnh đã tải"),
                            () -> viewDocument(documents.optString(kind)));
                }
            }
            // A draft skips the route checks that a submission runs.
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

    /**
     * Name-and-documents editor with three document buttons and a submit button, all tracked in
     * identityControls.
     */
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
                if (!identityAvailable) return;
                // A missing name sets an error on the field and stops.
                if (value(fields.get("realName")).isEmpty()) {
                    fields.get("realName").setError(w("请填写姓名", "Enter your name", "Nhập họ tên"));
                    return;
                }
                // The first missing document's caption goes into the status line and the
                // submission stops.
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
                // The access reply enables or disables all identity controls at once and shows a
                // wait message when unavailable; if the request fails they stay disabled.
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

    /**
     * Shows the example route in a dialog with outbound and return toggles; applyEligible adds
     * buttons that copy one or both directions into the route form.
     */
    private void showRouteTemplate(boolean applyEligible) {
        boolean[] reverse = {false};
        // This local root shadows the activity's root field and is only the dialog's content.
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
        // The stop list is capped at 310dp or 35% of the screen height, whichever is smaller.
        root.addView(mapScroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(310), (int) (getResources().getDisplayMetrics().heightPixels * 0.35))));

        Runnable drawRoute = () -> {
            map.removeAllViews();
            String[] stops = RouteTemplate.stops(reverse[0]);
            // The shuttle transfer note comes before the stops on the return leg and after them
            // outbound.
            if (reverse[0]) label(map, w("电车换乘：关口 → 友谊关大厅，再乘大巴",
                    "Electric shuttle: border gate → hall, then board the bus",
                    "Đổi xe điện: cửa khẩu → sảnh, sau đó lên xe khách"), 15);
            for (int i = 0; i < stops.length; i++) {
                LinearLayout row = new LinearLayout(this);
                row.setPadding(0, dp(4), 0, dp(4));
                map.addView(row);
                TextView dot = new TextView(this);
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
                // The second button is selected when reverse is true, the first otherwise.
                buttons[i].setSelected(reverse[0] == (i == 1));
                buttons[i].setTag(buttons[i].isSelected() ? "primary" : null);
                theme.style(buttons[i]);
            }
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
        if (applyEligible) {
            dialog.setPositiveButton(w("添加当前方向", "Add this direction", "Thêm chiều này"),
                    (a, x) -> applyRouteTemplate(reverse[0] ? 1 : 0));
            dialog.setNeutralButton(w("同时添加双向", "Add both directions", "Thêm cả hai chiều"),
                    (a, x) -> applyRouteTemplate(2));
        }
        dialog.show();
    }

    /**
     * True when the card has nothing entered; a fare of "0" counts as empty, and the station box
     * must be unticked.
     */
    private boolean unusedRoute(RouteForm route) {
        if (!value(route.from).isEmpty() || !value(route.to).isEmpty()
                || !value(route.stops).isEmpty() || !value(route.departures).isEmpty()
                || !(value(route.fare).isEmpty() || value(route.fare).equals("0"))
                || route.useStations.isChecked()) return false;
        for (int i = 0; i < route.stationForms.size(); i++) {
            StationForm station = route.stationForms.get(i);
            // Every station's arrival and departure start empty, so empty times still count as
            // unused.
            if (!value(station.arrival).isEmpty()
                    || !value(station.departure).isEmpty()
                    || !value(station.address).isEmpty()
                    || !value(station.lat).isEmpty()
                    || !value(station.lng).isEmpty()) return false;
        }
        return true;
    }

    // direction: 0 outbound, 1 return, 2 both
    private void applyRouteTemplate(int direction) {
        // A single untouched card is replaced instead of kept, so applying a template to a fresh
        // editor leaves no blank route behind.
        RouteForm reusable = routes.size() == 1 && unusedRoute(routes.get(0))
                ? routes.get(0) : null;
        int additions = direction == 2 ? 2 : 1;
        // Free slots out of 10, counting the reusable card as free. With 9 cards and none
        // reusable, adding both directions needs 2 but only 1 remains, so it is refused.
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
                // Operator precedence makes this direction 1, or the second pass when adding both,
                // so both directions add outbound first and return second.
                String[] stops = RouteTemplate.stops(direction == 1 || direction == 2 && i == 1);
                JSONArray middle = new JSONArray();
                // Middle stops exclude the first and last entries, which become origin and
                // destination.
                for (int j = 1; j < stops.length - 1; j++) middle.put(stops[j]);
                templates.add(new JSONObject().put("from", stops[0])
                        .put("to", stops[stops.length - 1]).put("stops", middle)
                        .put("departures", new JSONArray()).put("fare", ""));
            }
            // The reusable card is removed only after every template is built, so a failure above
            // leaves the form as it was.
            if (reusable != null) {
                routes.remove(reusable);
                routeContainer.removeView(reusable.panel);
            }
            for (JSONObject template : templates) addRoute(template);
            Toast.makeText(this, w("已添加到表单，请补全地点、时刻及费用后送审。",
                    "Added to form. Complete stops, times and fares before review.",
                    "Đã thêm vào biểu mẫu. Bổ sung điểm, giờ và giá trước khi gửi duyệt."),
                    Toast.LENGTH_LONG).show();
            // Posted so the new cards are laid out before the container's top is read for
            // scrolling.
            routeContainer.post(() -> scroll.smoothScrollTo(0, routeContainer.getTop()));
        } catch (Exception error) {
            error(error);
        }
    }

    /**
     * Checks one route before submission: origin and destination present and different, no
     * template placeholders, and outside route mode a fare whenever departures are set. Departures
     * and fare both empty pass.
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

    /**
     * Vertical card tagged "card", padded and added full width with margins, then styled.
     */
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

    /**
     * Replaces the theme with a fresh instance, applies it to the window and restyles the root;
     * views added afterwards use the new instance.
     */
    private void updateTheme() {
        theme = new QmxTheme(this);
        theme.window(this);
        theme.style(root);
    }

    /**
     * A null list is sent as an empty JSON array.
     */
    private void openMap(JSONArray stations) {
        JSONArray array = stations == null ? new JSONArray() : stations;
        startActivity(new Intent(this, RouteMapActivity.class).putExtra("stations", array.toString()));
    }

    private void routeDetails(JSONObject trip) {
        page(w("路线详情", "Route details",
                "Chi tiết tuyến"));
        passengerDetail = true;
        String link=TravelShareLink.route(trip.optString("applicationId"),trip.optString("routeId"));
        // Share appears only when TravelShareLink returns a link.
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
        // Without station details the page stops after the notices.
        if (stations == null) {
            label(body, w("司机尚未补充各站时间和地图位置。", "The driver has not added stop times and locations yet.",
                    "Tài xế chưa bổ sung giờ và vị trí điểm dừng."), 15);
            return;
        }
        button(body, w("查看内嵌 Google 地图", "View embedded Google map",
                "Xem bản đồ Google nhúng"), () -> openMap(stations));
        label(body, w("以下为相对始发班次的预计分钟数；乘车日期确定后显示具体到站时间。", "Minutes below are estimates relative to departure; choose a travel date for actual clock times.",
                "Số phút ước tính tính từ giờ xuất phát; chọn ngày đi để xem giờ cụ thể."), 14);
        for (int i = 0; i < stations.length(); i++) {
            JSONObject item = stations.optJSONObject(i);
            LinearLayout row = card(body);
            label(row, String.format(Locale.US, "%02d", i + 1) + "  " + item.optString("name"), 18);
            // Minutes are shown only when both arrival and departure offsets are non-null.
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
        // index > 0 guards a field with no preceding sibling; with input() the preceding child is
        // its caption.
        int index = parent.indexOfChild(field);
        if (index > 0) {
            parent.getChildAt(index - 1).setVisibility(View.GONE);
        }
        field.setVisibility(View.GONE);
    }

    /**
     * Adds an editable route card from a stored route or a blank one; in route mode departures and
     * fare are hidden but keep their values, which RouteForm.data still sends.
     */
    private void addRoute(JSONObject source) {
        JSONObject p = source == null ? new JSONObject() : source;
        RouteForm r = new RouteForm();
        // Stored routes keep their id; new ones get a random one.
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
        // A null or missing fare shows as empty.
        r.fare = input(r.panel, w("初始票价 VND（审核后在费用设置调整）",
                "Initial fare VND (use Fare settings after approval)",
                "Giá ban đầu VND (sửa tại Cài đặt giá sau khi duyệt)"),
                !p.isNull("fare") && p.has("fare") ? p.optString("fare") : "", true);
        if ("routes".equals(managementMode)) {
            hideField(r.panel, r.departures);
            hideField(r.panel, r.fare);
        }
        r.useStations = new CheckBox(this);
        r.useStations.setText(w("补充站点位置（选填）", "Add stop locations (optional)",
                "Thêm vị trí điểm dừng (tùy chọn)"));
        r.panel.addView(r.useStations);
        // The station section starts ticked and open when the route already has station details.
        r.useStations.setChecked(p.has("stationDetails"));
        r.stationPanel = new LinearLayout(this);
        r.stationPanel.setOrientation(LinearLayout.VERTICAL);
        r.panel.addView(r.stationPanel);
        // Station cards are built before the panel's visibility and listener are set.
        r.stations(p.optJSONArray("stationDetails"));
        r.stationPanel.setVisibility(r.useStations.isChecked() ? View.VISIBLE : View.GONE);
        r.useStations.setOnCheckedChangeListener((b, on) -> r.stationPanel.setVisibility(on ? View.VISIBLE : View.GONE));
        button(r.panel, w("更新站点表（先填写路线名称）", "Refresh stop list after editing names",
                "Cập nhật danh sách sau khi sửa tên"), () -> {
            // Keep what was typed; stops that cannot be read are kept as empty slots.
            JSONArray saved = new JSONArray();
            for (StationForm sf : r.stationForms) {
                try {
                    // A card with only one time, or bad coordinates, throws in data(); it is kept
                    // as a null slot and rebuilds as a blank card for that name.
                    saved.put(sf.data());
                } catch (Exception e) {
                    saved.put(JSONObject.NULL);
                }
            }
            // Rebuilds from the current names, matching saved data by position and name, so a
            // renamed or shifted stop loses its values.
            r.stations(saved);
            r.useStations.setChecked(true);
        });
        routes.add(r);
        button(r.panel, w("移除此路线", "Remove route", "Bỏ tuyến"), () -> {
            routes.remove(r);
            routeContainer.removeView(r.panel);
        });
        theme.style(r.panel);
    }

    /**
     * One card per route of the application with its default fare or "not set", each opening the
     * fare editor.
     */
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
                label(c, p.isNull("defaultFare")
                        ? w("费用待设置", "Fare not set", "Chưa đặt giá")
                        : money(p.optLong("defaultFare")) + " VND", 20);
                button(c, w("调整默认价与临时价", "Edit default and temporary fares",
                        "Sửa giá mặc định và tạm thời"), () -> editFares(app, p));
            }
        });
    }

    /**
     * Whole number with US thousands separators: 1250000 becomes 1,250,000.
     */
    private String money(long n) {
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    /**
     * Adds a temporary-fare card from a stored rule or blank; stored rules keep their id, new ones
     * get a random one.
     */
    private void addFareRow(LinearLayout container, List<FareRow> rows, JSONObject old) {
        JSONObject p = old == null ? new JSONObject() : old;
        FareRow r = new FareRow();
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
        JSONArray old = policy.optJSONArray("adjustments");
        if (old != null) {
            for (int i = 0; i < old.length(); i++) {
                addFareRow(container, rows, old.optJSONObject(i));
            }
        }
        button(body, w("添加指定日期 / 班次价格", "Add date / departure fare",
                "Thêm giá theo ngày / chuyến"), () -> {
            // Extra rules are refused silently at 60.
            if (rows.size() < 60) {
                addFareRow(container, rows, null);
            }
        });
        EditText note = input(body, w("本次调整原因（必填）", "Reason for this update (required)",
                "Lý do thay đổi (bắt buộc)"), "", false);
        // One id per opened editor, so repeated taps resend the same update.
        String requestId = UUID.randomUUID().toString();
        // EditFaresTask receives the rows, policy, request id and inputs of this editor.
        button(body, w("保存费用设置", "Save fares", "Lưu giá vé"), new EditFaresTask(this, rows, app, policy, requestId, base, note));
    }

    private final class FareRow {
        EditText fare;
        EditText from;
        String id;
        EditText note;
        LinearLayout panel;
        EditText time;
        EditText until;

        /**
         * An empty fare throws here and non-digit text throws from parseLong; either stops the
         * whole save.
         */
        JSONObject data() throws Exception {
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
        // Any invalid rule, or an empty or non-numeric default fare, throws before the dialog, and
        // the catch shows the error.
        try {
            JSONArray rules = new JSONArray();
            for (FareRow r : rows) rules.put(r.data());
            // The loaded policy's fareVersion goes as version, alongside the editor's request id,
            // the default fare and every rule.
            JSONObject b = new JSONObject().put("applicationId", app.getString("id"))
                    .put("routeId", policy.getString("routeId")).put("version", policy.getInt("fareVersion"))
                    .put("requestId", requestId).put("defaultFare", Long.parseLong(value(base)))
                    .put("adjustments", rules).put("note", value(note));
            // The request is sent only after confirmation; success reloads the fare list for the
            // application.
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
            // A submission checks each route in order and stops at the first one routeReady
            // rejects; drafts skip this.
            if (!draft) for (RouteForm route : routes) if (!routeReady(route)) return;
            // Works on a copy of the profile, so editing changes only when the server answers.
            JSONObject p = editing.optJSONObject("profile") == null
                    ? new JSONObject() : new JSONObject(editing.getJSONObject("profile").toString());
            for (Map.Entry<String, EditText> entry : fields.entrySet()) {
                String key = entry.getKey();
                // Split on commas or full-width commas; a non-integer throws and the catch shows
                // the error.
                if (key.equals("weekdays")) {
                    JSONArray days = new JSONArray();
                    for (String x : value(entry.getValue()).split("[,，]")) {
                        if (!x.trim().isEmpty()) days.put(Integer.parseInt(x.trim()));
                    }
                    p.put(key, days);
                }
                else p.put(key, key.equals("seats") ? number(entry.getValue()) : value(entry.getValue()));
            }
            // Only the two management modes rewrite routes from the cards; other editors keep the
            // profile's routes or send an empty array.
            if ("routes".equals(managementMode) || "schedule".equals(managementMode)) {
                JSONArray rs = new JSONArray(); for (RouteForm r : routes) rs.put(r.data());
                p.put("routes", rs);
            } else if (!p.has("routes")) {
                p.put("routes", new JSONArray());
            }
            p.put("documents", documents);
            // Vehicle saves are marked managementVersion 2; identity saves are marked
            // driver_identity and are dropped while the service is unavailable.
            if (!identityOnly) p.put("managementVersion", 2);
            if (identityOnly) {
                if (!identityAvailable) return;
                p.put("applicationType", "driver_identity");
            }
            JSONObject b = new JSONObject().put("id", editing.getString("id"))
                    .put("version", editing.getInt("version")).put("profile", p);
            // Re-reads access first; a vehicle save stops with a message when the server's
            // fleetManagementVersion is below 2.
            call("/v1/fleet/access", null, access -> {
                if (!identityOnly && access.optInt("fleetManagementVersion") < 2) {
                    QmxTheme.dialog(FleetActivity.this).setMessage(w(
                            "路线与运营管理服务正在更新，请稍后提交。",
                            "Route and schedule management is being updated. Please submit later.",
                            "Quản lý tuyến và lịch đang cập nhật. Vui lòng gửi sau.")).setPositiveButton("OK", null).show();
                    return;
                }
            // Drafts and submissions use different endpoints; the returned application replaces
            // editing so its new version goes with the next save, and a submission returns to the
            // list.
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

    /**
     * Reads, downsizes and re-encodes the picked image on the worker thread, uploads it as base64
     * and records the returned id under the kind, unless the page changed meanwhile.
     */
    private void upload(Uri source, String key) {
        int current = generation;
        worker.execute(() -> {
            try {
                byte[] input;
                try (InputStream stream = getContentResolver().openInputStream(source);
                     ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                    if (stream == null) throw new IOException();
                    byte[] b = new byte[8192]; int n;
                    while ((n = stream.read(b)) != -1) {
                        // Reading stops with an error once the raw data would pass 20,000,000
                        // bytes.
                        if (data.size() + n > MAX_IMAGE_BYTES * 10) throw new IOException("Image too large");
                        data.write(b, 0, n);
                    }
                    input = data.toByteArray();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first decode reads only the dimensions; zero or negative sizes mean the data
                // is not an image.
                BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid image");
                int sample = 1;
                while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2;
                bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, bounds);
                if (bitmap == null) throw new IOException();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 85; the bitmap is recycled even if compression throws.
                try { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out); }
                finally { bitmap.recycle(); }
                // The encoded result must fit MAX_IMAGE_BYTES, or the upload ends with an error.
                if (out.size() > MAX_IMAGE_BYTES) throw new IOException("Image too large");
                JSONObject b = new JSONObject().put("kind", key)
                        .put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                String id = api.request("/v1/fleet/documents", b).getJSONObject("document").getString("id");
                runOnUiThread(() -> {
                    // Same staleness rule as call(): a result for a page that has since changed is
                    // dropped, its error included.
                    if (!isFinishing() && !isDestroyed() && generation == current) {
                        // Relies on docButtons holding this kind, registered by the editor that
                        // launched the picker.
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

    /**
     * Fetches a document by id and shows it in a dialog; undecodable data throws inside the
     * success callback and reaches error().
     */
    private void viewDocument(String id) {
        call("/v1/fleet/documents/" + id, null, result -> {
            byte[] bytes = Base64.decode(
                    result.getJSONObject("document").getString("base64"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("Invalid image");
            ImageView view = new ImageView(this); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Closing clears the image from the view before recycling the bitmap.
            QmxTheme.dialog(this).setView(view).setPositiveButton(w("关闭", "Close", "Đóng"),
                    (d, n) -> { view.setImageDrawable(null); bitmap.recycle(); }).show();
        });
    }

    /**
     * The fallback text covers "routeSchedule" and any other key.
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

    /**
     * Vehicle review page: profile fields, routes, station rows with a map button per route,
     * document viewers and, when the reviewer may act, approve or reject with a checklist while
     * pending, or suspension once approved.
     */
    private void reviewApplication(JSONObject a) {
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
            // Second pass over routes: each route with station details gets its rows and a map
            // button for that route.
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
            // RoleRules.reviewOther decides whether this reviewer may act; otherwise the page
            // stays read-only.
            if (!RoleRules.reviewOther(canReview, verifiedUserId, a.optString("owner"))) {
                label(body, w("本页仅查看资料，请由其他有权限的管理员审核。",
                        "Read only here. Another authorized administrator must review.",
                        "Chỉ xem hồ sơ tại đây. Cần quản trị viên khác có quyền xét duyệt."), 16);
                return;
            }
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
                // Suspension sends an empty checks object.
                button(body, w("停用并下架", "Suspend and hide", "Tạm dừng và ẩn"),
                        () -> review(a, "suspend", note, new LinkedHashMap<>()));
            }
        } catch (Exception e) { error(e); }
    }

/**
 * Identity review: name, status and the three document viewers; a permitted reviewer gets a note
 * field, two checkboxes and approve or reject while pending, or suspend when approved.
 */
private void reviewIdentity(JSONObject a){
 try{page(w("审核司机身份","Review driver identity","Xét duyệt tài xế"));
  JSONObject p=a.getJSONObject("profile");label(body,p.optString("realName"),20);label(body,status(a.optString("status")),14);
  JSONObject docs=p.optJSONObject("documents"); if(docs!=null)for(String k:IDENTITY_DOCS)if(docs.has(k))button(body,docName(k),()->viewDocument(docs.optString(k)));
  // Without permission the page ends after the documents.
  if(!RoleRules.reviewOther(canReview,verifiedUserId,a.optString("owner")))return;
  EditText note=input(body,w("审核备注（必填）","Review note (required)","Ghi chú xét duyệt (bắt buộc)"),"",false);
  Map<String,CheckBox> checks=new LinkedHashMap<>();
  if("pending".equals(a.optString("status")))for(String key:new String[]{"personIdentity","licenseHolder"}){CheckBox cb=new CheckBox(this);cb.setText("personIdentity".equals(key)?w("姓名与身份证明一致，图片清晰有效","Name matches clear, valid identity documents","Tên khớp giấy tờ tùy thân rõ và hợp lệ"):w("驾驶证属于本人且有效","Driving licence belongs to this person and is valid","Giấy phép lái xe đúng người và còn hiệu lực"));body.addView(cb);theme.style(cb);checks.put(key,cb);}
  if("pending".equals(a.optString("status"))){button(body,w("通过身份认证","Approve identity","Duyệt danh tính"),()->review(a,"approve",note,checks));button(body,w("退回修改","Return for changes","Trả về sửa"),()->review(a,"reject",note,checks));}else if("approved".equals(a.optString("status")))button(body,w("停用身份认证","Suspend identity verification","Tạm dừng xác minh"),()->review(a,"suspend",note,checks));
 }catch(Exception error){error(error);}
}
/**
 * After confirmation, sends the decision with the application's version, the note and a boolean
 * per checkbox; success returns to the review queue. The local named body is the request JSON, not
 * the page layout.
 */
private void review(JSONObject a,String decision,EditText note,Map<String,CheckBox> checks){
 try{JSONObject result=new JSONObject();for(Map.Entry<String,CheckBox> item:checks.entrySet())result.put(item.getKey(),item.getValue().isChecked());
 JSONObject body=new JSONObject().put("applicationId",a.getString("id")).put("version",a.getInt("version"))
 .put("decision",decision).put("note",value(note)).put("checks",result);
 QmxTheme.dialog(this).setMessage(w("确认提交本次审核决定？","Submit this review decision?","Xác nhận gửi quyết định xét duyệt?"))
 .setPositiveButton(w("确认","Confirm","Xác nhận"),(dialog,which)->call("/v1/fleet/reviews",body,x->showApplications(true)))
 .setNegativeButton(w("取消","Cancel","Hủy"),null).show();}catch(Exception error){error(error);}
}

/**
 * Email search appends matches as grant buttons below the existing content, so repeated searches
 * add more rows; current administrators are listed with toggle buttons.
 */
private void showAdmins(){page(w("大巴管理员分配","Bus administrator assignments","Phân quyền quản trị xe"));EditText query=input(body,w("搜索ExampleApp注册邮箱","Search ExampleApp registered email","Tìm email ExampleApp đã đăng ký"),"",false);
 button(body,w("搜索账户","Search accounts","Tìm tài khoản"),()->{try{call("/v1/fleet/admin/candidates?q="+URLEncoder.encode(value(query),"UTF-8"),null,r->{JSONArray rows=r.getJSONArray("items");if(rows.length()==0)label(body,w("未找到已验证账户","No verified account found","Không tìm thấy tài khoản đã xác minh"),15);for(int i=0;i<rows.length();i++){JSONObject x=rows.getJSONObject(i);button(body,x.getString("displayName")+" · "+x.getString("email"),()->grantAdmin(x));}});}catch(Exception error){error(error);}});
 call("/v1/fleet/admins",null,r->{JSONArray rows=r.getJSONArray("items");for(int i=0;i<rows.length();i++){JSONObject x=rows.getJSONObject(i);label(body,x.optString("displayName")+" · "+x.optString("email")+"\n"+w(x.optBoolean("enabled")?"已授权":"已停用",x.optBoolean("enabled")?"Enabled":"Disabled",x.optBoolean("enabled")?"Đã cấp quyền":"Đã tắt"),15);button(body,w(x.optBoolean("enabled")?"撤销权限":"重新授权",x.optBoolean("enabled")?"Revoke access":"Enable access",x.optBoolean("enabled")?"Thu hồi quyền":"Cấp lại quyền"),()->changeAdmin(x,!x.optBoolean("enabled"),x.optInt("version")));}});}
/**
 * Finds the candidate's existing administrator record by userId to reuse its version; 0 when there
 * is none.
 */
private void grantAdmin(JSONObject x){call("/v1/fleet/admins",null,r->{int version=0;JSONArray rows=r.getJSONArray("items");for(int i=0;i<rows.length();i++)if(rows.getJSONObject(i).optString("userId").equals(x.optString("id")))version=rows.getJSONObject(i).optInt("version");changeAdmin(x,true,version);});}
/**
 * The positive button's listener is replaced after show so an empty reason keeps the dialog open
 * with an error; the user id comes from id or, for listed administrators, userId.
 */
private void changeAdmin(JSONObject x,boolean enable,int version){LinearLayout dialogBody=new LinearLayout(this);dialogBody.setOrientation(LinearLayout.VERTICAL);label(dialogBody,x.optString("displayName")+" · "+x.optString("email"),16);EditText note=input(dialogBody,w("授权或撤销原因（必填）","Reason for grant or revocation (required)","Lý do cấp hoặc thu hồi quyền (bắt buộc)"),"",false);AlertDialog dialog=QmxTheme.dialog(this).setView(dialogBody).setPositiveButton(w("确认","Confirm","Xác nhận"),null).setNegativeButton(w("取消","Cancel","Hủy"),null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{if(value(note).isEmpty()){note.setError(w("请填写原因","Reason required","Cần nhập lý do"));return;}call("/v1/fleet/admins",new JSONObject().put("userId",x.optString("id",x.optString("userId"))).put("email",x.optString("email")).put("enabled",enable).put("version",version).put("note",value(note)),r->{dialog.dismiss();showAdmins();});}catch(Exception error){error(error);}}));dialog.show();QmxTheme.decorate(dialog);}

  /**
   * Inputs of one route card; in schedule mode from, to and stops are held values, and
   * stationPanel stays unset.
   */
  private final class RouteForm {
    final List<StationForm> stationForms=new ArrayList<>();
    LinearLayout panel,stationPanel;
    EditText from,to,stops,departures,fare;
    CheckBox useStations;
    JSONArray keptStations; String id;
    /**
     * Serializes the card: stops and departures split by list(), fare null when empty. Schedule
     * mode copies keptStations back. Otherwise, with the station box ticked, each station's data
     * is included; in route mode, if any station lacks times, all times are cleared, so three
     * stations with one incomplete send three null pairs.
     */
    JSONObject data() throws Exception{JSONObject result=new JSONObject().put("id",id).put("from",value(from)).put("to",value(to)).put("stops",list(value(stops))).put("departures",list(value(departures))).put("fare",value(fare).isEmpty()?JSONObject.NULL:number(fare));if("schedule".equals(managementMode)&&keptStations!=null)result.put("stationDetails",new JSONArray(keptStations.toString()));else if(useStations.isChecked()){JSONArray details=new JSONArray();boolean complete=true;for(StationForm form:stationForms){JSONObject station=form.data();if(station.isNull("arrivalMinutes")||station.isNull("departureMinutes"))complete=false;details.put(station);}if("routes".equals(managementMode)&&!complete)for(int i=0;i<details.length();i++){details.getJSONObject(i).put("arrivalMinutes",JSONObject.NULL).put("departureMinutes",JSONObject.NULL);}result.put("stationDetails",details);}return result;}
    /**
     * Rebuilds station cards for origin, stops and destination; an old entry at the same position
     * is reused only if its name matches. Route mode hides the time inputs. Each card's map button
     * records it in selectedStation and passes any valid existing coordinates to the picker.
     */
    void stations(JSONArray old){stationPanel.removeAllViews();stationForms.clear();List<String> names=new ArrayList<>();names.add(value(from));JSONArray between=list(value(stops));for(int i=0;i<between.length();i++)names.add(between.optString(i));names.add(value(to));for(int i=0;i<names.size();i++){JSONObject previous=old==null?null:old.optJSONObject(i);if(previous!=null&&!previous.optString("name").equals(names.get(i)))previous=null;StationForm form=new StationForm();form.name=names.get(i);LinearLayout card=card(stationPanel);label(card,(i+1)+" · "+form.name,17);form.arrival=input(card,w("预计到达：始发后分钟数","Arrival: minutes after departure","Dự kiến đến: phút sau xuất phát"),previous==null||previous.isNull("arrivalMinutes")?"":previous.optString("arrivalMinutes"),true);form.departure=input(card,w("预计离开：始发后分钟数","Leave: minutes after departure","Dự kiến rời: phút sau xuất phát"),previous==null||previous.isNull("departureMinutes")?"":previous.optString("departureMinutes"),true);form.address=input(card,w("站点地址或地标","Stop address or landmark","Địa chỉ hoặc địa danh"),previous==null?"":previous.optString("address"),false);form.lat=input(card,w("纬度（可选）","Latitude (optional)","Vĩ độ (tùy chọn)"),previous==null||previous.isNull("lat")?"":previous.optString("lat"),false);form.lng=input(card,w("经度（可选）","Longitude (optional)","Kinh độ (tùy chọn)"),previous==null||previous.isNull("lng")?"":previous.optString("lng"),false);if("routes".equals(managementMode)){hideField(card,form.arrival);hideField(card,form.departure);}form.lat.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);form.lng.setInputType(form.lat.getInputType());button(card,w("在 Google 地图上选点","Choose on Google map","Chọn trên bản đồ Google"),() -> {try{selectedStation=form;Intent intent=new Intent(FleetActivity.this,TravelPlaceActivity.class).putExtra("placeTitle","选择位置").putExtra("name",form.name);if(!value(form.lat).isEmpty()&&!value(form.lng).isEmpty()){double latitude=Double.parseDouble(value(form.lat));double longitude=Double.parseDouble(value(form.lng));if(!LocationQuality.coordinates(latitude,longitude))throw new IllegalArgumentException("Invalid stop coordinates");intent.putExtra("lat",latitude).putExtra("lng",longitude);}startActivityForResult(intent,REQUEST_LOCATION_PICKER);}catch(Exception ex){error(ex);}});stationForms.add(form);}}
  }
  /**
   * Arrival and departure must be both empty, sent as null, or both integers; one alone throws.
   * Latitude and longitude follow the same rule and must pass LocationQuality.coordinates.
   */
  private final class StationForm { String name; EditText address,arrival,departure,lat,lng; JSONObject data()throws Exception{JSONObject result=new JSONObject().put("name",name).put("address",value(address));if(value(arrival).isEmpty()&&value(departure).isEmpty())result.put("arrivalMinutes",JSONObject.NULL).put("departureMinutes",JSONObject.NULL);else if(!value(arrival).isEmpty()&&!value(departure).isEmpty())result.put("arrivalMinutes",Integer.parseInt(value(arrival))).put("departureMinutes",Integer.parseInt(value(departure)));else throw new IllegalArgumentException("Station times required");if(value(lat).isEmpty()&&value(lng).isEmpty())result.put("lat",JSONObject.NULL).put("lng",JSONObject.NULL);else{double latitude=Double.parseDouble(value(lat));double longitude=Double.parseDouble(value(lng));if(!LocationQuality.coordinates(latitude,longitude))throw new IllegalArgumentException("Invalid stop coordinates");result.put("lat",latitude).put("lng",longitude);}return result;}}
}
